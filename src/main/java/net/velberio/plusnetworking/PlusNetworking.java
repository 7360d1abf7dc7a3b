/*
 * Sends JSON bodies by asynchronous HTTP POST through an OkHttp client, optionally with
 * certificate pinning, to a base URL picked from the configured environment plus a caller-given
 * endpoint. Every fixed string (credentials, base URLs, header names, media type, separator) is
 * rebuilt at runtime by decode from one static char table. The static block must therefore fill
 * that table before any decode call, and the instance field initializers decode the credentials
 * before the constructor hands them to the signer. Each post adds a header holding a fresh request
 * id, a timestamp and a signature keyed by the master key.
 */
package net.velberio.plusnetworking;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

import net.velberio.plusnetworking.crypto.CryptoHelper;

import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class PlusNetworking {
    /**
     * Built in the static block from the same decoded slice that post also sends as a header
     * value.
     */
    private static final MediaType mediaType;
    private String masterKey;
    private String requestId;
    private String appClient;
    private CryptoHelper signer;
    private OkHttpClient httpClient;
    protected Ambiente environment;
    /**
     * Instance initializers run before the constructor body, so both credentials are set when the
     * signer is created.
     */
    private String clientId = decode('\ufdcd', 0, 11).intern();
    private String clientSecret = decode('\0', 11, 69).intern();

    static {
        // The cipher table must be ready before any string is decoded.
        initCipherTable();
        mediaType = MediaType.parse(decode('\u90cb', 258, 31).intern());
    }

    /**
     * Has no initializer. One here would run after the static block above, in textual order, and
     * overwrite the key it set.
     */
    private static long cipherKey;

    /**
     * Also has no initializer, for the same reason. Its 294 chars are covered end to end, with no
     * gaps, by the offset and length pairs passed to decode in this class.
     */
    private static char[] cipherTable;

    @Keep
    public PlusNetworking(@NonNull String masterKey, @NonNull String appClient, @NonNull Ambiente ambiente) {
        // Passes null rules, so the client is built without certificate pinning.
        this(masterKey, appClient, ambiente, null);
    }

    /**
     * @param certificateRules certificate pinning rules, or null for none
     */
    @Keep
    public PlusNetworking(@NonNull String masterKey, @NonNull String appClient, @NonNull Ambiente ambiente, @Nullable CertificatePinningRule[] certificateRules) {
        this.masterKey = masterKey;
        this.appClient = appClient;
        this.environment = ambiente;
        this.requestId = UUID.randomUUID().toString();
        this.signer = new CryptoHelper(this.clientId, this.clientSecret);
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // With null rules the default builder is used. An empty array still installs a pinner, but
        // one holding no pins.
        if (certificateRules != null) {
            CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
            for (CertificatePinningRule rule : certificateRules) {
                pinnerBuilder.add(rule.hostPattern, rule.pins);
            }
            clientBuilder.certificatePinner(pinnerBuilder.build());
        }
        this.httpClient = clientBuilder.build();
    }

    @Keep
    public final void post(@NonNull String endPoint, @NonNull JSONObject body, @NonNull Callback responseCallback) {
        String url;
        // A null environment makes this switch throw NullPointerException. The default branch
        // leaves the base empty, so the endpoint alone becomes the URL.
        switch (this.environment) {
            case Stage:
                url = decode('\uf75d', 137, 53).intern();
                break;
            case Prod:
                url = decode('\0', 190, 50).intern();
                break;
            case Test:
                url = decode('\0', 80, 57).intern();
                break;
            default:
                url = "";
                break;
        }
        // The second header's value comes from the same slice as the media type, so it matches the
        // body's media type text.
        Request.Builder requestBuilder = new Request.Builder().url(url + endPoint).header(decode('\u582b', 240, 6).intern(), this.appClient)
                .header(decode('\u9ae5', 246, 12).intern(), decode('\u90cb', 258, 31).intern());
        // Replaces the id set by the constructor or by the previous call.
        this.requestId = UUID.randomUUID().toString();
        // This one string is used both as a visible header part and inside the signed input. The
        // signed input joins payload, id and timestamp without separators, while the header
        // separates them and appends the signature after the last separator.
        String timestamp = "" + System.currentTimeMillis();
        // Header value: payload, request id and timestamp joined by the separator, followed by their signature.
        String headerValue = new StringBuilder().append(signer.payload).append(decode('\0', 293, 1).intern()).append(requestId)
                .append(decode('\0', 293, 1).intern()).append(timestamp).append(decode('\0', 293, 1).intern())
                .toString() + signer.sign(signer.payload + requestId + timestamp, masterKey);
        Request request = requestBuilder.header(decode('\0', 289, 4).intern(), headerValue).post(RequestBody.create(mediaType, body.toString())).build();
        // Returns at once. OkHttp later calls responseCallback on its own thread with either the
        // response or the failure.
        this.httpClient.newCall(request).enqueue(responseCallback);
    }

    static void initCipherTable() {
        cipherTable = new char[]{
                '\ufdbe', '\uaabb', '\u5382', '\uf8d6', '\ua1e4', '\u4ef9', '\uf7c5', '\u9cc1',
                '\u4532', '\uf206', '\u9b1d', '\u0035', '\u577a', '\uae0f', '\u050f', '\u5c3a',
                '\ub331', '\u0a34', '\u6111', '\ub8a7', '\u0fee', '\u66c7', '\ubdf2', '\u149b',
                '\u6b93', '\uc28a', '\u1a39', '\u7179', '\uc873', '\u1f20', '\u766f', '\ucd5f',
                '\u243c', '\u7bd5', '\ud2dd', '\u29dc', '\u80bb', '\ud79e', '\u2e84', '\u85cb',
                '\udd46', '\u3433', '\u8b76', '\ue230', '\u396a', '\u9050', '\ue720', '\u3edb',
                '\u95de', '\uecf4', '\u4391', '\u9abb', '\uf197', '\u489b', '\ua03b', '\uf722',
                '\u4e5d', '\ua508', '\ufc78', '\u5333', '\uaa06', '\u01b4', '\u58a0', '\uaf9e',
                '\u06ea', '\u5dbd', '\ub4ef', '\u0ba4', '\u633a', '\uba5f', '\u1116', '\u686b',
                '\ubf3d', '\u1638', '\u6d36', '\uc4c3', '\u1bc7', '\u72e5', '\uc98b', '\u20f5',
                '\u0068', '\u5766', '\uae50', '\u0546', '\u5c72', '\ub375', '\u0a43', '\u610a',
                '\ub8f5', '\u0fd1', '\u66c0', '\ubde8', '\u14a8', '\u6b8b', '\uc28e', '\u1a65',
                '\u7149', '\uc85c', '\u1f23', '\u767b', '\ucd1b', '\u241f', '\u7bfe', '\ud2e8',
                '\u29d9', '\u80a1', '\ud7b1', '\u2ec8', '\u859d', '\udd72', '\u347d', '\u8b43',
                '\ue230', '\u393e', '\u9001', '\ue74c', '\u3eb9', '\u95a2', '\uec9c', '\u4386',
                '\u9ae0', '\uf1cd', '\u4884', '\ua06a', '\uf76d', '\u4e59', '\ua552', '\ufc2b',
                '\u5314', '\uaa05', '\u01eb', '\u58e4', '\uafc3', '\u06d3', '\u5da2', '\ub4b9',
                '\u0bdf', '\uf735', '\ua03b', '\u590d', '\uf21b', '\uab66', '\u443d', '\ufd1e',
                '\u960c', '\u4fbe', '\uf88b', '\u9188', '\u4afc', '\ue3e0', '\u9c99', '\u35d1',
                '\ued32', '\u860f', '\u3f04', '\ue870', '\u8165', '\u3a52', '\ud30a', '\u8ca2',
                '\u25a6', '\ude9f', '\u77e9', '\u20e0', '\ud9d8', '\u72c0', '\u2a79', '\uc324',
                '\u7c0b', '\u157c', '\uce62', '\u6749', '\u1047', '\uc9b0', '\u62e8', '\u1b81',
                '\ub48f', '\u6df8', '\u06cc', '\ubfc7', '\u573e', '\u0031', '\ub900', '\u520e',
                '\u0b61', '\ua456', '\u5d46', '\uf6b7', '\uafac', '\u58da', '\u0068', '\u5766',
                '\uae50', '\u0546', '\u5c3b', '\ub360', '\u0a43', '\u6151', '\ub8e7', '\u0fd1',
                '\u669a', '\ubdb6', '\u14b9', '\u6b98', '\uc297', '\u1a67', '\u714e', '\uc855',
                '\u1f69', '\u7625', '\ucd0d', '\u2408', '\u7bfa', '\ud2f7', '\u29d3', '\u80a7',
                '\ud7fa', '\u2e83', '\u8580', '\udd6b', '\u3471', '\u8b5e', '\ue22c', '\u3937',
                '\u904b', '\ue706', '\u3ee4', '\u95ef', '\uecdf', '\u43d0', '\u9ab5', '\uf196',
                '\u4883', '\ua069', '\uf76a', '\u4e41', '\ua555', '\ufc20', '\u5307', '\uaa5d',
                '\u5868', '\u0f55', '\uf666', '\u5d78', '\u040d', '\ueb05', '\u9aa6', '\ucd98',
                '\u34af', '\u9fa7', '\uc6c8', '\u29d1', '\u90fd', '\ufbb6', '\u2221', '\u953e',
                '\ufc21', '\u2746', '\u90aa', '\uc7a9', '\u3e9f', '\u9591', '\uccea', '\u23f2',
                '\u9ac6', '\uf1c1', '\u2832', '\u9f06', '\uf611', '\u2d22', '\u8479', '\ufb52',
                '\u5258', '\u8aab', '\ue1d0', '\u58d9', '\u8fec', '\ue6f5', '\u5dc2', '\ub4c3',
                '\ueb34', '\u4230', '\ub90f', '\u1034', '\u476a', '\ube59', '\u1555', '\u4dec',
                '\ua4ef', '\u0053', '\u577b', '\uae43', '\u0558', '\u003a'
        };
        // Multiplied by the char index in decode. Only the low 16 bits of each product survive the
        // char cast.
        cipherKey = -6475579332534970606L;
    }

    // Decodes an obfuscated string stored in the cipher table.
    private static String decode(char mask, int offset, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // Reads entries offset through offset plus length minus one. A slice past the table
            // end throws ArrayIndexOutOfBoundsException.
            long value = cipherTable[offset + index];
            // Multiplication binds tighter than XOR, so each char is the entry XOR (index times
            // key) XOR mask. The long product may overflow and wrap, which does not matter because
            // the cast keeps only 16 bits. At index 0 the product is zero, so the first char is
            // the entry XOR the mask.
            chars[index] = (char) (value ^ index * cipherKey ^ mask);
        }
        return new String(chars);
    }
}
