// Stand-in for the Tencent TBS document reader (com.tencent.smtt.sdk, not served by the registry): it
// takes the document types the reader opens (office files, PDF, text) and, instead of rendering one,
// shows the file's name and says that it cannot be shown here.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class TbsReaderView extends FrameLayout {
    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    private static final List<String> TYPES = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "epub");
    private final TextView message;

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(0xFF555555);
        message.setPadding(40, 40, 40, 40);
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Whether the reader takes files of this extension (without the dot). */
    public boolean preOpen(String type, boolean download) {
        return type != null && TYPES.contains(type.toLowerCase());
    }

    /** The bundle's "filePath": its name, and that it cannot be rendered here. */
    public void openFile(Bundle bundle) {
        String path = bundle.getString("filePath");
        message.setText(new File(path == null ? "" : path).getName() + "\n\n无法在此显示该文件的内容");
    }

    public void onStop() {
    }
}
