/*
 * Uploads a list of files, one at a time, to the storage provider named in the bucket data. The
 * constructor picks a BaseUploader, works out the save directory and starts the chain at once, so
 * the callback must be ready before construction. Each success reports through UploadCallback,
 * drops the last list entry and calls uploadNext, which takes the new last entry or, when none
 * remain, fires onAllFinished. A failure calls onFileFailed, and nothing further is uploaded.
 */
package app.upload;

import com.meltabex.station01.entity.ComplexBucketData;
import com.meltabex.station01.net.VideoSuffix;

import app.sport.core.callback.UploadListener;

import java.util.ArrayList;
import java.util.List;

public final class UploadTask {
    public final ComplexBucketData.ComplexBucketBean data;
    public final List<String> fileList;
    public BaseUploader uploader;
    public final UploadCallback listener;

    /**
     * Parent directory of the credentials' save path, set only when more than one file is given;
     * null means each upload uses that save path as its full key.
     */
    public String savePath;

    /**
     * fileList is copied (callers pass read-only lists). Each entry is removed from the copy once
     * it uploads, so the copy is empty when onAllFinished fires.
     */
    public UploadTask(ComplexBucketData.ComplexBucketBean data, List<String> fileList, UploadCallback listener) {
        super();
        this.data = data;
        this.fileList = new ArrayList<>(fileList);
        this.listener = listener;
        //  上传初始化1 判断上传厂商
        switch (data.getProvider() != null ? data.getProvider() : "") {
            // A null provider is treated as empty, so it and any unrecognized name fall through to
            // AliyunUploader.
            case "baidu": {
                String accessKeyId = data.getCredentials().getAccessKeyId();
                String secretAccessKey = data.getCredentials().getSecretAccessKey();
                String sessionToken = data.getCredentials().getSessionToken();
                String endpoint = data.getCredentials().getEndpoint();
                String url = data.getCredentials().getUrl();
                this.uploader = new BaiduUploader(accessKeyId, secretAccessKey, sessionToken, endpoint, url);
                break;
            }
            case "aws": {
                String accessKeyId = data.getCredentials().getAccessKeyId();
                String secretAccessKey = data.getCredentials().getSecretAccessKey();
                String sessionToken = data.getCredentials().getSessionToken();
                String region = data.getCredentials().getRegion();
                this.uploader = new S3Uploader(accessKeyId, secretAccessKey, sessionToken, region);
                break;
            }
            case "ten": {
                String accessKeyId = data.getCredentials().getAccessKeyId();
                String secretAccessKey = data.getCredentials().getSecretAccessKey();
                String sessionToken = data.getCredentials().getSessionToken();
                String region = data.getCredentials().getRegion();
                String expiration = data.getCredentials().getExpiration();
                String url = data.getCredentials().getUrl();
                this.uploader = new CosUploader(accessKeyId, secretAccessKey, sessionToken, region, expiration, url);
                break;
            }
            case "qiniu": {
                String url = data.getCredentials().getUrl();
                String sessionToken = data.getCredentials().getSessionToken();
                this.uploader = new QiniuUploader(url, sessionToken);
                break;
            }
            default: {
                String accessKeyId = data.getCredentials().getAccessKeyId();
                String secretAccessKey = data.getCredentials().getSecretAccessKey();
                String sessionToken = data.getCredentials().getSessionToken();
                String url = data.getCredentials().getUrl();
                this.uploader = new AliyunUploader(accessKeyId, secretAccessKey, sessionToken, url);
            }
        }
        // 2.多文件时提取保存路径的父目录
        try {
            // The size check reads the caller's list, which matches the copy at this point. If the
            // credentials or the path are null, the exception is swallowed and savePath stays
            // null, so uploads fall back to the single-key form.
            if ((fileList.size() > 1)) {
                String path = data.getCredentials().getSavePath();
                this.savePath = getParentDir(path);
            }
        } catch (Throwable ignored) {
        }
        //3.启动上传
        uploadNext();
    }

    // 提取路径中的父目录
    public final String getParentDir(String path) {
        // Keeps the trailing slash: "img/u1/a.jpg" gives "img/u1/". With no slash, lastIndexOf
        // returns -1 and the result is the empty string, which uploadFile treats like null.
        int lastSlash = path.lastIndexOf("/");
        return path.substring(0, lastSlash + 1);
    }

    public final boolean isVideo(String fileName) {
        // Case-insensitive test of the last four characters; for names shorter than four the
        // offset is negative and regionMatches returns false.
        return fileName.regionMatches(true, fileName.length() - 4, ".mp4", 0, 4) ||
                fileName.regionMatches(true, fileName.length() - 4, ".mov", 0, 4) ||
                fileName.regionMatches(true, fileName.length() - 4, ".avi", 0, 4);
    }

    public final String toPngName(String webmName) {
        if (webmName == null || webmName.length() == 0) return webmName;
        try {
            // Swaps the last extension: "v/clip.mp4" becomes "v/clip.png". With no dot,
            // substring(0, -1) throws and the input comes back unchanged.
            return webmName.substring(0, webmName.lastIndexOf(".")) + ".png";
        } catch (Exception e) {
            return webmName;
        }
    }

    // 统一处理上传流程
    public final void uploadNext() {
        if (fileList.isEmpty()) {
            this.listener.onAllFinished();
        } else {
            // Takes the last entry, so files upload in reverse order; with three files the indexes
            // reported are 2, 1 and 0, each matching the file's original position.
            String filePath = fileList.get(fileList.size() - 1);
            uploadFile(filePath);
        }
    }

    public final void uploadFile(final String filePath) {
        try {
            final boolean video = isVideo(filePath);
            // 存储路径处理
            String objectKey = (savePath == null || savePath.length() == 0) ? data.getCredentials().getSavePath() : savePath + this.uploader.generateFileName(filePath);
            uploader.upload(data.getCredentials().getBucket(), filePath, objectKey,
                    uploader instanceof S3Uploader ? data.getCredentials().getRegion() : data.getCredentials().getEndpoint(),
                    new UploadListener() {
                        @Override
                        public void onSuccess(String url) {
                            int index = fileList.size() - 1;
                            String saveUrl = null;
                            // Only videos get a saveUrl: S3 swaps the extension to .png, and the
                            // other providers append their VideoSuffix value; non-videos pass
                            // null.
                            if (video && uploader instanceof S3Uploader) {
                                saveUrl = url != null ? toPngName(url) : null;
                            } else if (video && uploader instanceof CosUploader) {
                                saveUrl = url + VideoSuffix.Cos.getValue();
                            } else if (video && uploader instanceof QiniuUploader) {
                                saveUrl = url + VideoSuffix.QiNiu.getValue();
                            } else if (video && uploader instanceof BaiduUploader) {
                                saveUrl = url + VideoSuffix.Bos.getValue();
                            } else if (video && uploader instanceof AliyunUploader) {
                                saveUrl = url + VideoSuffix.Ali.getValue();
                            }
                            listener.onFileUploaded(url, index, saveUrl);
                            // The entry is removed after onFileUploaded, so the index above still
                            // equals the list's last position; uploadNext then continues the chain
                            // from this callback.
                            fileList.remove(fileList.size() - 1);
                            uploadNext();  //递归，这样就能清空数组了。
                        }

                        @Override
                        public void onFailed() {
                            listener.onFileFailed();
                        }

                        @Override
                        public void onProgress(long bytesTransferred) {
                        }
                    });
        } catch (Throwable error) {
            // Synchronous errors, such as null credentials, reach onFileFailed the same way an
            // upload failure does.
            this.listener.onFileFailed();
        }
    }
}
