/*
 * Gives the COS SDK session credentials built from a fixed key, secret and token, valid from the
 * current second until keyTime.
 */
package app.upload;

import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

public final class CosCredentialProvider extends BasicLifecycleCredentialProvider {
    public final String accessKey;
    public final String secretKey;
    public final String token;
    public final String keyTime;

    public CosCredentialProvider(String accessKey, String secretKey, String token, String keyTime) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.token = token;
        this.keyTime = keyTime;
    }

    @Override
    public QCloudLifecycleCredentials fetchNewCredentials() {
        // Despite its name, this holds seconds since the epoch, the unit shared by the start and
        // expiry times.
        long currentTimeMillis = System.currentTimeMillis() / 1000;
        long expiredTime;
        // keyTime 为秒级时间戳，解析失败时默认一天后过期
        try {
            // keyTime is in seconds, as the SDK takes both times. A null or non-numeric value
            // expires 86400 s (24 hours) from now.
            expiredTime = Long.parseLong(this.keyTime);
        } catch (Exception unused) {
            expiredTime = currentTimeMillis + 86400;
        }
        // Each fetch restamps the start time, but the keys are final, so fresh keys need a new
        // provider.
        return new SessionQCloudCredentials(this.accessKey, this.secretKey, this.token, currentTimeMillis, expiredTime);
    }
}
