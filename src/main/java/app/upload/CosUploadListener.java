/*
 * Turns the COS SDK's put-object result into the app's UploadListener calls. On success the
 * reported URL is the uploader's baseUrl, a slash and the object key, so baseUrl "B" with key
 * "x/y.jpg" yields "B/x/y.jpg".
 */
package app.upload;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import app.sport.core.callback.UploadListener;

public final class CosUploadListener implements CosXmlResultListener {
    public final UploadListener listener;
    public final CosUploader uploader;
    public final String fileName;

    public CosUploadListener(UploadListener uploadListener, CosUploader cosUploader, String fileName) {
        this.listener = uploadListener;
        this.uploader = cosUploader;
        this.fileName = fileName;
    }

    @Override
    public void onSuccess(CosXmlRequest cosXmlRequest, CosXmlResult cosXmlResult) {
        listener.onSuccess(uploader.baseUrl + "/" + fileName);
    }

    @Override
    public void onFail(CosXmlRequest cosXmlRequest, CosXmlClientException cosXmlClientException, CosXmlServiceException cosXmlServiceException) {
        // The client error is checked first; either way only a stack trace is printed, and the
        // listener gets onFailed with no detail.
        if (cosXmlClientException != null) {
            cosXmlClientException.printStackTrace();
        } else if (cosXmlServiceException != null) {
            cosXmlServiceException.printStackTrace();
        }
        listener.onFailed();
    }
}
