package app.listener;

/** Progress and outcome of a file download (OkClientHelper.download / downloadFile), on the main thread. */
public interface DownloadListener {
    void onSuccess();

    void onFailed();

    /** progress from 0 to 1; total is the size in bytes. */
    void onProgress(float progress, String total);
}
