package app.dialog;

/**
 * 字符串回调
 */
public interface StringCallback {
    /**
     * 回调
     */
    void onResult(String stringKey);
}
