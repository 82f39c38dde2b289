/*
 * Holds the app's endpoint addresses as mutable static strings: the REST base, primary and backup
 * WebSocket addresses, and three alternative locations for the same config file.
 */
package app.upload;

public class ApiConfig {

    public static String API_BASE_URL = "https://api.live-app.example/";

    public static String WS_URL = "wss://ws.live-app.example";

    public static String WS_URL_BACKUP = "wss://ws.backup-host.example/";

    // 配置文件的URL
    public static String[] CONFIG_URLS = {

            "https://config-oss.example/app/app_configs.json",
            "https://config-cdn.example/app/app_configs.json",
            "https://config-s3.example/app/app_configs.json"
    };

}
