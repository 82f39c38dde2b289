/*
 * Uploads images to OSS with temporary STS credentials. The constructor builds the credential
 * provider and one shared client configuration. Each upload creates a fresh OSSClient for the
 * given endpoint, converts WebP files to JPEG through compressImage, and starts an asynchronous
 * put. Its result reaches the listener through AliyunUploadCallback, which reads getBaseUrl to
 * form the final address.
 */
package app.upload;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import app.sport.core.callback.UploadListener;
import com.meltabex.station01.config.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AliyunUploader extends BaseUploader {

    public final String baseUrl;
    public OSSCredentialProvider credentialProvider;
    public ClientConfiguration clientConfig;

    public AliyunUploader(
            @NotNull String accessKeyId,
            @NotNull String secretKey,
            @NotNull String token,
            @NotNull String url
    ) {
        super();
        this.baseUrl = url;
        this.credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, secretKey, token);
        this.clientConfig = new ClientConfiguration();
        this.clientConfig.setConnectionTimeout(30 * 1000); // 连接超时
        this.clientConfig.setSocketTimeout(30 * 1000); // socket超时
        this.clientConfig.setMaxConcurrentRequest(15); // 最大并发请求数
        // With zero retries, the first failed attempt goes straight to onFailure.
        this.clientConfig.setMaxErrorRetry(0); // 失败后最大重试次数

    }

    @Override
    public void upload(@NotNull String bucketName, @NotNull String path, @NotNull String fileName, @Nullable String endpoint, @NotNull UploadListener listener) {
        OSS oss = new OSSClient(AppContext.getContext(), endpoint, credentialProvider, clientConfig);

        PutObjectRequest request = new PutObjectRequest(bucketName, fileName, compressImage(AppContext.getContext(), path));
        // Asks the SDK to verify a CRC64 checksum of the uploaded data.
        request.setCRC64(OSSRequest.CRC64Config.YES);
        // Returns at once; the listener is called later from the SDK callback, not on this call
        // stack.
        oss.asyncPutObject(request, new AliyunUploadCallback(listener, this));
    }

    public final String getBaseUrl() {
        return baseUrl;
    }

}
