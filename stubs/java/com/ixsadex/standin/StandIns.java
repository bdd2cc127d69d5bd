// Shared by the outside-server stand-ins in this package's sub-packages.
package com.ixsadex.standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandIns {

  private StandIns() {
  }

  /** The parameters of a raw query string or form body, decoded; a name without value maps to "". */
  public static Map<String, String> query(String raw) {
    Map<String, String> q = new LinkedHashMap<>();
    for (String pair : null == raw || raw.isEmpty() ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    return q;
  }
}
