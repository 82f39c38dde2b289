/*
 * Receives the PopItem chosen from a popup menu's content view.
 */
package app.popup.item;

public interface ItemSelectListener {
    void onItemSelected(PopItem PopItem);
}
