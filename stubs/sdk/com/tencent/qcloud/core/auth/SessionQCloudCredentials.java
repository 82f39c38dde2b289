// Stands in for Tencent COS SDK (no registry serves it): temporary (STS) credentials, times in Unix seconds.
package com.tencent.qcloud.core.auth;

/**
 * Keeps the five constructor values unchanged and joins begin and expiry times as "begin;end" for
 * getKeyTime.
 */
public class SessionQCloudCredentials implements QCloudLifecycleCredentials {
    private final String secretId;
    private final String secretKey;
    private final String token;
    private final long beginTime;
    private final long expiredTime;

    public SessionQCloudCredentials(String secretId, String secretKey, String token, long beginTime, long expiredTime) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.token = token;
        this.beginTime = beginTime;
        this.expiredTime = expiredTime;
    }

    @Override public String getSecretId() { return secretId; }

    @Override public String getSecretKey() { return secretKey; }

    @Override public String getToken() { return token; }

    @Override public String getKeyTime() { return beginTime + ";" + expiredTime; }
}
