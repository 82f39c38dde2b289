package app.popup;

import i.e_2;
import i.o.c.i_2;

@e_2
public interface ResultCallback {

    @e_2
    final class DefaultImpls {
        /**
         * Default body: hands the receiver to i_2.e and does nothing else.
         */
        public static void notifyDefault(ResultCallback resultCallback, String key, String defValue) {
            i_2.e(resultCallback, "this");
        }
    }

    void onEnabledChanged(boolean z);

    void onFailure(String str, String str2);

    void onSuccess(String str, String str2);
}
