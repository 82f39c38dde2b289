// Stands in for Tencent COS SDK (no registry serves it): bytes sent of the total.
package com.tencent.cos.xml.listener;

public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
