// Stand-in for a Drupal 7 site with the Services module's REST server: user login with a session
// cookie, node and taxonomy_term indexes and retrieves, a node's comments and files, comment and
// file retrieves, under a given endpoint and resource names. Everything is computed from a data
// folder: nodes/<nid>.json (a node with its "comments" and "files"), files/<filename> (file
// bodies), terms.json (taxonomy terms) and, when present, users.json ({"name": "password"}; then
// every call but the login needs the session cookie).
package com.ixsadex.standin.drupal;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.standin.StandIns;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usage: DrupalStandIn PORT DATA_FOLDER [ENDPOINT [RESOURCE=NAME ...]] (port 0: any free port;
 * endpoint "rest" and resources node, user, file, comment, taxonomy_term by default). The site
 * root is http://127.0.0.1:PORT; calls go to /ENDPOINT/NAME/...
 */
public class DrupalStandIn {

  private static final Gson GSON = new Gson();
  private static final String SESSION_NAME = "SESSstandin";

  private final File dataDir;
  private final String endpoint;
  private final Map<String, String> resources = new HashMap<>();
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private final HttpServer server;

  public DrupalStandIn(int port, File dataDir, String endpoint, Map<String, String> names) throws IOException {
    this.dataDir = dataDir;
    this.endpoint = endpoint;
    for (String r : Arrays.asList("node", "user", "file", "comment", "taxonomy_term")) {
      resources.put(names.getOrDefault(r, r), r);
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String getBaseURL() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String[] parts = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
      Map<String, String> query = StandIns.query(ex.getRequestURI().getRawQuery());
      String resource = parts.length > 1 && parts[0].equals(endpoint) ? resources.get(parts[1]) : null;
      String id = parts.length > 2 ? parts[2] : null;
      String sub = parts.length > 3 ? parts[3] : null;
      if (null == resource || parts.length > 4) {
        send(ex, 404, Collections.singletonList("Could not find resource " + ex.getRequestURI().getPath()));
      } else if ("user".equals(resource) && "login".equals(id) && "POST".equals(ex.getRequestMethod())) {
        login(ex);
      } else if (!"GET".equals(ex.getRequestMethod())) {
        // Any write other than the login gets this 404, so the create, update and delete calls
        // that the Services REST server offers for nodes, comments and files are not available.
        send(ex, 404, Collections.singletonList("Could not find the controller."));
      } else if (!loggedIn(ex)) {
        send(ex, 401, Collections.singletonList("Access denied for user anonymous"));
      } else {
        Object reply = get(resource, id, sub, query);
        send(ex, null == reply ? 404 : 200, null == reply ? Collections.singletonList("Not found") : reply);
      }
    } catch (RuntimeException e) {
      send(ex, 500, Collections.singletonList(String.valueOf(e)));
    }
  }

  private Object get(String resource, String id, String sub, Map<String, String> query) throws IOException {
    String base = getBaseURL();
    Map<String, Map<String, Object>> nodes = nodes();
    if (null == id) {
      Map<String, Map<String, Object>> all = new TreeMap<>();
      if ("node".equals(resource)) {
        nodes.forEach((nid, n) -> all.put(nid, node(nid, n, base)));
      } else if ("taxonomy_term".equals(resource)) {
        all.putAll(terms());
      } else {
        return null;
      }
      return page(new ArrayList<>(all.values()), query);
    }
    switch (resource) {
      case "node": {
        Map<String, Object> n = nodes.get(id);
        if (null == n || null == sub) {
          return null == n ? null : node(id, n, base);
        }
        if ("comments".equals(sub)) {
          Map<String, Object> byCid = new LinkedHashMap<>();
          // The comments call reads no count or offset argument here and returns every comment of
          // the node, unlike the Services node comments call.
          for (Map<String, Object> c : list(n, "comments")) {
            byCid.put(string(c.get("cid")), comment(id, c));
          }
          return byCid;
        }
        if ("files".equals(sub)) {
          List<Object> files = new ArrayList<>();
          for (Map<String, Object> f : list(n, "files")) {
            files.add(file(f, base));
          }
          return files;
        }
        return null;
      }
      case "comment":
      case "file":
        for (Map.Entry<String, Map<String, Object>> n : nodes.entrySet()) {
          String key = resource.equals("comment") ? "comments" : "files";
          for (Map<String, Object> item : list(n.getValue(), key)) {
            if (id.equals(string(item.get(resource.equals("comment") ? "cid" : "fid")))) {
              return resource.equals("comment") ? comment(n.getKey(), item) : file(item, base);
            }
          }
        }
        return null;
      case "taxonomy_term":
        return null == sub ? terms().get(id) : null;
      default:
        return null;
    }
  }

  /** The Services index: page P of S items (S default 20), only the asked fields; [] past the end. */
  private static List<Object> page(List<Map<String, Object>> items, Map<String, String> query) {
    // Index filters such as parameters[type]=page are ignored, and only page, pagesize and fields
    // take effect, unlike the Services index.
    int size = Integer.parseInt(query.getOrDefault("pagesize", "20"));
    int from = Integer.parseInt(query.getOrDefault("page", "0")) * size;
    List<Object> page = new ArrayList<>();
    String fields = query.get("fields");
    for (Map<String, Object> item : items.subList(Math.min(from, items.size()), Math.min(from + size, items.size()))) {
      Map<String, Object> picked = new LinkedHashMap<>();
      for (String f : null == fields ? item.keySet().toArray(new String[0]) : fields.split(",")) {
        picked.put(f, item.get(f));
      }
      page.add(picked);
    }
    return page;
  }

  private Map<String, Object> node(String nid, Map<String, Object> data, String base) {
    Map<String, Object> n = new LinkedHashMap<>();
    n.put("nid", nid);
    data.forEach((k, v) -> {
      if (!k.equals("comments") && !k.equals("files")) {
        n.put(k, drupal(v));
      }
    });
    n.put("comment_count", String.valueOf(list(data, "comments").size()));
    n.put("path", base + "/node/" + nid);
    return n;
  }

  private static Map<String, Object> comment(String nid, Map<String, Object> data) {
    Map<String, Object> c = new LinkedHashMap<>();
    c.put("nid", nid);
    data.forEach((k, v) -> c.put(k, drupal(v)));
    return c;
  }

  private Map<String, Object> file(Map<String, Object> data, String base) throws IOException {
    Map<String, Object> f = new LinkedHashMap<>();
    data.forEach((k, v) -> f.put(k, drupal(v)));
    String name = string(data.get("filename"));
    byte[] body = Files.readAllBytes(new File(dataDir, "files/" + name).toPath());
    f.put("filesize", String.valueOf(body.length));
    f.put("uri", "public://" + name);
    f.put("uri_full", base + "/sites/default/files/" + name);
    // The base64 body is always included; the Services file retrieve and node files calls can
    // leave it out through their file_contents argument, which is ignored here.
    f.put("file", Base64.getEncoder().encodeToString(body));
    return f;
  }

  private void login(HttpExchange ex) throws IOException {
    Map<String, Object> body = GSON.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8),
        new TypeToken<Map<String, Object>>() { }.getType());
    String user = null == body ? null : string(body.get("username"));
    String password = null == body ? null : string(body.get("password"));
    if (null == user || null == password || !password.equals(users().get(user))) {
      send(ex, 401, Collections.singletonList("Wrong username or password."));
      return;
    }
    String sessid = UUID.randomUUID().toString().replace("-", "");
    sessions.add(sessid);
    ex.getResponseHeaders().add("Set-Cookie", SESSION_NAME + "=" + sessid + "; path=/; HttpOnly");
    Map<String, Object> reply = new LinkedHashMap<>();
    reply.put("sessid", sessid);
    reply.put("session_name", SESSION_NAME);
    // The user object holds only the name, where the Services login returns the full account.
    reply.put("user", Collections.singletonMap("name", user));
    send(ex, 200, reply);
  }

  private boolean loggedIn(HttpExchange ex) throws IOException {
    if (users().isEmpty()) {
      return true;
    }
    for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
      for (String cookie : header.split(";\\s*")) {
        if (cookie.startsWith(SESSION_NAME + "=") && sessions.contains(cookie.substring(SESSION_NAME.length() + 1))) {
          return true;
        }
      }
    }
    return false;
  }

  private Map<String, Map<String, Object>> nodes() throws IOException {
    Map<String, Map<String, Object>> nodes = new TreeMap<>();
    File[] files = new File(dataDir, "nodes").listFiles((d, n) -> n.endsWith(".json"));
    for (File f : null == files ? new File[0] : files) {
      nodes.put(f.getName().replace(".json", ""), read(f, new TypeToken<Map<String, Object>>() { }));
    }
    return nodes;
  }

  private Map<String, Map<String, Object>> terms() throws IOException {
    Map<String, Map<String, Object>> terms = new TreeMap<>();
    File f = new File(dataDir, "terms.json");
    if (f.exists()) {
      for (Map<String, Object> t : read(f, new TypeToken<List<Map<String, Object>>>() { })) {
        terms.put(string(t.get("tid")), (Map<String, Object>) drupal(t));
      }
    }
    return terms;
  }

  private Map<String, String> users() throws IOException {
    File f = new File(dataDir, "users.json");
    return f.exists() ? read(f, new TypeToken<Map<String, String>>() { }) : Collections.emptyMap();
  }

  private static <T> T read(File f, TypeToken<T> type) throws IOException {
    return GSON.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), type.getType());
  }

  private static List<Map<String, Object>> list(Map<String, Object> node, String key) {
    Object l = node.get(key);
    return null == l ? Collections.emptyList() : (List<Map<String, Object>>) l;
  }

  /** Numbers as the module sends database values: strings ("5", not 5.0). */
  private static Object drupal(Object v) {
    if (v instanceof Double) {
      return string(v);
    }
    if (v instanceof Map) {
      Map<String, Object> m = new LinkedHashMap<>();
      ((Map<String, Object>) v).forEach((k, o) -> m.put(k, drupal(o)));
      return m;
    }
    if (v instanceof List) {
      List<Object> l = new ArrayList<>();
      ((List<Object>) v).forEach(o -> l.add(drupal(o)));
      return l;
    }
    return v;
  }

  private static String string(Object v) {
    if (v instanceof Double && (Double) v % 1 == 0) {
      return String.valueOf(((Double) v).longValue());
    }
    return null == v ? null : String.valueOf(v);
  }


  private static void send(HttpExchange ex, int status, Object reply) throws IOException {
    byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json");
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: DrupalStandIn PORT DATA_FOLDER [ENDPOINT [RESOURCE=NAME ...]]");
      System.exit(2);
    }
    Map<String, String> names = new HashMap<>();
    for (int i = 3; i < args.length; i++) {
      String[] kv = args[i].split("=", 2);
      names.put(kv[0], kv[1]);
    }
    DrupalStandIn standIn = new DrupalStandIn(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : "rest", names);
    System.out.println("Drupal stand-in at " + standIn.getBaseURL() + " (endpoint " + standIn.endpoint + ")");
  }
}
