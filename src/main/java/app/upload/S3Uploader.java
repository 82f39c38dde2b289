/*
 * Uploads images to S3 through TransferUtility with session credentials fixed at construction.
 * upload converts WebP files to JPEG, starts a transfer under fileName, and attaches an
 * S3UploadListener. That listener later reports progress, the final URL or a failure, and it uses
 * the region kept here to build the URL.
 */
package app.upload;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;

import app.sport.core.callback.UploadListener;
import com.meltabex.station01.config.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public final class S3Uploader extends BaseUploader {

    public final String region;

    public TransferUtility transferUtility;

    public S3Uploader(@NotNull String accessKey, @NotNull String secretKey, @NotNull String token, @NotNull String region) {
        super();
        this.region = region;
        BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(accessKey, secretKey, token);
        AmazonS3Client s3Client = new AmazonS3Client(sessionCredentials, Region.getRegion(region));
        // If building fails, transferUtility stays null. Every later upload then reports a failure.
        try {
            transferUtility = TransferUtility.builder()
                    .context(AppContext.getContext())
                    .s3Client(s3Client)
                    .build();
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    @Override
    public void upload(@NotNull String bucketName, @NotNull String path, @NotNull String fileName, @Nullable String endpoint, @NotNull UploadListener listener) {

        // When transferUtility is null, the file is not compressed and no transfer starts.
        TransferObserver observer = transferUtility == null ? null : transferUtility.upload(bucketName, fileName, new File(compressImage(AppContext.getContext(), path)));

        if (observer!= null) {
            // Each upload gets its own listener carrying its bucket and file name, so concurrent
            // uploads report separate URLs.
            observer.setTransferListener(new S3UploadListener(listener, bucketName, this, fileName));
        } else {
            // This failure is reported synchronously, before upload returns.
            listener.onFailed();
        }

    }

}
