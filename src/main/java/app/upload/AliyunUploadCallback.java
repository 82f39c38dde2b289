/*
 * Receives the outcome of an asynchronous OSS put started by AliyunUploader and turns it into
 * UploadListener calls. On failure the listener is notified before anything is logged. On success
 * it receives the public address built from the uploader's base URL and the request's object key.
 */
package app.upload;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import app.sport.core.callback.UploadListener;
import app.sport.core.util.AppLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AliyunUploadCallback implements OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

    public final UploadListener listener;
    public final AliyunUploader uploader;

    public AliyunUploadCallback(
            @NotNull  UploadListener listener,
            @NotNull   AliyunUploader uploader) {
        this.listener = listener;
        this.uploader = uploader;
    }

    @Override
    public void onFailure(@NotNull PutObjectRequest request, @Nullable ClientException clientException, @Nullable ServiceException serviceException) {
        // Notifying before logging means the listener hears of the failure even if the logging
        // below throws; the catch then swallows that error.
        listener.onFailed();

        try{
            // 请求异常。
            if (clientException != null) {
                // 本地异常如网络异常等。
                AppLogger.logger.info("Uploader", "上传失败 : " + clientException.getMessage());
            }
            if (serviceException != null) {
                // 服务异常。
                AppLogger.logger.info("Uploader", "上传失败 : " + serviceException.getErrorCode());
            }

        }catch (Exception exception) {
            // logging failures are ignored
        }


    }

    @Override
    public void onSuccess(@NotNull PutObjectRequest request, @Nullable PutObjectResult result) {
        // For object key "and_x.jpg" the listener gets the base URL, a slash, then "and_x.jpg"; a
        // base URL that already ends in a slash yields a double slash.
        listener.onSuccess(uploader.getBaseUrl() + "/" + request.getObjectKey());
    }

}
