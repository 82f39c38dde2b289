/*
 * Base class for the storage uploaders: subclasses implement upload. They share compressImage,
 * which turns a WebP file into a JPEG copy before sending, and generateFileName, which builds a
 * random object name that keeps the source extension.
 */
package app.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import lib.common.util.file.FileStorage;

import app.sport.core.callback.UploadListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

public abstract class BaseUploader {

    public abstract void upload(
            @NotNull String bucketName,
            @NotNull String path,
            @NotNull String fileName,
            @Nullable String endpoint,
            @NotNull UploadListener listener
    );

    public final String compressImage(@Nullable Context context, @NotNull String path) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        String mime = options.outMimeType;
        File dir = FileStorage.Companion.getDir(Objects.requireNonNull(context));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        // Only WebP is rewritten, at JPEG quality 100; any other format, or a write that fails
        // with IOException, returns the original path unchanged.
        if ("image/webp".equals(mime)) { // webp
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                // The returned path now points at the new JPEG in the storage directory, not at
                // the caller's file.
                path = file.getAbsolutePath();
            } catch (IOException e) {
                // keep the original file on failure
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

        }

        return path;
    }

    @NotNull
    public final String generateFileName(@NotNull String file) {

        String end;

        try{
            // "a.png" gives ".png", and any name ending in "gif" gives ".gif". A name with no dot
            // makes substring(-1) throw, and the catch then returns a name without an extension.
            end = file.endsWith("gif") ? ".gif" : file.substring(file.lastIndexOf("."));
        }catch (Exception exception) {
            return "and_" + UUID.randomUUID();
        }
        // The result is "and_" plus a random UUID plus the extension, for example
        // "and_<uuid>.png".
        return "and_" + UUID.randomUUID() + end;
    }

}
