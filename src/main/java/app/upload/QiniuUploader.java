/*
 * Uploads a file through the Qiniu SDK using a fixed upload token; the bucket and endpoint
 * arguments are not passed on. The completion handler maps the SDK's response onto the app's
 * UploadListener.
 */
package app.upload;

import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import com.meltabex.station01.config.AppContext;
import app.sport.core.callback.UploadListener;

public final class QiniuUploader extends BaseUploader {
    public final String baseUrl;
    public final String uploadToken;
    public final Configuration config;
    public final UploadManager uploadManager;

    public QiniuUploader(String url, String token) {
        super();
        this.baseUrl = url;
        this.uploadToken = token;
        // Files above 1,048,576 bytes (1 MiB) go up in 524,288-byte (512 KiB) chunks, so a 3 MiB
        // file is sent as 6 chunks.
        this.config = new Configuration.Builder()
                .chunkSize(524288)        // 分片上传时，每片的大小
                .putThreshhold(1048576)   // 启用分片上传阀值
                .connectTimeout(10)           // 链接超时
                .useHttps(true)               // 是否使用https上传域名
                .responseTimeout(60)          // 服务器响应超时
                .recorder(null)           // recorder分片上传时，已上传片记录器
                .build();
        this.uploadManager = new UploadManager(config);
    }

    @Override
    public void upload(String bucketName, String path, String fileName, String endpoint, UploadListener listener) {
        final String compressedPath = compressImage(AppContext.get(), path);
        uploadManager.put(
                compressedPath,
                fileName,
                uploadToken,
                (key, info, result) -> {
                    if (info.isOK()) {
                        try {
                            // The URL uses the key from the server's response, not the fileName
                            // passed in; a missing or unreadable response lands in the catch and
                            // counts as a failure.
                            listener.onSuccess(baseUrl + "/" + result.get("key"));
                        } catch (Exception e) {
                            listener.onFailed();
                        }
                    } else {
                        listener.onFailed();
                    }
                },
                null
        );
    }
}
