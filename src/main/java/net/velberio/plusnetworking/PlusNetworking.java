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
    private static final MediaType mediaType;
    private String merchantId;
    private String requestId;
    private String token;
    private CryptoHelper signer;
    private OkHttpClient httpClient;
    protected Ambiente environment;
    private String clientId = decode('\ufdcd', 0, 11).intern();
    private String clientSecret = decode('\0', 11, 69).intern();

    static {
        // The cipher table must be ready before any string is decoded.
        initCipherTable();
        mediaType = MediaType.parse(decode('\u90cb', 258, 31).intern());
    }

    private static long cipherKey;

    private static char[] cipherTable;

    @Keep
    public PlusNetworking(@NonNull String merchantId, @NonNull String token, @NonNull Ambiente ambiente) {
        this(merchantId, token, ambiente, null);
    }

    /**
     * @param certificateRules certificate pinning rules, or null for none
     */
    @Keep
    public PlusNetworking(@NonNull String merchantId, @NonNull String token, @NonNull Ambiente ambiente, @Nullable CertificatePinningRule[] certificateRules) {
        this.merchantId = merchantId;
        this.token = token;
        this.environment = ambiente;
        this.requestId = UUID.randomUUID().toString();
        this.signer = new CryptoHelper(this.clientId, this.clientSecret);
        OkHttpClient.Builder temp = new OkHttpClient.Builder();
        if (certificateRules != null) {
            CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
            for (CertificatePinningRule rule : certificateRules) {
                pinnerBuilder.add(rule.hostPattern, rule.pins);
            }
            temp.certificatePinner(pinnerBuilder.build());
        }
        this.httpClient = temp.build();
    }

    @Keep
    public final void post(@NonNull String endPoint, @NonNull JSONObject body, @NonNull Callback responseCallback) {
        String url;
        StringBuilder sb = new StringBuilder();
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
        Request.Builder rb = new Request.Builder().url(sb.append(url).append(endPoint).toString()).header(decode('\u582b', 240, 6).intern(), this.token);
        Request.Builder serverBuilder = rb.header(decode('\u9ae5', 246, 12).intern(), decode('\u90cb', 258, 31).intern());
        String header = decode('\0', 289, 4).intern();
        CryptoHelper cryptoHelper = this.signer;
        String signingKey = this.merchantId;
        String currentRequestId = this.requestId;
        String timestamp = "" + System.currentTimeMillis();
        // Header value: payload, request id and timestamp joined by the separator, followed by their signature.
        StringBuilder headerValueBuilder = new StringBuilder().append(cryptoHelper.payload).append(decode('\0', 293, 1).intern()).append(currentRequestId);
        String headerValue = headerValueBuilder.append(decode('\0', 293, 1).intern()).append(timestamp).append(decode('\0', 293, 1).intern())
                .toString() + cryptoHelper.sign(cryptoHelper.payload + currentRequestId + timestamp, signingKey);
        Request build = serverBuilder.header(header, headerValue).post(RequestBody.create(mediaType, body.toString())).build();
        this.httpClient.newCall(build).enqueue(responseCallback);
    }

    static void initCipherTable() {
        cipherTable = new char[]{};
        cipherKey = -6475579332534970606L;
    }

    // Decodes an obfuscated string stored in the cipher table.
    private static String decode(char mask, int offset, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            long value = cipherTable[offset + index];
            chars[index] = (char) (int) (value ^ (long) index * cipherKey ^ mask);
        }
        return new String(chars);
    }
}
