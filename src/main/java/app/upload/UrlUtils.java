package app.upload;

public final class UrlUtils {
    public static final Companion Companion = new Companion();

    // Static forms of the Companion's checks, for Kotlin callers.
    public static boolean isValidUrl(String url) {
        return Companion.isValidUrl(url);
    }

    /** Whether the player can open the URL: a web address or a stream over rtmp or rtsp. */
    public static boolean isPlayableUrl(String url) {
        return isValidUrl(url) || url != null && (url.regionMatches(true, 0, "rtmp://", 0, 7) || url.regionMatches(true, 0, "rtsp://", 0, 7));
    }

    public static final class Companion {

        public final boolean isValidUrl(String url) {
            return url != null && url.length() != 0 && (this.isHttp(url) || this.isHttps(url));
        }

        public final boolean isHttp(String url) {
            // The length guard keeps substring from throwing on short input.
            return url != null && url.length() > 6 && url.substring(0, 7).regionMatches(true, 0, "http://", 0, 7);
        }

        public final boolean isHttps(String url) {
            return url != null && url.length() > 7 && url.substring(0, 8).regionMatches(true, 0, "https://", 0, 8);
        }

    }

}
