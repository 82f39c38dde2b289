/*
 * Uploads a file to COS. The constructor wires a CosCredentialProvider into an HTTPS service for
 * the given region; upload compresses the file, puts it asynchronously under the given object key,
 * and lets CosUploadListener report back using this uploader's baseUrl.
 */
package app.upload;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;

import com.meltabex.station01.config.AppContext;
import app.sport.core.callback.UploadListener;
import app.sport.core.util.AppLogger;

public final class CosUploader extends BaseUploader {
    public CosXmlService cosService;
    public final String baseUrl;
    public final BasicLifecycleCredentialProvider credentialProvider;

    public CosUploader(String accessKey, String secretKey, String token, String region, String keyTime, String url) {
        super();
        this.baseUrl = url;
        CosCredentialProvider cosCredentialProvider = new CosCredentialProvider(accessKey, secretKey, token, keyTime);
        this.credentialProvider = cosCredentialProvider;

        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .setRegion(region)
                .isHttps(true)
                .builder();
        this.cosService = new CosXmlService(AppContext.get(), serviceConfig, cosCredentialProvider);
    }

    @Override
    public void upload(String bucketName, String path, String fileName, String endpoint, UploadListener listener) {
        // The path returned by the inherited compressImage, not the caller's original, is what
        // gets stored.
        String compressedPath = compressImage(AppContext.get(), path);
        PutObjectRequest request = new PutObjectRequest(bucketName, fileName, compressedPath);
        // Progress only reaches the log; the listener's onProgress is never called from here.
        request.setProgressListener((current, target) ->
                AppLogger.INSTANCE.log("Uploader", "Uploader:complete, " + current + ",% target :" + target));
        // Returns at once; the outcome arrives later through CosUploadListener.
        cosService.putObjectAsync(request, new CosUploadListener(listener, this, fileName));
    }
}
