/*
 * Reaches by reflection the signer that PlusNetworking builds, and checks that it gives the Base64
 * HmacSHA1 of its input, computed here independently with the JDK's Mac, when it is handed the
 * same master key that PlusNetworking was built with. It must give null for any other key.
 */
package net.velberio.plusnetworking.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.PlusNetworking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    /** The signer that PlusNetworking builds from its client id and stored key. */
    static CryptoHelper signer() throws Exception {
        Field field = PlusNetworking.class.getDeclaredField("signer");
        field.setAccessible(true);
        return (CryptoHelper) field.get(new PlusNetworking("", "myCicero", Ambiente.Test));
    }

    @Test
    public void signsWithTheStoredKeyOnlyUnderTheRightPassword() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("sosta-stub-hmac-secret".getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal("sdk-android42".getBytes(StandardCharsets.UTF_8)));

        CryptoHelper signer = signer();
        assertEquals(expected, signer.sign("sdk-android42", ""));
        // A mismatched key yields null rather than an exception, which is why a request built with
        // a wrong master key still goes out and is then refused.
        assertNull(signer.sign("sdk-android42", "wrong"));
    }
}
