package app.popup.item;

@i.e_2
public interface DismissListener {
    /**
     * PopMenu wires this to its own dismiss().
     */
    void onDismiss();
}
