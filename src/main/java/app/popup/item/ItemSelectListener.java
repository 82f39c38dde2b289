package app.popup.item;

@i.e_2
public interface ItemSelectListener {
    /**
     * Receives the tapped PopItem. PopMenu hands this listener to PopContentView.
     */
    void onItemSelected(PopItem PopItem);
}
