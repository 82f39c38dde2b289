// Stands in for Tencent COS SDK (no registry serves it): signs each request with the provider's
// temporary credentials (COS request signature, HMAC-SHA1) and PUTs the file's bytes to
// https://<bucket>.cos.<region>.myqcloud.com/<key>; the result arrives on an OkHttp thread. A source
// that is not a file fails through the listener, as the SDK does.
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CosXmlService {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final CosXmlServiceConfig config;
    private final BasicLifecycleCredentialProvider credentials;

    public CosXmlService(Context context, CosXmlServiceConfig config, BasicLifecycleCredentialProvider credentials) {
        this.config = config;
        this.credentials = credentials;
    }

    public void putObjectAsync(final PutObjectRequest request, final CosXmlResultListener listener) {
        final File file = new File(request.srcPath);
        final String host = config.host(request.bucket);
        final String url = (config.https ? "https://" : "http://") + host + request.cosPath;
        Request put;
        try {
            if (!file.isFile()) throw new FileNotFoundException(request.srcPath);
            QCloudLifecycleCredentials c = credentials.getCredentials();
            put = new Request.Builder().url(url)
                    .header("Authorization", authorization(c, "put", request.cosPath, host))
                    .header("x-cos-security-token", c.getToken())
                    .put(RequestBody.create(file, null)).build();
        } catch (Exception e) {
            listener.onFail(request, new CosXmlClientException(e), null);
            return;
        }
        HTTP.newCall(put).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFail(request, new CosXmlClientException(e), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() == null ? "" : response.body().string();
                response.close();
                if (!response.isSuccessful()) {
                    listener.onFail(request, null, new CosXmlServiceException(response.code(), body));
                    return;
                }
                // Progress is reported only once, after the upload has succeeded, with the file's
                // full length as both values, whereas the SDK reports it repeatedly as the bytes
                // are sent.
                if (request.progressListener != null) request.progressListener.onProgress(file.length(), file.length());
                CosXmlResult result = new CosXmlResult();
                result.httpCode = response.code();
                result.eTag = response.header("ETag");
                result.accessUrl = url;
                listener.onSuccess(request, result);
            }
        });
    }

    /** q-sign-algorithm=sha1 signature of method, path and the host header over the key time. */
    static String authorization(QCloudLifecycleCredentials c, String method, String path, String host) throws Exception {
        String keyTime = c.getKeyTime();
        String signKey = hex(hmac(c.getSecretKey().getBytes(StandardCharsets.UTF_8), keyTime));
        String httpString = method + "\n" + path + "\n\nhost=" + host + "\n";
        String toSign = "sha1\n" + keyTime + "\n" + hex(MessageDigest.getInstance("SHA-1").digest(httpString.getBytes(StandardCharsets.UTF_8))) + "\n";
        String signature = hex(hmac(signKey.getBytes(StandardCharsets.UTF_8), toSign));
        return "q-sign-algorithm=sha1&q-ak=" + c.getSecretId() + "&q-sign-time=" + keyTime + "&q-key-time=" + keyTime
                + "&q-header-list=host&q-url-param-list=&q-signature=" + signature;
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
