/*
 * Receives an UploadTask's per-file successes, batch completion, and failures.
 */
package app.upload;

public interface UploadCallback {
    void onFileUploaded(final String url, final int index, final String saveUrl);

    void onAllFinished();

    void onFileFailed();
}
