/*
 * Builds, once per instance, the PlusNetworking client that a service posts through, from the
 * subclass's master key, app client and pinning rules plus the chosen environment, and joins
 * endpoint URLs onto the subclass's base URL.
 */
package net.velberio.plugins.baseservice;

import android.content.Context;

import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.CertificatePinningRule;
import net.velberio.plusnetworking.PlusNetworking;

/**
 * Base of the service plug-ins: builds the PlusNetworking that a service posts through
 * from the master key, app client and certificate pinning rules the service gives.
 */
public abstract class BaseService {

    protected final Ambiente ambiente;
    protected final PlusNetworking networking;

    public BaseService(Context context, Ambiente ambiente) {
        this.ambiente = ambiente;
        // The abstract getters run here, before the subclass's own fields are initialised, so
        // overrides must not read those fields; ambiente is already assigned and may be read.
        this.networking = new PlusNetworking(getMasterKey(), getAppClient(), ambiente, getCertificatePinningRules());
    }

    public abstract String getMasterKey();

    public abstract String getBaseUrl();

    public abstract String getAppClient();

    public abstract CertificatePinningRule[] getCertificatePinningRules();

    /**
     * @return the endpoint path of the action on the resource, below the environment's base URL
     */
    protected String urlForResource(String resource, String action) {
        // Nothing is trimmed, so a base URL ending in / yields a double slash.
        return getBaseUrl() + "/" + resource + "/" + action;
    }
}
