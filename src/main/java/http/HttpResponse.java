/*
 * Wraps an OkHttp Response and passes on only its success flag and its body, both read straight
 * from the wrapped response.
 */
package http;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The reply that a service caller gets back.
 */
public class HttpResponse {

    private final Response response;

    public HttpResponse(Response response) {
        this.response = response;
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public ResponseBody body() {
        return response.body();
    }
}
