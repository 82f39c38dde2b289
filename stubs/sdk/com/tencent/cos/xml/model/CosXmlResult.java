// Stands in for Tencent COS SDK (no registry serves it): the service's answer (status, ETag, access URL).
package com.tencent.cos.xml.model;

public class CosXmlResult {
    public int httpCode;
    public String eTag;
    public String accessUrl;
}
