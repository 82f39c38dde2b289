/*
 * Shows a chat file inside an embedded TbsReaderView and offers to open it in another app or save
 * it to the public Download folder. The "path" extra is either a local path or a URL. For a URL,
 * the file is first downloaded into getExternalFilesDir("downFile"), named by
 * FileStorage.getFileName, and every later action reads that cached copy. Download callbacks
 * arrive through DownloadHelper and are filtered by path and progress before the file is opened or
 * copied. The extension-to-MIME table routes "Open with" to ShowPicActivity, ShowVideoActivity or
 * a system chooser.
 */
package com.meltabex.station01.module.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.colorful.library.widget.TransLayout;
import lib.common.util.file.FileStorage;
import com.tencent.smtt.sdk.TbsReaderView;
import com.meltabex.station01.Anims;
import com.meltabex.station01.Ids;
import com.meltabex.station01.LayoutRes;
import com.meltabex.station01.core.BaseAct;
import com.meltabex.station01.extension.FileUtilsKt;
import com.meltabex.station01.extension.OreoKt;
import com.meltabex.station01.tools.FileTypeUtils;
import app.upload.UrlUtils;
import com.meltabex.station01.utils.download.DownloadHelper;

import kotlin.TuplesKt;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;

import org.jetbrains.anko.internals.AnkoInternals;
import org.json.JSONObject;

/**
 * 文件浏览（基于 TbsReaderView）
 */
public final class FileBrowserActivity extends BaseAct {

    /**
     * Created in initView and used by openFile and onDestroy, so openFile must not run before
     * initView.
     */
    public TbsReaderView readerView;

    /**
     * Holds a URL or a local path; UrlUtils.isValidUrl is checked again on each use to decide
     * between the two.
     */
    public String filePath;
    /**
     * Read from the "fileName" key of the "remark" JSON extra; stays null when the extra is
     * missing or malformed, and copyToDownloads then falls back to the cached file name.
     */
    public String fileName;

    /** 防止下载完成回调重复触发导致重复复制到下载目录 */
    public final AtomicBoolean opened = new AtomicBoolean(false);

    /**
     * Cache of views already looked up, keyed by id; filled only by findView.
     */
    public Map<Integer, View> views = new LinkedHashMap<>();

    /**
     * Keys are lowercase extensions including the leading dot. getMimeType matches them exactly,
     * so ".PDF" finds nothing. Routing in "Open with" depends only on whether the value contains
     * "image" or "video".
     */
    public static final HashMap<String, String> mimeTypes = new HashMap<>();

    /**
     * Called through runOnUiThread from copyToDownloads, because that copy may run on the download
     * callback's thread.
     */
    public static final void showDownloadSaved(FileBrowserActivity activity) {
        activity.showToast("已保存至下载列表", false);
    }

    static {
        mimeTypes.put(".3gp", "video/3gpp");
        mimeTypes.put(".apk", "application/vnd.android.package-archive");
        mimeTypes.put(".asf", "video/x-ms-asf");
        mimeTypes.put(".avi", "video/x-msvideo");
        mimeTypes.put(".bin", "application/octet-stream");
        mimeTypes.put(".bmp", "image/bmp");
        mimeTypes.put(".c", "text/plain");
        mimeTypes.put(".chm", "application/x-chm");
        mimeTypes.put(".class", "application/octet-stream");
        mimeTypes.put(".conf", "text/plain");
        mimeTypes.put(".cpp", "text/plain");
        mimeTypes.put(".doc", "application/msword");
        mimeTypes.put(".docx", "application/msword");
        mimeTypes.put(".exe", "application/octet-stream");
        mimeTypes.put(".gif", "image/gif");
        mimeTypes.put(".gtar", "application/x-gtar");
        mimeTypes.put(".gz", "application/x-gzip");
        mimeTypes.put(".h", "text/plain");
        mimeTypes.put(".htm", "text/html");
        mimeTypes.put(".html", "text/html");
        mimeTypes.put(".jar", "application/java-archive");
        mimeTypes.put(".java", "text/plain");
        mimeTypes.put(".jpeg", "image/jpeg");
        mimeTypes.put(".jpg", "image/jpeg");
        mimeTypes.put(".js", "application/x-javascript");
        mimeTypes.put(".log", "text/plain");
        mimeTypes.put(".m3u", "audio/x-mpegurl");
        mimeTypes.put(".m4a", "audio/mp4a-latm");
        mimeTypes.put(".m4b", "audio/mp4a-latm");
        mimeTypes.put(".m4p", "audio/mp4a-latm");
        mimeTypes.put(".m4u", "video/vnd.mpegurl");
        mimeTypes.put(".m4v", "video/x-m4v");
        mimeTypes.put(".mov", "video/quicktime");
        mimeTypes.put(".mp2", "audio/x-mpeg");
        mimeTypes.put(".mp3", "audio/x-mpeg");
        mimeTypes.put(".mp4", "video/mp4");
        mimeTypes.put(".mpc", "application/vnd.mpohun.certificate");
        mimeTypes.put(".mpe", "video/mpeg");
        mimeTypes.put(".mpeg", "video/mpeg");
        mimeTypes.put(".mpg", "video/mpeg");
        mimeTypes.put(".mpg4", "video/mp4");
        mimeTypes.put(".mpga", "audio/mpeg");
        mimeTypes.put(".msg", "application/vnd.ms-outlook");
        mimeTypes.put(".ogg", "audio/ogg");
        mimeTypes.put(".pdf", "application/pdf");
        mimeTypes.put(".png", "image/png");
        mimeTypes.put(".pps", "application/vnd.ms-powerpoint");
        mimeTypes.put(".ppt", "application/vnd.ms-powerpoint");
        mimeTypes.put(".pptx", "application/vnd.ms-powerpoint");
        mimeTypes.put(".prop", "text/plain");
        mimeTypes.put(".rar", "application/x-rar-compressed");
        mimeTypes.put(".rc", "text/plain");
        mimeTypes.put(".rmvb", "audio/x-pn-realaudio");
        mimeTypes.put(".rtf", "application/rtf");
        mimeTypes.put(".sh", "text/plain");
        mimeTypes.put(".tar", "application/x-tar");
        mimeTypes.put(".tgz", "application/x-compressed");
        mimeTypes.put(".txt", "text/plain");
        mimeTypes.put(".wav", "audio/x-wav");
        mimeTypes.put(".wma", "audio/x-ms-wma");
        mimeTypes.put(".wmv", "audio/x-ms-wmv");
        mimeTypes.put(".wps", "application/vnd.ms-works");
        mimeTypes.put(".xml", "text/plain");
        mimeTypes.put(".xls", "application/vnd.ms-excel");
        mimeTypes.put(".xlsx", "application/vnd.ms-excel");
        mimeTypes.put(".z", "application/x-compress");
        mimeTypes.put(".zip", "application/zip");
        mimeTypes.put("", "*/*");
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.activity_file_browser;
    }

    @Override
    public void initData() {
        this.filePath = getIntent().getStringExtra("path");
        String remark = getIntent().getStringExtra("remark");
        try {
            // A missing remark becomes "{}": parsing succeeds, getString("fileName") throws
            // JSONException, the catch swallows it, and fileName stays null.
            String remarkNonNull = remark;
            if (remarkNonNull == null) {
                remarkNonNull = "{}";
            }
            this.fileName = new JSONObject(remarkNonNull).getString("fileName");
        } catch (Exception e) {
        }
        if (UrlUtils.Companion.isValidUrl(this.filePath)) {
            // The cache name comes only from the URL, so a URL opened twice reuses the earlier
            // download instead of fetching it again.
            File file = new File(getExternalFilesDir("downFile"), FileStorage.Companion.getFileName(this.filePath));
            if (file.exists()) {
                openFile(file.getAbsolutePath());
            }
            if (!file.exists()) {
                ((TransLayout) findView(Ids.trans_layout)).showLoading();
                this.showToast("正在下载中...", false);
                FileBrowserActivity activity = this;
                DownloadHelper.getInstance().download(getApplicationContext(), this.filePath, (progress, path) -> {
                    onDownloadProgress(activity, progress, path);
                });
            }
        } else {
            // A non-URL path is handed to the reader directly, with no copy made.
            openFile(this.filePath);
        }
    }

    /**
     * 下载进度回调，下载完成后切到主线程打开文件。
     */
    public static final void onDownloadProgress(FileBrowserActivity activity, float progress, String path) {
        // Ignores callbacks for other downloads and any progress below 1.0, so only the completion
        // of this activity's own file goes further.
        if (!Objects.equals(path, activity.filePath) || !(progress >= 1.0f)) {
            return;
        }
        activity.runOnUiThread(() -> {
            openDownloadedFile(activity, path);
        });
    }

    public static final void openDownloadedFile(FileBrowserActivity activity, String path) {
        ((TransLayout) activity.findView(Ids.trans_layout)).showContent();
        // Rebuilds the cache location from the callback path. The guard above has already made it
        // equal to filePath, so this matches the file checked in initData.
        activity.openFile(new File(activity.getExternalFilesDir("downFile"), FileStorage.Companion.getFileName(path)).getAbsolutePath());
    }

    @Override
    public void initListener() {
        FileBrowserActivity activity = this;
        findView(Ids.back_layout).setOnClickListener(view -> {
            activity.finish();
        });
        findView(Ids.open_with).setOnClickListener(view -> {
            if (!UrlUtils.Companion.isValidUrl(activity.filePath)) {
                // Local file: builds the same ACTION_VIEW intent as the URL branch below, but from
                // filePath itself.
                Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                String localPath = activity.filePath == null ? "" : activity.filePath;
                Uri uri;
                // From API 24 on, a content URI from FileProvider with a read grant is used. The
                // authority string must match a provider declared for the app, or getUriForFile
                // throws IllegalArgumentException.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(activity, "com.meltabex.station01.fileprovider", new File(localPath));
                } else {
                    uri = Uri.fromFile(new File(localPath));
                }
                fileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A null type (no dot, unknown extension or null path) matches no branch, so in
                // the local case a tap does nothing.
                String type = activity.getMimeType(activity.filePath);
                if (type != null) {
                    if (type.contains("image")) {
                        AnkoInternals.internalStartActivity(activity, ShowPicActivity.class, new Pair[]{TuplesKt.to("path", activity.filePath)});
                        activity.overridePendingTransition(Anims.pic_enter, 0);
                    } else if (type.contains("video")) {
                        AnkoInternals.internalStartActivity(activity, ShowVideoActivity.class, new Pair[]{TuplesKt.to("video", activity.filePath)});
                        activity.overridePendingTransition(0, 0);
                    } else {
                        fileIntent.setDataAndType(uri, type);
                        // Extensions that are neither image nor video go to a system chooser
                        // carrying the URI and its MIME type.
                        activity.startActivity(Intent.createChooser(fileIntent, ""));
                    }
                }
            } else {
                // URL: only the cached download can be opened; while it has not been downloaded,
                // the tap just shows the unknown-type toast below.
                File file = new File(activity.getExternalFilesDir("downFile"), FileStorage.Companion.getFileName(activity.filePath));
                if (file.exists()) {
                    Intent fileIntent2 = new Intent(Intent.ACTION_VIEW);
                    Uri uri2;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        fileIntent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri2 = FileProvider.getUriForFile(activity, "com.meltabex.station01.fileprovider", file);
                    } else {
                        uri2 = Uri.fromFile(file);
                    }
                    fileIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String type2 = activity.getMimeType(file.getAbsolutePath());
                    if (type2 != null) {
                        if (type2.contains("image")) {
                            AnkoInternals.internalStartActivity(activity, ShowPicActivity.class, new Pair[]{TuplesKt.to("path", file.getAbsolutePath())});
                            activity.overridePendingTransition(Anims.pic_enter, 0);
                        } else if (type2.contains("video")) {
                            AnkoInternals.internalStartActivity(activity, ShowVideoActivity.class, new Pair[]{TuplesKt.to("video", file.getAbsolutePath())});
                            activity.overridePendingTransition(0, 0);
                        } else {
                            fileIntent2.setDataAndType(uri2, type2);
                            activity.startActivity(Intent.createChooser(fileIntent2, ""));
                        }
                    }
                    if (type2 == null) {
                        activity.showToast("未知类型", false);
                    }
                }
                if (!file.exists()) {
                    activity.showToast("未知类型", false);
                }
            }
        });
        findView(Ids.download).setOnClickListener(view -> {
            // Saving applies only to URLs; a local path already sits on the device.
            if (!UrlUtils.Companion.isValidUrl(activity.filePath)) {
                activity.showToast("已是本地文件", false);
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Only the permission request happens on this tap; the listener does not retry, so
                // the copy needs another tap once permission is granted.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 153);
            } else {
                File fileTmp = new File(activity.getExternalFilesDir("downFile"), FileStorage.Companion.getFileName(activity.filePath));
                if (!fileTmp.exists()) {
                    // The cache is missing, so the file is downloaded first and onDownloadFinished
                    // copies it; when it is already cached, the copy happens right away.
                    DownloadHelper.getInstance().download(activity.getApplicationContext(), activity.filePath, (progress, path) -> {
                        onDownloadFinished(activity, progress, path);
                    });
                } else {
                    activity.copyToDownloads();
                }
            }
        });
    }

    /**
     * 下载完成回调，只在首次完成时复制到下载目录。
     */
    public static final void onDownloadFinished(FileBrowserActivity activity, float progress, String path) {
        // Same filter as onDownloadProgress: the matching path and progress of at least 1.0.
        if (!Objects.equals(path, activity.filePath) || !(progress >= 1.0f)) {
            return;
        }
        // getAndSet lets exactly the first completion through for this activity's lifetime; later
        // completion callbacks return here. The direct copy path at the download button does not
        // touch this flag.
        if (activity.opened.getAndSet(true)) {
            return;
        }
        activity.copyToDownloads();
    }

    /**
     * Looks up a view once and caches it. A null result is not cached, so a missing id is searched
     * for again on every call.
     */
    public View findView(int id) {
        View view;
        Map<Integer, View> viewCache = this.views;
        View cached = viewCache.get(id);
        if (cached == null) {
            View found = findViewById(id);
            if (found == null) {
                view = null;
            } else {
                viewCache.put(id, found);
                view = found;
            }
        } else {
            view = cached;
        }
        return view;
    }

    @Override
    public void initView() {
        // 阅读器回调无需处理
        readerView = new TbsReaderView(this, (actionType, args, result) -> {
        });
        ((FrameLayout) findView(Ids.reader_container)).addView(readerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Runs after the reader has been attached to reader_container.
        OreoKt.ensureAllFilesAccess(this);
    }

    /**
     * 将已下载到 getExternalFilesDir(downFile) 的文件复制到公共 Download 目录。
     */
    public final void copyToDownloads() {
        try {
            // The target is the Download folder under the external storage root, created if
            // missing.
            File publicDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            if (!publicDir.exists()) {
                publicDir.mkdirs();
            }
            File src = new File(getExternalFilesDir("downFile"), FileStorage.Companion.getFileName(this.filePath));
            // File.getName keeps only the last path part, so a fileName of "a/b.txt" becomes
            // "b.txt". Null, empty, "." or ".." fall back to the cached file name.
            String finalFileName = this.fileName == null ? null : new File(this.fileName).getName();
            if (finalFileName == null || finalFileName.length() == 0
                    || finalFileName.equals(".") || finalFileName.equals("..")) {
                finalFileName = FileStorage.Companion.getFileName(this.filePath);
            }
            File dst = new File(publicDir, finalFileName);
            File dstParent = dst.getCanonicalFile().getParentFile();
            // Copies only when the canonical parent of dst is exactly the canonical Download
            // folder; any other resolution returns without copying or showing a toast.
            if (dstParent == null || !dstParent.equals(publicDir.getCanonicalFile())) {
                return;
            }
            FileUtilsKt.copyFile(src, dst);
            // Skips the toast when the activity is already closing; the copy itself has still
            // happened.
            if (!this.isFinishing()) {
                FileBrowserActivity activity = this;
                this.runOnUiThread(() -> showDownloadSaved(activity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the MIME type for the text from the last dot on, or null. For example
     * "/x/report.docx" gives ".docx" and "application/msword". A path with no dot makes
     * substring(-1) throw, which is caught and gives null; "/dir.v2/file" gives ".v2/file" and
     * also null.
     */
    public final String getMimeType(String path) {
        String type = null;
        try {
            String end = null;
            if (path != null) {
                int dotIndex = path.lastIndexOf(".");
                end = path.substring(dotIndex);
            }
            if (mimeTypes.containsKey(end)) {
                type = mimeTypes.get(end);
            }
        } catch (Exception e) {
        }
        return type;
    }

    /**
     * Builds the Bundle TbsReaderView expects: the file to show and a temp directory. The temp
     * directory is named after the file inside the downFile folder and created when missing.
     */
    public final void openFile(String path) {
        try {
            File downDir = getExternalFilesDir("downFile");
            StringBuilder append = new StringBuilder().append(downDir == null ? null : downDir.getAbsolutePath()).append('/');
            String tempPath = append.append(FileStorage.Companion.getFileName(path)).toString();
            if (!new File(tempPath).exists()) {
                new File(tempPath).mkdir();
            }
            Bundle bundle = new Bundle();
            bundle.putString("filePath", path);
            bundle.putString("tempPath", tempPath);
            // The extension from FileTypeUtils decides, through preOpen, whether the reader can
            // show the file.
            String extension = FileTypeUtils.getExtension(path);
            // When the reader refuses the extension, the reader is hidden and the unsupported
            // placeholder is shown. Errors are swallowed, leaving the screen as it was.
            if (readerView.preOpen(extension, false)) {
                readerView.openFile(bundle);
            } else {
                findView(Ids.reader_container).setVisibility(View.GONE);
                findView(Ids.unsupported_container).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the reader created in initView once the activity is destroyed.
        readerView.onStop();
    }
}
