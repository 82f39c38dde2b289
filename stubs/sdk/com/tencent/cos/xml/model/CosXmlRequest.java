// Stands in for Tencent COS SDK (no registry serves it): a request on one object of a bucket.
package com.tencent.cos.xml.model;

import com.tencent.cos.xml.listener.CosXmlProgressListener;

public abstract class CosXmlRequest {
    public final String bucket;
    public final String cosPath;
    public CosXmlProgressListener progressListener;

    protected CosXmlRequest(String bucket, String cosPath) {
        this.bucket = bucket;
        this.cosPath = cosPath.startsWith("/") ? cosPath : "/" + cosPath;
    }

    public void setProgressListener(CosXmlProgressListener listener) {
        this.progressListener = listener;
    }
}
