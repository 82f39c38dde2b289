package app.popup.item;

@kotlin.Metadata
public interface ItemSelectListener {
    /**
     * Receives the tapped PopItem. PopMenu hands this listener to PopContentView.
     */
    void onItemSelected(PopItem PopItem);
}
