/*
 * Uploads images to BOS with session credentials fixed at construction. upload runs synchronously:
 * it converts WebP files to JPEG, puts the file under fileName, and reports baseUrl plus "/" plus
 * fileName, or reports a failure if anything throws.
 */
package app.upload;

import com.baidubce.auth.DefaultBceSessionCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;

import app.sport.core.callback.UploadListener;
import com.meltabex.station01.config.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public final class BaiduUploader extends BaseUploader {

    public final BosClient bosClient;
    public final String baseUrl;

    public BaiduUploader(
            @NotNull String accessKey,
            @NotNull String secretKey,
            @NotNull String token,
            @NotNull String endPoint,
            @NotNull String url) {

        super();

        this.baseUrl = url;
        BosClientConfiguration config = new BosClientConfiguration();
        DefaultBceSessionCredentials sessionCredentials = new DefaultBceSessionCredentials(accessKey, secretKey, token);
        config.setCredentials(sessionCredentials);
        config.setEndpoint(endPoint);
        // <endpoint>/v1/<bucket>/<key>, as the Android BOS SDK addressed objects (the Java SDK's
        // bucket host would drop the endpoint's port)
        config.setPathStyleAccessEnable(true);
        // The final client keeps these credentials for its lifetime, so using new credentials
        // requires a new BaiduUploader.
        bosClient = new BosClient(config);
    }

    @Override
    public void upload(@NotNull String bucketName, @NotNull String path, @NotNull String fileName, @Nullable String endpoint, @NotNull UploadListener listener) {

        // putObject blocks the calling thread until the transfer ends.
        try{
            String compressedPath = compressImage(AppContext.getContext(), path);
            bosClient.putObject(bucketName, fileName, new File(compressedPath));
            // This call is inside the try, so an exception thrown by the listener's onSuccess is
            // also caught and leads to onFailed.
            listener.onSuccess(baseUrl + "/" + fileName);
        }catch (Throwable throwable) {
            listener.onFailed();
        }

    }

}
