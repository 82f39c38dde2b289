package app.live;

/**
 * Holds five hex colour strings; getColors returns the same shared array, not a copy.
 */
public final class LiveColors {

    public static final String[] getColors() {
        return colors;
    }

    public static String[] colors() {
        return getColors();
    }

    public static final String[] colors = new String[]{
            "#ffa800",
            "#94c317",
            "#f24343",
            "#2bb214",
            "#769af5",
    };
}
