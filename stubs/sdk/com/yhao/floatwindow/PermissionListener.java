// Stand-in for the float-window library com.yhao.floatwindow: whether the window could be shown (overlay permission).
package com.yhao.floatwindow;

public interface PermissionListener {
    void onSuccess();

    void onFail();
}
