package app.popup.item;

@kotlin.Metadata
public interface DismissListener {
    /**
     * PopMenu wires this to its own dismiss().
     */
    void onDismiss();
}
