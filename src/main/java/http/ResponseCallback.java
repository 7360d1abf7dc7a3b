/*
 * Funnels OkHttp's two Callback methods into one abstract onResponse(HttpResponse): a failed call
 * arrives as null with its IOException dropped, and every received reply, HTTP errors included, is
 * wrapped.
 */
package http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Callback for a service call: hands the caller an HttpResponse, or null when no reply came.
 */
public abstract class ResponseCallback implements Callback {

    public abstract void onResponse(HttpResponse response);

    @Override
    public void onFailure(Call call, IOException e) {
        onResponse(null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        onResponse(new HttpResponse(response));
    }
}
