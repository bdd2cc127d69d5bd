package crawler.common.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON through Gson: numbers come back as Double, arrays as List, objects as Map.
 */
public class JsonUtil {

  private static final Gson GSON = new Gson();

  public static <T> T fromJson(String json, Type type) {
    return GSON.fromJson(json, type);
  }

  public static String toJson(Object o) {
    return GSON.toJson(o);
  }
}
