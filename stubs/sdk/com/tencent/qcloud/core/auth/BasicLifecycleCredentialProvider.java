// Stands in for Tencent COS SDK (no registry serves it): asks the subclass for credentials each time a request is signed.
package com.tencent.qcloud.core.auth;

public abstract class BasicLifecycleCredentialProvider {
    protected abstract QCloudLifecycleCredentials fetchNewCredentials() throws Exception;

    public QCloudLifecycleCredentials getCredentials() throws Exception {
        return fetchNewCredentials();
    }
}
