package shared.json.util;

import com.alibaba.fastjson.JSON;

import java.util.List;

/** JSON text to the app's entity classes (fastjson). */
public final class JsonUtils {
    private JsonUtils() {
    }

    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        return JSON.parseArray(text, clazz);
    }

    public static <T> T fromJson(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }
}
