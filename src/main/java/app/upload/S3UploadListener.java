/*
 * Bridges S3 transfer events to UploadListener: progress is forwarded as a whole percentage, and
 * COMPLETED reports a public URL built from the bucket, the uploader's region and the file name.
 * FAILED or onError report failure, so onFailed can be reached from either path. Other states are
 * only logged.
 */
package app.upload;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import app.sport.core.callback.UploadListener;
import app.sport.core.util.AppLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class S3UploadListener implements TransferListener {

    public final UploadListener listener;
    public final String bucketName;
    public final S3Uploader uploader;
    public final String fileName;

    public S3UploadListener(@NotNull UploadListener listener, @NotNull String bucketName, @NotNull S3Uploader uploader, @NotNull String fileName) {
        this.listener = listener;
        this.bucketName = bucketName;
        this.uploader = uploader;
        this.fileName = fileName;
    }

    @Override
    public void onError(int id, @Nullable Exception ex) {
        listener.onFailed();
        AppLogger.logger.error("Uploader", "Error: " + (ex == null? null : ex.getMessage()));
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        // 512 of 2048 bytes gives 25. If bytesTotal is 0, 0/0 is NaN and the int cast yields 0.
        int progress = (int) (((float) bytesCurrent / (float) bytesTotal) *100);
        AppLogger.logger.info("S3Upload", "Uploader: " + progress + "%");
        listener.onProgress(progress);
    }

    @Override
    public void onStateChanged(int id, @NotNull TransferState state) {
        AppLogger.logger.info("Uploader", "Upload complete " + state.name());
        if(state == TransferState.COMPLETED) {
            // The bucket name becomes the host prefix, followed by ".s3.", the region and the AWS
            // domain, with the file name as the path.
            listener.onSuccess("https://" + bucketName + ".s3."+ uploader.region +".amazonaws.com/" + fileName);
        } else if(state == TransferState.FAILED) {
            listener.onFailed();
        }
    }

}
