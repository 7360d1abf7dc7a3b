/*
 * Drives SostaService end to end against a backend started as a separate JVM before any test runs,
 * covering listing, extending, stopping, a negative Esito, a bad signature, per-environment URLs,
 * certificate pinning and rejected bodies. Calls are asynchronous, so each test passes a Waiter
 * and blocks on its one-slot queue. The backend's state is shared by the whole class and some
 * tests change it, so each changing test uses its own guid and the tests pass in any order.
 */
package net.velberio.plugins.sostaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import net.velberio.plugins.sostaservice.exception.SostaServiceUnparsableResponceException;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnsuccessfulResponseException;
import net.velberio.plugins.baseservice.BaseService;
import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.PlusNetworking;

import http.HttpResponse;
import http.ResponseCallback;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric provides the application Context that SostaService's constructor takes.
 */
@RunWith(RobolectricTestRunner.class)
public class SostaServiceTest {

    static final String CARD = "0400123456";
    static Process stub;

    /** The parking backend stand-in, started from stubs/ as README starts it. */
    @BeforeClass
    public static void startStub() throws Exception {
        // Launches the backend source file directly with the current JDK's java launcher, using a
        // path relative to the working directory, so the tests must run from the project root; the
        // process's output goes into the test output.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SostaStub.java").inheritIO().start();
        // Tries to connect every 100 ms, up to 200 times (about 20 seconds); the first connection
        // that succeeds means the server is listening.
        for (int i = 0; i < 200; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 18080)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        fail("stub did not start");
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    /** Waits for what the library hands the callback: the reply, or the failure. */
    static class Waiter extends ResponseCallback {
        /**
         * One slot: a second callback arriving before next() takes the first makes add throw, so
         * each Waiter serves exactly one call.
         */
        final BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);

        @Override
        public void onResponse(HttpResponse response) {
            result.add(response);
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Keeps the request URL with the IOException so a test can check where a failed call
            // was sent.
            result.add(new Object[]{call.request().url(), e});
        }

        Object next() throws InterruptedException {
            Object value = result.poll(20, TimeUnit.SECONDS);
            assertTrue("no callback", value != null);
            return value;
        }

        JSONObject body() throws Exception {
            // When the call failed, the queue holds the URL and exception pair instead, so the
            // cast throws ClassCastException; the checked exceptions of getJsonResponseBody pass
            // through to the test.
            return SostaService.getJsonResponseBody((HttpResponse) next());
        }
    }

    static SostaService service() {
        return new SostaService(RuntimeEnvironment.getApplication(), Ambiente.Test);
    }

    static JSONArray list(SostaService service) throws Exception {
        Waiter waiter = new Waiter();
        service.fetchSosteAttive(CARD, waiter);
        return waiter.body().getJSONArray("SosteAttive");
    }

    /**
     * Linear scan by Guid; null means the parking is not listed, which the stop test relies on.
     */
    static JSONObject find(JSONArray soste, String guid) throws Exception {
        for (int i = 0; i < soste.length(); i++) {
            if (soste.getJSONObject(i).getString("Guid").equals(guid)) {
                return soste.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void listsTheCardsActiveParkings() throws Exception {
        JSONArray soste = list(service());
        assertEquals("RV-1001", find(soste, "6f1c2a9e-0b1d-4c57-9a51-1d2f3e4a5b01").getString("RifVendita"));
        // Checks that the backend filters by card: every returned entry carries the card that was
        // asked for.
        for (int i = 0; i < soste.length(); i++) {
            assertEquals(CARD, soste.getJSONObject(i).getString("Tessera"));
        }
    }

    @Test
    public void extendedEndTimeShowsInTheNextList() throws Exception {
        SostaService service = service();
        Waiter waiter = new Waiter();
        service.extendParkingTime(CARD, "6f1c2a9e-0b1d-4c57-9a51-1d2f3e4a5b02", "2026-12-16T15:00:00", "12", "RV-1002", waiter);
        // Waiting here makes sure the extension is applied before the next listing, and body()
        // throws if it was refused, so the test fails at the step that went wrong.
        waiter.body();
        assertEquals("2026-12-16T15:00:00", find(list(service), "6f1c2a9e-0b1d-4c57-9a51-1d2f3e4a5b02").getString("DataTermine"));
    }

    @Test
    public void stoppedParkingLeavesTheList() throws Exception {
        SostaService service = service();
        Waiter waiter = new Waiter();
        service.stopParking(CARD, "6f1c2a9e-0b1d-4c57-9a51-1d2f3e4a5b03", "7", "RV-1003", waiter);
        waiter.body();
        assertNull(find(list(service), "6f1c2a9e-0b1d-4c57-9a51-1d2f3e4a5b03"));
    }

    @Test
    public void negativeEsitoThrowsWithTheServicesMessage() throws Exception {
        Waiter waiter = new Waiter();
        service().stopParking(CARD, "no-such-guid", "7", "RV-0", waiter);
        try {
            waiter.body();
            fail();
        } catch (SostaServiceUnsuccessfulResponseException e) {
            // An unknown guid gets Esito false, and the exception's message must be the service's
            // MsgEsito word for word.
            assertEquals("Sosta no-such-guid non attiva sulla tessera " + CARD, e.getMessage());
        }
    }

    @Test
    public void requestSignedWithAWrongMasterKeyIsRefused() throws Exception {
        Waiter waiter = new Waiter();
        // Bypasses SostaService and posts directly with a master key that cannot produce a valid
        // signature.
        new PlusNetworking("wrong", "myCicero", Ambiente.Test).post("sosta.v1se.test/Account/SosteAttive",
                new JSONObject().put("Tessera", CARD), waiter);
        HttpResponse response = (HttpResponse) waiter.next();
        // The backend refuses the signature with 401, so a reply does arrive but is unsuccessful,
        // and getJsonResponseBody must turn it into the unsuccessful exception.
        assertFalse(response.isSuccessful());
        try {
            SostaService.getJsonResponseBody(response);
            fail();
        } catch (SostaServiceUnsuccessfulResponseException expected) {
        }
    }

    @Test
    public void eachEnvironmentPostsToItsOwnHostAndServiceKey() throws Exception {
        // These hosts do not resolve here, so each call fails with UnknownHostException, yet the
        // failure still carries the full URL, which checks each environment's host and path
        // segment.
        String[][] expected = {
                {"Stage", "https://stage.parking-service.example/plusnetworking/sosta.v1se/Account/SosteAttive"},
                {"Prod", "https://ws.parking-service.example/plusnetworking/sosta.v1se/Account/SosteAttive"}};
        for (String[] env : expected) {
            Waiter waiter = new Waiter();
            new SostaService(RuntimeEnvironment.getApplication(), Ambiente.valueOf(env[0])).fetchSosteAttive(CARD, waiter);
            Object[] failure = (Object[]) waiter.next();
            assertEquals(env[1], failure[0].toString());
            assertTrue(failure[1] instanceof UnknownHostException);
        }
    }

    @Test
    public void httpClientPinsTheServiceHostsOnly() throws Exception {
        // Reads private fields of BaseService and PlusNetworking by reflection, so renaming either
        // field breaks this test.
        Field networking = BaseService.class.getDeclaredField("networking");
        networking.setAccessible(true);
        Field httpClient = PlusNetworking.class.getDeclaredField("httpClient");
        httpClient.setAccessible(true);
        CertificatePinner pinner = ((OkHttpClient) httpClient.get(networking.get(service()))).certificatePinner();

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            trusted.load(in, null);
        }
        // Any certificate from the JDK's default trust store serves as one whose key is not
        // pinned; the first alias is taken.
        Certificate unpinned = trusted.getCertificate(trusted.aliases().nextElement());
        // A host without a pin rule accepts any certificate, so this must return normally.
        pinner.check("elsewhere.example", unpinned);
        try {
            // The service host has a pin, so the certificate must be refused, and the error
            // message must list the expected pin.
            pinner.check("ws.parking-service.example", unpinned);
            fail();
        } catch (SSLPeerUnverifiedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("sha256/R1oxdxGsmz/QPupiKEfUOaOQo4Wjtg+REH2O8Uzs97Q="));
        }
    }

    @Test
    public void noReplyOrABodyThatIsNotJsonIsRejected() throws Exception {
        try {
            SostaService.getJsonResponseBody(null);
            fail();
        } catch (SostaServiceUnsuccessfulResponseException expected) {
        }
        // A 200 reply with an HTML body succeeds at the HTTP level but is not JSON, so the
        // unparsable exception is expected rather than the unsuccessful one.
        Response html = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("text/html"), "<html>busy</html>")).build();
        try {
            SostaService.getJsonResponseBody(new HttpResponse(html));
            fail();
        } catch (SostaServiceUnparsableResponceException expected) {
        }
    }
}
