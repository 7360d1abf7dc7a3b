package net.velberio.plusnetworking;

import android.support.annotation.Keep;

/**
 * Encapsulate a rule that help the app to pin the certificate of one or more services
 */

public class CertificatePinningRule {


    final String hostPattern;
    final String[] pins;

    @Keep
    public CertificatePinningRule(String hostPattern, String... pins) {
            this.hostPattern = hostPattern;
            this.pins = pins;
        }
}
