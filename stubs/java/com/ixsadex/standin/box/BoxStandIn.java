// Stand-in for the Box.com content API and its OAuth2 token endpoint: serves only the calls the
// Box SDK makes for BoxFS, computed from a data folder (account.properties and a files/ tree).
package com.ixsadex.standin.box;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsadex.standin.StandIns;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /oauth2/token (refresh_token grant, rotating tokens), and with a Bearer token:
 * GET /2.0/folders/{id}/items?fields=&limit=&offset=, GET /2.0/folders/{id}?fields=,
 * GET /2.0/files/{id}?fields=, GET /2.0/files/{id}/content, PUT /2.0/files/{id} {shared_link}.
 * Ids: the root folder is "0", the other items are numbered in sorted walk order of files/.
 * Usage: BoxStandIn PORT DATA_FOLDER (port 0 picks a free one).
 */
public class BoxStandIn {

  private static final Gson GSON = new GsonBuilder().serializeNulls().create();
  private static final long TOKEN_SECONDS = 3600;

  private final HttpServer server;
  private final Properties account = new Properties();
  private final Map<String, File> items = new LinkedHashMap<>();
  private final Map<File, String> ids = new HashMap<>();
  private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
  private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
  private final Map<String, JsonObject> sharedLinks = new ConcurrentHashMap<>();

  public BoxStandIn(int port, File dataFolder) throws IOException {
    try (Reader r = Files.newBufferedReader(new File(dataFolder, "account.properties").toPath())) {
      account.load(r);
    }
    refreshTokens.add(account.getProperty("refreshToken"));
    File root = new File(dataFolder, "files");
    items.put("0", root);
    ids.put(root, "0");
    number(root, new int[] {1000});
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/oauth2/token", this::token);
    server.createContext("/2.0/", this::api);
  }

  private void number(File folder, int[] next) {
    File[] children = folder.listFiles();
    Arrays.sort(children);
    for (File f : children) {
      String id = String.valueOf(++next[0]);
      items.put(id, f);
      ids.put(f, id);
      if (f.isDirectory()) {
        number(f, next);
      }
    }
  }

  public static BoxStandIn start(int port, File dataFolder) throws IOException {
    BoxStandIn s = new BoxStandIn(port, dataFolder);
    s.server.start();
    return s;
  }

  /** The address to give BoxFS (system property box.api.url). */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void token(HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) {
      send(ex, 405, error("method_not_allowed", "POST only"));
      return;
    }
    Map<String, String> form = StandIns.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    if (!"refresh_token".equals(form.get("grant_type"))) {
      send(ex, 400, error("unsupported_grant_type", "Only refresh_token is supported"));
    } else if (!account.getProperty("clientId").equals(form.get("client_id"))
        || !account.getProperty("clientSecret").equals(form.get("client_secret"))) {
      send(ex, 400, error("invalid_client", "The client credentials are invalid"));
    } else if (!refreshTokens.remove(String.valueOf(form.get("refresh_token")))) {
      send(ex, 400, error("invalid_grant", "Invalid refresh token"));
    } else {
      String access = UUID.randomUUID().toString().replace("-", "");
      String refresh = UUID.randomUUID().toString().replace("-", "");
      accessTokens.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
      refreshTokens.add(refresh);
      JsonObject o = new JsonObject();
      o.addProperty("access_token", access);
      o.addProperty("expires_in", TOKEN_SECONDS);
      // restricted_to is sent as the string "[]", while Box's token endpoint sends a JSON array in
      // this field.
      o.addProperty("restricted_to", "[]");
      o.addProperty("refresh_token", refresh);
      o.addProperty("token_type", "bearer");
      send(ex, 200, o);
    }
  }

  private void api(HttpExchange ex) throws IOException {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    Long expiry = null == auth || !auth.startsWith("Bearer ") ? null : accessTokens.get(auth.substring(7));
    if (null == expiry || expiry < System.currentTimeMillis()) {
      ex.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"Service\", error=\"invalid_token\"");
      send(ex, 401, null);
      return;
    }
    String[] path = ex.getRequestURI().getPath().substring("/2.0/".length()).split("/");
    Map<String, String> q = StandIns.query(ex.getRequestURI().getRawQuery());
    File f = path.length > 1 ? items.get(path[1]) : null;
    boolean folders = "folders".equals(path[0]);
    if (null == f || !(folders || "files".equals(path[0])) || f.isDirectory() != folders) {
      send(ex, 404, error("not_found", "Not Found"));
    } else if (folders && path.length == 3 && "items".equals(path[2]) && "GET".equals(ex.getRequestMethod())) {
      send(ex, 200, page(f, q));
    } else if (path.length == 2 && "GET".equals(ex.getRequestMethod())) {
      send(ex, 200, fields(item(f), q.get("fields")));
    } else if (!folders && path.length == 3 && "content".equals(path[2]) && "GET".equals(ex.getRequestMethod())) {
      // The bytes come straight back with 200, whereas Box's content endpoint answers with a 302
      // redirect to a download location that the client must follow.
      byte[] bytes = Files.readAllBytes(f.toPath());
      ex.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(bytes);
      }
    } else if (!folders && path.length == 2 && "PUT".equals(ex.getRequestMethod())) {
      // Only shared_link is read from the body, so other fields such as a new name or description
      // are ignored, though Box would apply them; a PUT on a folder falls through to 405, while
      // Box allows folder updates.
      JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
      String problem = body.has("shared_link") ? share(path[1], body.get("shared_link")) : null;
      if (null != problem) {
        send(ex, 400, error("bad_request", problem));
      } else {
        send(ex, 200, fields(item(f), q.get("fields")));
      }
    } else {
      send(ex, 405, error("method_not_allowed", "Method Not Allowed"));
    }
  }

  /** Sets or removes (null) the file's shared link; returns a problem or null. */
  private String share(String id, JsonElement request) {
    if (request.isJsonNull()) {
      sharedLinks.remove(id);
      return null;
    }
    JsonObject req = request.getAsJsonObject();
    String access = req.has("access") && !req.get("access").isJsonNull() ? req.get("access").getAsString() : "open";
    if (!Arrays.asList("open", "company", "collaborators").contains(access)) {
      return "Invalid shared link access: " + access;
    }
    JsonObject perms = req.has("permissions") ? req.getAsJsonObject("permissions") : new JsonObject();
    boolean canDownload = !perms.has("can_download") || perms.get("can_download").getAsBoolean();
    boolean canPreview = !perms.has("can_preview") || perms.get("can_preview").getAsBoolean();
    if ("collaborators".equals(access) && perms.has("can_download")) {
      return "Download permission cannot be set on collaborator-only shared links";
    }
    JsonObject link = sharedLinks.get(id);
    String name = null == link ? UUID.randomUUID().toString().replace("-", "") : link.get("url").getAsString().replaceAll(".*/", "");
    link = new JsonObject();
    link.addProperty("url", url() + "/s/" + name);
    link.addProperty("download_url", url() + "/shared/static/" + name);
    link.add("vanity_url", JsonNull.INSTANCE);
    // effective_access always equals the requested access here; Box can report a narrower one when
    // enterprise settings restrict shared links.
    link.addProperty("effective_access", access);
    // No password is ever set, and a password or vanity_name in the request is ignored, unlike
    // Box.
    link.addProperty("is_password_enabled", false);
    link.add("unshared_at", req.has("unshared_at") ? req.get("unshared_at") : JsonNull.INSTANCE);
    // Both counts stay 0 here, whereas Box reports the real number of downloads and previews.
    link.addProperty("download_count", 0);
    link.addProperty("preview_count", 0);
    link.addProperty("access", access);
    JsonObject p = new JsonObject();
    p.addProperty("can_download", canDownload);
    p.addProperty("can_preview", canPreview);
    link.add("permissions", p);
    sharedLinks.put(id, link);
    return null;
  }

  private JsonObject page(File folder, Map<String, String> q) {
    File[] children = folder.listFiles();
    Arrays.sort(children);
    int limit = Math.min(1000, q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 100);
    int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
    JsonArray entries = new JsonArray();
    for (int i = offset; i < Math.min(children.length, offset + limit); i++) {
      entries.add(fields(item(children[i]), q.getOrDefault("fields", "name")));
    }
    JsonObject o = new JsonObject();
    o.addProperty("total_count", children.length);
    o.add("entries", entries);
    o.addProperty("offset", offset);
    o.addProperty("limit", limit);
    return o;
  }

  private JsonObject mini(File f) {
    JsonObject o = new JsonObject();
    o.addProperty("type", f.isDirectory() ? "folder" : "file");
    o.addProperty("id", ids.get(f));
    o.addProperty("name", "0".equals(ids.get(f)) ? "All Files" : f.getName());
    return o;
  }

  private JsonObject item(File f) {
    JsonObject o = mini(f);
    boolean root = "0".equals(ids.get(f));
    // A folder reports size 0 here, while Box gives a folder the total size of the files it holds.
    o.addProperty("size", f.isDirectory() ? 0 : f.length());
    o.addProperty("modified_at", root ? null : date(f.lastModified()));
    JsonArray path = new JsonArray();
    for (File p = root ? null : f.getParentFile(); null != p && ids.containsKey(p); p = p.getParentFile()) {
      path.add(mini(p));
    }
    JsonArray ordered = new JsonArray();
    for (int i = path.size() - 1; i >= 0; i--) {
      ordered.add(path.get(i));
    }
    JsonObject pathCollection = new JsonObject();
    pathCollection.addProperty("total_count", ordered.size());
    pathCollection.add("entries", ordered);
    o.add("path_collection", pathCollection);
    o.add("parent", root ? JsonNull.INSTANCE : mini(f.getParentFile()));
    JsonObject owner = new JsonObject();
    owner.addProperty("type", "user");
    owner.addProperty("id", account.getProperty("ownerId"));
    owner.addProperty("name", account.getProperty("ownerName"));
    owner.addProperty("login", account.getProperty("ownerLogin"));
    o.add("owned_by", owner);
    o.add("shared_link", sharedLinks.containsKey(ids.get(f)) ? sharedLinks.get(ids.get(f)) : JsonNull.INSTANCE);
    return o;
  }

  /** The object cut to type, id and the requested fields (all of them when none are asked for). */
  private static JsonObject fields(JsonObject full, String fields) {
    if (null == fields || fields.isEmpty()) {
      return full;
    }
    JsonObject o = new JsonObject();
    o.add("type", full.get("type"));
    o.add("id", full.get("id"));
    for (String f : fields.split(",")) {
      if (full.has(f)) {
        o.add(f, full.get(f));
      }
    }
    return o;
  }

  private static String date(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  private static JsonObject error(String code, String message) {
    JsonObject o = new JsonObject();
    o.addProperty("error", code);
    o.addProperty("error_description", message);
    return o;
  }


  private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
    try (InputStream in = ex.getRequestBody()) {
      in.readAllBytes();
    }
    byte[] bytes = null == body ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json");
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws Exception {
    BoxStandIn s = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Box stand-in at " + s.url() + " (run BoxFS with -Dbox.api.url=" + s.url() + ")");
  }
}
