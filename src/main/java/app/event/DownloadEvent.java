package app.event;

/** EventBus event of the app update download: code 1 progress (0..1), 2 done (path, md5), 3 failed. */
public class DownloadEvent {
    public final int code;
    public final float progress;
    public final String path;
    public final String md5;

    public DownloadEvent(int code, float progress, String path, String md5) {
        this.code = code;
        this.progress = progress;
        this.path = path;
        this.md5 = md5;
    }
}
