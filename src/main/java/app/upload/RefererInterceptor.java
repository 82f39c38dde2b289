/*
 * OkHttp interceptor that adds a fixed referer header to every outgoing request, then hands the
 * request down the chain.
 */
package app.upload;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class RefererInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().addHeader("referer", "https://oss-android.live-app.example").build());
    }
}
