package app.sport.core.callback;

/** Outcome of one object upload, as the uploaders report it to UploadTask. */
public interface UploadListener {
    void onSuccess(String url);

    void onFailed();

    /** The name some uploaders call: the same as onFailed. */
    default void onFailure() {
        onFailed();
    }

    /** Bytes sent, or the percent where the SDK reports that (S3). */
    void onProgress(long progress);
}
