package app.popup;

import kotlin.jvm.internal.Intrinsics;

public interface ResultCallback {

    final class DefaultImpls {
        /**
         * Default body: checks the receiver is not null and does nothing else.
         */
        public static void notifyDefault(ResultCallback resultCallback, String key, String defValue) {
            Intrinsics.checkNotNullParameter(resultCallback, "this");
        }
    }

    void onEnabledChanged(boolean z);

    void onFailure(String str, String str2);

    void onSuccess(String str, String str2);
}
