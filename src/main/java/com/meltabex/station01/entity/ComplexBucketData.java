/*
 * Extends BaseResData with one ComplexBucketBean, which pairs a provider string with a BucketBean
 * of storage settings. BucketBean gathers credential fields (access key id, secret key, session
 * token and expiration) alongside a bucket, a region, paths, URLs and labels. Each class is a
 * plain holder: setters store values without checks and getters return them, with nothing computed
 * or validated. Unlike the other holders in this package, these classes and their accessors are
 * not final, so they can be subclassed and overridden.
 */
package com.meltabex.station01.entity;

public class ComplexBucketData extends BaseResData {


    /**
     * Null until setData is called; getData then returns the same ComplexBucketBean, so changes
     * made to it through either reference are visible in both.
     */
    private ComplexBucketBean data;

    public ComplexBucketBean getData() {
        return data;
    }

    public void setData(ComplexBucketBean data) {
        this.data = data;
    }

    /**
     * Static, so it can be created without an enclosing ComplexBucketData instance. It pairs a
     * provider string with its credentials, and either may be null.
     */
    public static class ComplexBucketBean {

        /**
         * Setting one of these two fields never touches the other, so a bean can carry credentials
         * with no provider, or a provider with no credentials.
         */
        private BucketBean credentials;
        private String provider;

        public BucketBean getCredentials() {
            return credentials;
        }

        public void setCredentials(BucketBean credentials) {
            this.credentials = credentials;
        }

        public String getProvider() {
            return provider;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }
    }

    /**
     * Holds only String fields, each null until its setter runs. No field is derived from another,
     * so url and resourceUrl, or path and SavePath, must each be set on their own.
     */
    public static class BucketBean {

        /**
         * Seven fields, AccessKeyId through SessionToken, start with a capital letter, while the
         * rest start in lowercase; both groups use the same getX/setX accessor form.
         */
        private String AccessKeyId;
        private String Bucket;
        /**
         * Kept as text; nothing here parses it or compares it with the current time.
         */
        private String Expiration;
        private String Region;
        private String SavePath;
        /**
         * SecretAccessKey and SessionToken are plain Strings, and no accessor masks them, so
         * anything that prints or serializes this object through its getters includes their
         * values.
         */
        private String SecretAccessKey;
        private String SessionToken;

        /**
         * The lowercase fields start here; type and verify are free text that this class never
         * checks against any set of values.
         */
        private String contentType;
        private String endpoint;
        private String mid;
        private String path;
        private String remark;
        private String resourceUrl;
        private String type;
        private String uid;
        private String url;
        private String verify;

        public String getAccessKeyId() {
            return AccessKeyId;
        }

        public void setAccessKeyId(String AccessKeyId) {
            this.AccessKeyId = AccessKeyId;
        }

        public String getBucket() {
            return Bucket;
        }

        public void setBucket(String Bucket) {
            this.Bucket = Bucket;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public void setEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        public String getExpiration() {
            return Expiration;
        }

        public void setExpiration(String Expiration) {
            this.Expiration = Expiration;
        }

        public String getMid() {
            return mid;
        }

        public void setMid(String mid) {
            this.mid = mid;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getRegion() {
            return Region;
        }

        public void setRegion(String Region) {
            this.Region = Region;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getResourceUrl() {
            return resourceUrl;
        }

        public void setResourceUrl(String resourceUrl) {
            this.resourceUrl = resourceUrl;
        }

        public String getSavePath() {
            return SavePath;
        }

        public void setSavePath(String SavePath) {
            this.SavePath = SavePath;
        }

        public String getSecretAccessKey() {
            return SecretAccessKey;
        }

        public void setSecretAccessKey(String SecretAccessKey) {
            this.SecretAccessKey = SecretAccessKey;
        }

        public String getSessionToken() {
            return SessionToken;
        }

        public void setSessionToken(String SessionToken) {
            this.SessionToken = SessionToken;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getVerify() {
            return verify;
        }

        public void setVerify(String verify) {
            this.verify = verify;
        }
    }
}
