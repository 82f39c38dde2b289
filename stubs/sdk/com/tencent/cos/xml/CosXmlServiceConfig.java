// Stands in for Tencent COS SDK (no registry serves it): the region and scheme the service is reached at.
package com.tencent.cos.xml;

public class CosXmlServiceConfig {
    public final String region;
    public final boolean https;

    CosXmlServiceConfig(Builder builder) {
        region = builder.region;
        https = builder.https;
    }

    /** The host of a bucket: <bucket>.cos.<region>.myqcloud.com */
    public String host(String bucket) {
        return bucket + ".cos." + region + ".myqcloud.com";
    }

    public static class Builder {
        String region;
        boolean https;

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder isHttps(boolean https) {
            this.https = https;
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
