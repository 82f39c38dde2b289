/*
 * Callback a popup content view uses to ask its menu to close.
 */
package app.popup.item;

public interface DismissListener {
    void onDismiss();
}
