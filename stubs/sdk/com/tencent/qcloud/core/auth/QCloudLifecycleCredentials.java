// Stands in for Tencent COS SDK (no registry serves it): credentials valid from a begin to an expiry time, Unix seconds.
package com.tencent.qcloud.core.auth;

public interface QCloudLifecycleCredentials {
    String getSecretId();

    String getSecretKey();

    String getToken();

    /** "begin;end" in Unix seconds, as the request signature carries it. */
    String getKeyTime();
}
