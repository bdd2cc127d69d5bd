// Stand-in for a Jira server's REST API (auth/1 session login and the api/2 calls JiraClientImpl
// makes: serverInfo, field, project, search, issue, comment, worklog, attachment and its content,
// user/permission/search for BROWSE). Everything is computed from a data folder read on each call:
// users.json (name, displayName, password, groups), fields.json (the field list), projects.json
// (with "browse": user names or "group:<name>"), issues.json (issues with their comments, worklogs,
// attachments, links, custom fields and an optional "security" list narrowing who may browse) and
// attachments/<id>/<file name> (attachment contents). Every call but login and serverInfo needs the
// session cookie, and shows only what the logged-in user may browse.
package com.ixsadex.standin.jira;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.standin.StandIns;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each HTTP request on one handler that routes by path: login and serverInfo need no
 * session, the attachment-content path streams a file, and every other path must be a GET under
 * the api/2 prefix. Sessions live only in memory, mapping a random cookie value to a user name, so
 * they are lost when the process stops. A handler throws Status to reply with that code, and any
 * other exception becomes a 500; both kinds of reply carry an errorMessages list. Every reply is
 * built from insertion-ordered maps and written out as JSON.
 */
public class JiraStandIn {

  private static final Type LIST = new TypeToken<List<Map<String, Object>>>() { }.getType();
  private static final Pattern JQL_PROJECT = Pattern.compile("^\\s*project\\s*=\\s*(?:\"([^\"]+)\"|(\\S+))\\s*$");

  private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  private final File data;
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final Map<String, String> sessions = new ConcurrentHashMap<>();

  /** Thrown by a handler to answer with an HTTP error status. */
  private static class Status extends Exception {
    final int code;

    Status(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  /** Starts serving on 127.0.0.1; port 0 picks a free one. */
  public JiraStandIn(int port, File data) throws IOException {
    this.data = data;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(executor);
    server.start();
  }

  public String getBaseURL() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: JiraStandIn PORT DATA_FOLDER");
      System.exit(2);
    }
    JiraStandIn s = new JiraStandIn(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Jira stand-in at " + s.getBaseURL() + " serving " + args[1]);
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      Map<String, String> q = StandIns.query(ex.getRequestURI().getRawQuery());
      if (path.equals("/rest/auth/1/session") && "POST".equals(ex.getRequestMethod())) {
        login(ex);
        return;
      }
      if (path.equals("/rest/api/2/serverInfo")) {
        // The version and title are fixed strings here, whereas Jira reports its own version
        // number and build details.
        send(ex, 200, map("baseUrl", getBaseURL(), "version", "stand-in", "serverTitle", "Jira stand-in"));
        return;
      }
      String user = sessionUser(ex);
      if (null == user) {
        throw new Status(401, "Not logged in");
      }
      String[] p = path.split("/");
      if (path.startsWith("/secure/attachment/") && p.length == 5) {
        attachmentContent(ex, user, p[3], URLDecoder.decode(p[4], "UTF-8"));
        return;
      }
      if (!path.startsWith("/rest/api/2/") || !"GET".equals(ex.getRequestMethod())) {
        throw new Status(404, "No such resource: " + path);
      }
      String rest = path.substring("/rest/api/2/".length());
      String[] r = rest.split("/");
      Object reply;
      if (rest.equals("field")) {
        reply = read("fields.json");
      } else if (rest.equals("project")) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> project : read("projects.json")) {
          if (canBrowse(user, project, null)) {
            list.add(projectRef(project));
          }
        }
        reply = list;
      } else if (r[0].equals("project") && r.length == 2) {
        reply = project(user, r[1]);
      } else if (rest.equals("search")) {
        reply = search(user, q);
      } else if (r[0].equals("issue") && r.length == 2) {
        reply = issue(user, r[1]);
      } else if (r[0].equals("issue") && r.length == 4 && (r[2].equals("comment") || r[2].equals("worklog"))) {
        reply = issuePart(user, r[1], r[2], r[3]);
      } else if (r[0].equals("attachment") && r.length == 2) {
        reply = attachment(user, r[1]);
      } else if (rest.equals("user/permission/search")) {
        reply = permissionSearch(q);
      } else {
        throw new Status(404, "No such resource: " + path);
      }
      send(ex, 200, reply);
    } catch (Status s) {
      send(ex, s.code, map("errorMessages", Collections.singletonList(s.getMessage())));
    } catch (Exception e) {
      send(ex, 500, map("errorMessages", Collections.singletonList(String.valueOf(e))));
    }
  }

  private void login(HttpExchange ex) throws Exception {
    Map<String, Object> body;
    try (InputStreamReader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
      body = gson.fromJson(in, new TypeToken<Map<String, Object>>() { }.getType());
    }
    Map<String, Object> u = null == body ? null : find(read("users.json"), "name", body.get("username"));
    if (null == u || !String.valueOf(u.get("password")).equals(body.get("password"))) {
      throw new Status(401, "Login failed");
    }
    String id = UUID.randomUUID().toString();
    sessions.put(id, (String) u.get("name"));
    ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
    send(ex, 200, map("session", map("name", "JSESSIONID", "value", id)));
  }

  private String sessionUser(HttpExchange ex) {
    for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
      for (String c : header.split(";")) {
        String[] kv = c.trim().split("=", 2);
        if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.containsKey(kv[1])) {
          return sessions.get(kv[1]);
        }
      }
    }
    return null;
  }

  // ---- permissions

  /** BROWSE: the project's browse list names the user or one of its groups, and so does the issue's security list if any. */
  private boolean canBrowse(String user, Map<String, Object> project, Map<String, Object> issue) throws IOException {
    Map<String, Object> u = find(read("users.json"), "name", user);
    if (null == u || !grants((List<?>) project.get("browse"), u)) {
      return false;
    }
    return null == issue || null == issue.get("security") || grants((List<?>) issue.get("security"), u);
  }

  private static boolean grants(List<?> grantees, Map<String, Object> u) {
    if (null == grantees) {
      return false;
    }
    if (grantees.contains(u.get("name"))) {
      return true;
    }
    for (Object g : (List<?>) u.getOrDefault("groups", Collections.emptyList())) {
      if (grantees.contains("group:" + g)) {
        return true;
      }
    }
    return false;
  }

  private Object permissionSearch(Map<String, String> q) throws Exception {
    // Only BROWSE is accepted and any other key gets 400, while Jira's permission search also
    // takes its other permission keys.
    if (!"BROWSE".equals(q.get("permissions"))) {
      throw new Status(400, "Only the BROWSE permission is known");
    }
    Map<String, Object> project;
    Map<String, Object> issue = null;
    if (null != q.get("issueKey")) {
      issue = find(read("issues.json"), "key", q.get("issueKey"));
      if (null == issue) {
        throw new Status(404, "No issue " + q.get("issueKey"));
      }
      project = find(read("projects.json"), "key", projectKey(issue));
    } else if (null != q.get("projectKey")) {
      project = find(read("projects.json"), "key", q.get("projectKey"));
      if (null == project) {
        throw new Status(404, "No project " + q.get("projectKey"));
      }
    } else {
      throw new Status(400, "projectKey or issueKey is required");
    }
    String name = q.getOrDefault("username", "").toLowerCase();
    List<Object> users = new ArrayList<>();
    List<Map<String, Object>> all = read("users.json");
    all.sort(Comparator.comparing(u -> (String) u.get("name")));
    for (Map<String, Object> u : all) {
      if (((String) u.get("name")).toLowerCase().contains(name) && canBrowse((String) u.get("name"), project, issue)) {
        users.add(userRef(u));
      }
    }
    return page(users, q);
  }

  // ---- projects and issues

  private Object project(String user, String key) throws Exception {
    Map<String, Object> p = find(read("projects.json"), "key", key);
    if (null == p || !canBrowse(user, p, null)) {
      throw new Status(404, "No project could be found with key '" + key + "'.");
    }
    Map<String, Object> reply = projectRef(p);
    reply.put("description", p.get("description"));
    reply.put("lead", userRef(find(read("users.json"), "name", p.get("lead"))));
    reply.put("components", named((List<?>) p.get("components")));
    reply.put("issueTypes", named((List<?>) p.get("issueTypes")));
    reply.put("versions", named((List<?>) p.get("versions")));
    if (null != p.get("category")) {
      reply.put("projectCategory", map("name", p.get("category")));
    }
    Map<String, Object> roles = new LinkedHashMap<>();
    int i = 10001;
    for (Object role : (List<?>) p.getOrDefault("roles", Collections.emptyList())) {
      roles.put(String.valueOf(role), api("project/" + p.get("id") + "/role/" + i++));
    }
    reply.put("roles", roles);
    return reply;
  }

  private Object search(String user, Map<String, String> q) throws Exception {
    // Only a JQL of the form project = name or key passes, with optional quotes around the value;
    // anything else gets 400, while Jira parses full JQL.
    Matcher m = JQL_PROJECT.matcher(q.getOrDefault("jql", ""));
    if (!m.matches()) {
      throw new Status(400, "Only jql=project=\"<name or key>\" is supported");
    }
    String wanted = null != m.group(1) ? m.group(1) : m.group(2);
    Map<String, Object> project = null;
    for (Map<String, Object> p : read("projects.json")) {
      if (wanted.equals(p.get("name")) || wanted.equals(p.get("key"))) {
        project = p;
      }
    }
    if (null == project || !canBrowse(user, project, null)) {
      throw new Status(400, "The value '" + wanted + "' does not exist for the field 'project'.");
    }
    List<Map<String, Object>> issues = new ArrayList<>();
    for (Map<String, Object> i : read("issues.json")) {
      if (project.get("key").equals(projectKey(i)) && canBrowse(user, project, i)) {
        issues.add(i);
      }
    }
    issues.sort(Comparator.comparingInt(i -> Integer.parseInt(((String) i.get("key")).replaceAll(".*-", ""))));
    List<Object> refs = new ArrayList<>();
    for (Map<String, Object> i : issues) {
      // Each hit carries only id, key and self, whereas Jira's search also returns the issues'
      // fields by default.
      refs.add(map("id", i.get("id"), "key", i.get("key"), "self", api("issue/" + i.get("id"))));
    }
    List<?> page = page(refs, q);
    return map("startAt", start(q), "maxResults", max(q), "total", refs.size(), "issues", page);
  }

  /** The issue an authorized user may browse, or 404. */
  private Map<String, Object> browsableIssue(String user, String key) throws Exception {
    Map<String, Object> i = find(read("issues.json"), "key", key);
    Map<String, Object> p = null == i ? null : find(read("projects.json"), "key", projectKey(i));
    if (null == p || !canBrowse(user, p, i)) {
      throw new Status(404, "Issue Does Not Exist");
    }
    return i;
  }

  private Object issue(String user, String key) throws Exception {
    Map<String, Object> i = browsableIssue(user, key);
    Map<String, Object> p = find(read("projects.json"), "key", projectKey(i));
    Map<String, Object> f = new LinkedHashMap<>();
    f.put("summary", i.get("summary"));
    f.put("description", i.get("description"));
    f.put("created", i.get("created"));
    f.put("updated", i.get("updated"));
    f.put("project", projectRef(p));
    f.put("issuetype", map("name", i.get("type")));
    f.put("priority", map("name", i.get("priority")));
    f.put("status", map("name", i.get("status")));
    // The creator always repeats the reporter here, while Jira keeps the creator as a field of its
    // own.
    f.put("creator", user(i.get("reporter")));
    f.put("reporter", user(i.get("reporter")));
    f.put("assignee", user(i.get("assignee")));
    f.put("labels", i.getOrDefault("labels", Collections.emptyList()));
    f.put("components", named((List<?>) i.get("components")));
    f.put("fixVersions", named((List<?>) i.get("fixVersions")));
    for (Map.Entry<String, Object> e : i.entrySet()) {
      if (e.getKey().startsWith("customfield_")) {
        f.put(e.getKey(), e.getValue());
      }
    }
    List<Object> comments = new ArrayList<>();
    for (Map<String, Object> c : list(i, "comments")) {
      comments.add(part(i, "comment", c));
    }
    f.put("comment", map("startAt", 0, "maxResults", comments.size(), "total", comments.size(), "comments", comments));
    List<Object> worklogs = new ArrayList<>();
    long spent = 0;
    for (Map<String, Object> w : list(i, "worklogs")) {
      worklogs.add(part(i, "worklog", w));
      spent += ((Number) w.get("timeSpentSeconds")).longValue();
    }
    f.put("worklog", map("startAt", 0, "maxResults", worklogs.size(), "total", worklogs.size(), "worklogs", worklogs));
    // Progress and total are both the logged time, so no remaining estimate ever shows; in Jira
    // the total also counts the remaining estimate.
    f.put("aggregateprogress", map("progress", spent, "total", spent));
    List<Object> attachments = new ArrayList<>();
    for (Map<String, Object> a : list(i, "attachments")) {
      attachments.add(attachmentOf(i, a));
    }
    f.put("attachment", attachments);
    f.put("issuelinks", links(i));
    return map("id", i.get("id"), "self", api("issue/" + i.get("id")), "key", i.get("key"), "fields", f);
  }

  /** The issue's own links as outward ones, and other issues' links to it as inward ones. */
  private List<Object> links(Map<String, Object> issue) throws IOException {
    List<Object> links = new ArrayList<>();
    for (Map<String, Object> other : read("issues.json")) {
      for (Map<String, Object> l : list(other, "links")) {
        if (other.get("key").equals(issue.get("key"))) {
          links.add(map("type", l.get("type"), "outwardIssue", map("key", l.get("issue"))));
        } else if (issue.get("key").equals(l.get("issue"))) {
          links.add(map("type", l.get("type"), "inwardIssue", map("key", other.get("key"))));
        }
      }
    }
    return links;
  }

  private Object issuePart(String user, String key, String kind, String id) throws Exception {
    Map<String, Object> i = browsableIssue(user, key);
    Map<String, Object> found = find(list(i, kind + "s"), "id", id);
    if (null == found) {
      throw new Status(404, "No " + kind + " " + id);
    }
    return part(i, kind, found);
  }

  /** A comment or worklog as the API shows it: users expanded, self under the issue id. */
  private Map<String, Object> part(Map<String, Object> issue, String kind, Map<String, Object> d) throws IOException {
    Map<String, Object> reply = new LinkedHashMap<>(d);
    reply.put("self", api("issue/" + issue.get("id") + "/" + kind + "/" + d.get("id")));
    reply.put("author", user(d.get("author")));
    // The update author always repeats the author here, whereas Jira records who last edited the
    // comment or worklog.
    reply.put("updateAuthor", user(d.get("author")));
    if (kind.equals("worklog")) {
      reply.put("issueId", issue.get("id"));
      // The time spent is always given in whole minutes, so 5400 seconds gives 90m, while Jira
      // writes it as 1h 30m.
      reply.put("timeSpent", (((Number) d.get("timeSpentSeconds")).longValue() / 60) + "m");
    }
    return reply;
  }

  private Object attachment(String user, String id) throws Exception {
    for (Map<String, Object> i : read("issues.json")) {
      Map<String, Object> a = find(list(i, "attachments"), "id", id);
      if (null != a) {
        browsableIssue(user, (String) i.get("key"));
        return attachmentOf(i, a);
      }
    }
    throw new Status(404, "No attachment " + id);
  }

  private Map<String, Object> attachmentOf(Map<String, Object> issue, Map<String, Object> a) throws IOException {
    String name = (String) a.get("filename");
    File file = new File(data, "attachments/" + a.get("id") + "/" + name);
    String mime = URLConnection.guessContentTypeFromName(name);
    return map("self", api("attachment/" + a.get("id")), "id", a.get("id"), "filename", name,
        "author", user(a.get("author")), "created", a.get("created"), "size", file.length(),
        "mimeType", null == mime ? "application/octet-stream" : mime,
        "content", getBaseURL() + "/secure/attachment/" + a.get("id") + "/" + name);
  }

  private void attachmentContent(HttpExchange ex, String user, String id, String name) throws Exception {
    Map<String, Object> a = (Map<String, Object>) attachment(user, id);
    File file = new File(data, "attachments/" + id + "/" + name);
    if (!name.equals(a.get("filename")) || !file.isFile()) {
      throw new Status(404, "No content for attachment " + id);
    }
    byte[] body = Files.readAllBytes(file.toPath());
    ex.getResponseHeaders().add("Content-Type", (String) a.get("mimeType"));
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  // ---- helpers

  private List<Map<String, Object>> read(String name) throws IOException {
    try (InputStreamReader in = new InputStreamReader(Files.newInputStream(new File(data, name).toPath()), StandardCharsets.UTF_8)) {
      return gson.fromJson(in, LIST);
    }
  }

  private static Map<String, Object> find(List<Map<String, Object>> list, String field, Object value) {
    for (Map<String, Object> m : list) {
      if (null != value && value.equals(m.get(field))) {
        return m;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> list(Map<String, Object> m, String field) {
    return (List<Map<String, Object>>) m.getOrDefault(field, Collections.emptyList());
  }

  private static String projectKey(Map<String, Object> issue) {
    return ((String) issue.get("key")).replaceAll("-[0-9]+$", "");
  }

  private Map<String, Object> projectRef(Map<String, Object> p) {
    return map("self", api("project/" + p.get("id")), "id", p.get("id"), "key", p.get("key"), "name", p.get("name"));
  }

  private Map<String, Object> user(Object name) throws IOException {
    Map<String, Object> u = find(read("users.json"), "name", name);
    return null == u ? null : userRef(u);
  }

  private Map<String, Object> userRef(Map<String, Object> u) {
    // Every user is shown as active, whereas Jira reports whether the account is actually enabled.
    return null == u ? null : map("self", api("user?username=" + u.get("name")), "name", u.get("name"),
        "displayName", u.get("displayName"), "active", true);
  }

  private static List<Object> named(List<?> names) {
    List<Object> list = new ArrayList<>();
    for (Object n : null == names ? Collections.emptyList() : names) {
      list.add(map("name", n));
    }
    return list;
  }

  private static int start(Map<String, String> q) {
    return Integer.parseInt(q.getOrDefault("startAt", "0"));
  }

  private static int max(Map<String, String> q) {
    return Integer.parseInt(q.getOrDefault("maxResults", "50"));
  }

  private static List<?> page(List<?> all, Map<String, String> q) {
    int from = Math.min(start(q), all.size());
    return all.subList(from, Math.min(all.size(), from + max(q)));
  }

  private String api(String path) {
    return getBaseURL() + "/rest/api/2/" + path;
  }

  private static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) {
      m.put((String) kv[i], kv[i + 1]);
    }
    return m;
  }


  private void send(HttpExchange ex, int code, Object reply) throws IOException {
    byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
