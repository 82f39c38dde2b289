// Stands in for Tencent COS SDK (no registry serves it): the request did not reach the service.
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {
    public CosXmlClientException(Throwable cause) {
        super(cause);
    }
}
