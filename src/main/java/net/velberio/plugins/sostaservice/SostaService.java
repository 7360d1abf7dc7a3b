/*
 * Client for a parking-session backend. It builds JSON request bodies to extend, end or list
 * active parking sessions and posts them under the Account resource through the inherited
 * networking helper. It also supplies the service key for the current environment, the client name
 * and the certificate pin rules through base-class overrides. Callers get an HttpResponse in their
 * ResponseCallback and can pass it to getJsonResponseBody, which returns the JSON only when the
 * HTTP call succeeded and the body's Esito flag is true.
 */
package net.velberio.plugins.sostaservice;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.velberio.plugins.baseservice.BaseService;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnparsableResponceException;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnsuccessfulResponseException;
import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.CertificatePinningRule;

import http.HttpResponse;
import http.ResponseCallback;

import org.json.JSONObject;

public class SostaService extends BaseService {

    public static final String ACCOUNT = "Account";
    public static final String PROLUNGA_SOSTA = "ProlungaSosta";
    public static final String SOSTE_ATTIVE = "SosteAttive";
    public static final String TERMINA_SOSTA = "FineSosta";

    protected static final String SOSTA_PROD_SERVICE_KEY = "sosta.v1se";
    /**
     * Stage uses the same key as production, so both environments resolve to the same base value.
     */
    protected static final String SOSTA_STAGE_SERVICE_KEY = "sosta.v1se";
    protected static final String SOSTA_TEST_SERVICE_KEY = "sosta.v1se.test";

    public SostaService(Context context, Ambiente env) {
        super(context, env);
    }

    @Override
    public String getMasterKey() {
        return "";
    }

    @Override
    public String getBaseUrl() {
        String baseUrl;
        // Test and Stage get their own keys, and any other environment value falls through to the
        // production key.
        switch (ambiente) {
            case Test:
                baseUrl = SOSTA_TEST_SERVICE_KEY;
                break;
            case Stage:
                baseUrl = SOSTA_STAGE_SERVICE_KEY;
                break;
            default:
                baseUrl = SOSTA_PROD_SERVICE_KEY;
                break;
        }

        return baseUrl;
    }

    @Override
    public String getAppClient() {
        return "myCicero";
    }

    @Override
    public CertificatePinningRule[] getCertificatePinningRules() {
        // Both rules target the same host pattern, and each carries three SHA-256 pins.
        return new CertificatePinningRule[] {
                new CertificatePinningRule("*.parking-service.example", "sha256/R1oxdxGsmz/QPupiKEfUOaOQo4Wjtg+REH2O8Uzs97Q=", "sha256/k38CW4HMY337vE2QRaGZczDB5zRKI1rNnPeqdnkBhJE=", "sha256/75awTC81LPHjXLOoq/ewk2Z/FNZGVIiqXcyRifLuas4="),
                new CertificatePinningRule("*.parking-service.example", "sha256/4MLBTytc1nqc+zD4dKzbGttXFbplpI5L2a7nS+ECXMo=", "sha256/Od204cePWE6vbEdT/kwhNqd4IBrUdGpiatU2SS/T8HY=", "sha256/yrDsEyUtwpExhji2D9s423Q9hUIYy/+oK0ArzicdtTA=")
        };
    }

    /**
     *
     * Prolunga la sosta del documento.
     *
     * @param tessera il documento della sosta
     * @param guid il Guid della sosta
     * @param datatermina data termine sosta
     */
    public void extendParkingTime(String tessera, final String guid, final String datatermina, final String vettore, final String rifvendita, ResponseCallback callback) {
        Map<String, String> params = new HashMap<>(5);
        params.put("DataTermine", datatermina);
        params.put("Guid", guid);
        params.put("RifVendita", rifvendita);
        params.put("Tessera", tessera);
        params.put("Vettore", vettore);

        // The body has exactly the five keys above, and the posted resource is built from ACCOUNT
        // plus the ProlungaSosta action.
        networking.post(urlForResource(ACCOUNT, PROLUNGA_SOSTA), new JSONObject(params), callback);
    }

    /**
     * Sends the same identifying fields as extendParkingTime without DataTermine, posted to the
     * FineSosta action.
     */
    public void stopParking(String tessera, String guid, final String vettore, final String rifVendita, ResponseCallback callback) {
        Map<String, String> params = new HashMap<>(4);
        params.put("Guid", guid);
        params.put("RifVendita", rifVendita);
        params.put("Tessera", tessera);
        params.put("Vettore", vettore);

        networking.post(urlForResource(ACCOUNT, TERMINA_SOSTA), new JSONObject(params), callback);
    }

    /**
     * Lists active sessions for one card, sending only the Tessera key.
     */
    public void fetchSosteAttive(String tessera, ResponseCallback callback) {
        Map<String, String> params = new HashMap<>(1);
        params.put("Tessera", tessera);
        networking.post(urlForResource(ACCOUNT, SOSTE_ATTIVE), new JSONObject(params), callback);
    }

    public static JSONObject getJsonResponseBody(HttpResponse response) throws SostaServiceUnparsableResponceException, SostaServiceUnsuccessfulResponseException {

        // Null and non-success responses are rejected before the body is read, and they throw
        // outside the try below, so they are never wrapped as unparsable.
        if (response == null) {
            throw new SostaServiceUnsuccessfulResponseException();
        }

        if (!response.isSuccessful()) {
            throw new SostaServiceUnsuccessfulResponseException();
        }
        String errorMessage;
        try {
            // Any read or parse failure, a missing Esito, or a missing MsgEsito on failure is
            // wrapped as an unparsable-response exception with its cause.
            JSONObject jsonObject = new JSONObject(response.body().string());

            if (jsonObject.getBoolean("Esito")) {
                return jsonObject;
            }
            errorMessage = jsonObject.getString("MsgEsito");
        } catch (Exception e) {
            throw new SostaServiceUnparsableResponceException(e);
        }
        // Reached only when the JSON parsed with Esito false; for example
        // {"Esito":false,"MsgEsito":"x"} throws an unsuccessful-response exception carrying "x".
        throw new SostaServiceUnsuccessfulResponseException(errorMessage);
    }
}
