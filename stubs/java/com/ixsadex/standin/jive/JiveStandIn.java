// Stand-in for a Jive community's v3 REST API: serves only the calls JiveHelperImpl makes, computed
// from a data folder (jive.json: page size, people, places with members, content items).
package com.ixsadex.standin.jive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * With Basic auth (a person's username and password), GET: / (the base URL);
 * /api/core/v3/contents?startIndex=&count= (a page, links.next while more follow);
 * /api/core/v3/contents/{id}; /api/core/v3/places/{id}; /api/core/v3/people/email/{email};
 * /api/core/v3/members/people/{id} (the places the person is a member of).
 * Every body starts with the JSON-security line. Usage: JiveStandIn PORT DATA_FOLDER (port 0 picks
 * a free one).
 */
public class JiveStandIn {

  private static final String API = "/api/core/v3";
  private static final String SECURITY_LINE = "throw 'allowIllegalResourceCall is false.';\n";

  private final HttpServer server;
  private final int pageSize;
  private final Map<String, JsonObject> people = new LinkedHashMap<>();
  private final Map<String, JsonObject> places = new LinkedHashMap<>();
  private final Map<String, JsonObject> contents = new LinkedHashMap<>();

  public JiveStandIn(int port, File dataFolder) throws IOException {
    JsonObject data;
    try (Reader r = Files.newBufferedReader(new File(dataFolder, "jive.json").toPath())) {
      data = JsonParser.parseReader(r).getAsJsonObject();
    }
    pageSize = data.get("pageSize").getAsInt();
    for (JsonElement e : data.getAsJsonArray("people")) {
      people.put(e.getAsJsonObject().get("email").getAsString(), e.getAsJsonObject());
    }
    for (JsonElement e : data.getAsJsonArray("places")) {
      places.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
    }
    for (JsonElement e : data.getAsJsonArray("contents")) {
      contents.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
  }

  public static JiveStandIn start(int port, File dataFolder) throws IOException {
    JiveStandIn s = new JiveStandIn(port, dataFolder);
    s.server.start();
    return s;
  }

  /** The base URL: the data source's first start link. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
      ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Jive\"");
      send(ex, 401, error(401, "Unauthorized"));
      return;
    }
    // Anything but GET gets a 405 here, unlike Jive, whose v3 API also takes POST, PUT and DELETE
    // to create, change and remove content.
    if (!"GET".equals(ex.getRequestMethod())) {
      send(ex, 405, error(405, "Method not allowed"));
      return;
    }
    String path = ex.getRequestURI().getPath();
    String[] p = path.startsWith(API + "/") ? path.substring(API.length() + 1).split("/") : new String[0];
    JsonObject body = null;
    if ("/".equals(path)) {
      body = new JsonObject();
      body.addProperty("instanceURL", url());
    } else if (p.length == 1 && "contents".equals(p[0])) {
      // Only startIndex and count are read. Filter, sort, fields and every other query parameter
      // are ignored in this stub, unlike Jive, which applies them to the contents list.
      body = page(StandIns.query(ex.getRequestURI().getRawQuery()));
    } else if (p.length == 2 && "contents".equals(p[0]) && contents.containsKey(p[1])) {
      body = content(contents.get(p[1]));
    } else if (p.length == 2 && "places".equals(p[0]) && places.containsKey(p[1])) {
      body = place(places.get(p[1]));
    } else if (p.length == 3 && "people".equals(p[0]) && "email".equals(p[1]) && people.containsKey(p[2])) {
      body = person(people.get(p[2]));
    } else if (p.length == 3 && "members".equals(p[0]) && "people".equals(p[1]) && null != personById(p[2])) {
      body = memberships(personById(p[2]));
    }
    if (null == body) {
      send(ex, 404, error(404, "Not found: " + path));
    } else {
      send(ex, 200, body);
    }
  }

  private boolean authorized(String header) {
    if (null == header || !header.startsWith("Basic ")) {
      return false;
    }
    String[] userPass = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
    for (JsonObject person : people.values()) {
      if (person.has("password") && userPass.length == 2 && userPass[0].equals(person.get("username").getAsString())
          && userPass[1].equals(person.get("password").getAsString())) {
        return true;
      }
    }
    return false;
  }

  private JsonObject page(Map<String, String> q) {
    int start = Integer.parseInt(q.getOrDefault("startIndex", "0"));
    int count = Integer.parseInt(q.getOrDefault("count", String.valueOf(pageSize)));
    JsonArray list = new JsonArray();
    Object[] all = contents.values().toArray();
    for (int i = start; i < Math.min(all.length, start + count); i++) {
      list.add(content((JsonObject) all[i]));
    }
    JsonObject o = new JsonObject();
    JsonObject links = new JsonObject();
    if (start + count < all.length) {
      links.addProperty("next", url() + API + "/contents?startIndex=" + (start + count) + "&count=" + count);
    }
    if (start > 0) {
      links.addProperty("previous", url() + API + "/contents?startIndex=" + Math.max(0, start - count) + "&count=" + count);
    }
    o.add("links", links);
    o.addProperty("itemsPerPage", count);
    o.addProperty("startIndex", start);
    o.add("list", list);
    return o;
  }

  private JsonObject content(JsonObject c) {
    JsonObject o = new JsonObject();
    o.addProperty("id", c.get("id").getAsString());
    o.addProperty("type", c.get("type").getAsString());
    o.addProperty("subject", c.get("subject").getAsString());
    o.addProperty("updated", c.get("updated").getAsString());
    JsonObject text = new JsonObject();
    text.addProperty("type", "text/html");
    text.addProperty("text", c.get("text").getAsString());
    o.add("content", text);
    o.add("author", personRef(people.get(c.get("author").getAsString())));
    o.addProperty("visibility", c.get("visibility").getAsString());
    if (c.has("users")) {
      JsonArray users = new JsonArray();
      for (JsonElement u : c.getAsJsonArray("users")) {
        users.add(personRef(people.get(u.getAsString())));
      }
      o.add("users", users);
    }
    if (c.has("place")) {
      JsonObject place = places.get(c.get("place").getAsString());
      JsonObject parent = new JsonObject();
      parent.addProperty("id", place.get("id").getAsString());
      parent.addProperty("name", place.get("name").getAsString());
      parent.addProperty("uri", url() + API + "/places/" + place.get("id").getAsString());
      o.add("parentPlace", parent);
    }
    o.add("resources", resources("self", url() + API + "/contents/" + c.get("id").getAsString()));
    return o;
  }

  private JsonObject place(JsonObject p) {
    JsonObject o = new JsonObject();
    o.addProperty("id", p.get("id").getAsString());
    // Every place is reported as a group here, unlike Jive, where a place can also be a space or a
    // project.
    o.addProperty("type", "group");
    o.addProperty("name", p.get("name").getAsString());
    o.addProperty("groupType", p.get("groupType").getAsString());
    o.addProperty("memberCount", p.getAsJsonArray("members").size());
    o.add("resources", resources("self", url() + API + "/places/" + p.get("id").getAsString()));
    return o;
  }

  private JsonObject personRef(JsonObject person) {
    JsonObject o = new JsonObject();
    o.addProperty("id", person.get("id").getAsString());
    o.addProperty("displayName", person.get("displayName").getAsString());
    return o;
  }

  private JsonObject person(JsonObject person) {
    JsonObject o = personRef(person);
    o.addProperty("type", "person");
    JsonObject res = resources("self", url() + API + "/people/" + person.get("id").getAsString());
    res.add("members", link(url() + API + "/members/people/" + person.get("id").getAsString()));
    o.add("resources", res);
    return o;
  }

  private JsonObject personById(String id) {
    for (JsonObject person : people.values()) {
      if (id.equals(person.get("id").getAsString())) {
        return person;
      }
    }
    return null;
  }

  private JsonObject memberships(JsonObject person) {
    JsonArray list = new JsonArray();
    for (JsonObject place : places.values()) {
      if (place.getAsJsonArray("members").contains(person.get("email"))) {
        JsonObject m = new JsonObject();
        m.addProperty("type", "member");
        m.addProperty("state", "member");
        m.add("group", place(place));
        m.add("person", personRef(person));
        list.add(m);
      }
    }
    JsonObject o = new JsonObject();
    o.add("links", new JsonObject());
    o.add("list", list);
    return o;
  }

  private static JsonObject resources(String name, String ref) {
    JsonObject o = new JsonObject();
    o.add(name, link(ref));
    return o;
  }

  private static JsonObject link(String ref) {
    JsonObject link = new JsonObject();
    link.addProperty("ref", ref);
    JsonArray allowed = new JsonArray();
    allowed.add("GET");
    link.add("allowed", allowed);
    return link;
  }

  private static JsonObject error(int status, String message) {
    JsonObject e = new JsonObject();
    e.addProperty("status", status);
    e.addProperty("message", message);
    JsonObject o = new JsonObject();
    o.add("error", e);
    return o;
  }


  private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
    try (InputStream in = ex.getRequestBody()) {
      in.readAllBytes();
    }
    byte[] bytes = (SECURITY_LINE + body).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws Exception {
    JiveStandIn s = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Jive stand-in at " + s.url());
  }
}
