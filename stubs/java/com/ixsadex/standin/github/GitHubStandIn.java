// Stand-in for a GitHub Enterprise server: its v3 REST API under /api/v3 and raw file downloads,
// only the calls the GitHub crawler makes, all computed from a data folder (github.json with
// users, organizations and repositories; files/<owner>/<repo>/ with each repository's files).
package com.ixsadex.standin.github;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;

/**
 * Usage: GitHubStandIn PORT DATA_FOLDER (port 0: any free port). The web root W is
 * http://127.0.0.1:PORT, the API root W/api/v3. The HTTP server of httpcore keeps header names as
 * written (ETag, Last-Modified, Link), which the client reads case-sensitively.
 */
public class GitHubStandIn {

  private static final Gson GSON = new GsonBuilder().serializeNulls().create();
  private static final DateTimeFormatter HTTP_DATE =
      DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
  private static final Pattern RAW = Pattern.compile("/([^/]+)/([^/]+)/raw/([^/]+)/(.+)");

  private final File dataDir;
  private final Map<String, Object> data;
  private final HttpServer server;
  private String web;

  public GitHubStandIn(int port, File dataDir) throws Exception {
    this.dataDir = dataDir;
    this.data = GSON.fromJson(new String(Files.readAllBytes(new File(dataDir, "github.json").toPath()), StandardCharsets.UTF_8),
        new TypeToken<Map<String, Object>>() { }.getType());
    this.server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getByName("127.0.0.1")).setListenerPort(port)
        .registerHandler("*", (req, resp, ctx) -> handle(req, resp)).create();
  }

  public GitHubStandIn start() throws Exception {
    server.start();
    web = "http://127.0.0.1:" + server.getLocalPort();
    return this;
  }

  /** The web root, to be the data source's github_base_url. */
  public String getBaseUrl() {
    return web;
  }

  public void stop() {
    server.shutdown(0, TimeUnit.SECONDS);
  }

  public static void main(String[] args) throws Exception {
    GitHubStandIn s = new GitHubStandIn(Integer.parseInt(args[0]), new File(args[1])).start();
    System.out.println("GitHub stand-in at " + s.getBaseUrl() + " (API " + s.getBaseUrl() + "/api/v3)");
  }

  /** A reply: status, body (JSON or raw), extra headers. */
  private static class Reply {
    int status = 200;
    byte[] body;
    String contentType = "application/json; charset=utf-8";
    Map<String, String> headers = new LinkedHashMap<>();

    static Reply json(int status, Object o) {
      Reply r = new Reply();
      r.status = status;
      r.body = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
      return r;
    }

    static Reply error(int status, String message) {
      return json(status, Collections.singletonMap("message", message));
    }
  }

  private void handle(HttpRequest req, HttpResponse resp) {
    Reply r;
    String etag = null;
    try {
      r = route(req);
      etag = "\"" + sha1(r.body) + "\"";
    } catch (Exception e) {
      r = Reply.error(500, String.valueOf(e));
    }
    if (r.status == 200) {
      r.headers.put("ETag", etag);
      // Only If-None-Match can give a 304. If-Modified-Since is ignored even though raw and
      // contents replies carry Last-Modified, whereas GitHub honours it.
      if (req.getFirstHeader("If-None-Match") != null && etag.equals(req.getFirstHeader("If-None-Match").getValue())) {
        r.status = 304;
        r.body = null;
      }
    }
    resp.setStatusCode(r.status);
    r.headers.forEach(resp::setHeader);
    if (r.body != null) {
      resp.setEntity(new ByteArrayEntity(r.body, ContentType.parse(r.contentType)));
    }
  }

  private Reply route(HttpRequest req) throws Exception {
    String uri = req.getRequestLine().getUri();
    String path = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
    Map<String, String> q = query(uri);
    String login = authenticate(req);
    // Every request needs credentials here; GitHub also serves public repositories and users to
    // anonymous callers.
    if (login == null) {
      return Reply.error(401, "Bad credentials");
    }
    Matcher raw = RAW.matcher(path);
    if (!path.startsWith("/api/v3/")) {
      if (raw.matches() && repos().containsKey(raw.group(1) + "/" + raw.group(2)) && visible(login, raw.group(1) + "/" + raw.group(2))) {
        File f = new File(dataDir, "files/" + raw.group(1) + "/" + raw.group(2) + "/" + URLDecoder.decode(raw.group(4), "UTF-8"));
        if (f.isFile()) {
          Reply r = new Reply();
          r.body = Files.readAllBytes(f.toPath());
          r.contentType = "text/plain; charset=utf-8";
          r.headers.put("Last-Modified", httpDate(str(repos().get(raw.group(1) + "/" + raw.group(2)), "updated_at")));
          return r;
        }
      }
      return Reply.error(404, "Not Found");
    }
    String[] p = path.substring("/api/v3/".length()).split("/");
    if (p[0].equals("user") && p.length == 1) {
      return Reply.json(200, user(login));
    }
    if (p[0].equals("user") && p.length == 2 && p[1].equals("repos")) {
      List<Object> l = new ArrayList<>();
      for (String full : repos().keySet()) {
        // Repositories come in github.json order, and the type, visibility, affiliation and sort
        // parameters are ignored; GitHub sorts this list by full_name by default.
        if (visible(login, full) && (full.startsWith(login + "/") || member(login, full) || collaborator(login, full))) {
          l.add(repo(full));
        }
      }
      return page(l, path, q);
    }
    if (p[0].equals("user") && p.length == 2 && p[1].equals("orgs")) {
      List<Object> l = new ArrayList<>();
      for (String org : orgs().keySet()) {
        if (list(orgs().get(org), "members").contains(login)) {
          l.add(org(org));
        }
      }
      return page(l, path, q);
    }
    if (p[0].equals("users") && p.length == 2) {
      // Only users answer here. GitHub also answers /users/{login} for an organization, with type
      // Organization, where this gives 404.
      return users().containsKey(p[1]) ? Reply.json(200, user(p[1])) : Reply.error(404, "Not Found");
    }
    if (p[0].equals("orgs") && p.length >= 2 && orgs().containsKey(p[1])) {
      if (p.length == 2) {
        return Reply.json(200, org(p[1]));
      }
      if (p.length == 3 && p[2].equals("repos")) {
        List<Object> l = new ArrayList<>();
        for (String full : repos().keySet()) {
          if (full.startsWith(p[1] + "/") && visible(login, full)) {
            l.add(repo(full));
          }
        }
        return page(l, path, q);
      }
    }
    if (p[0].equals("repos") && p.length >= 3 && repos().containsKey(p[1] + "/" + p[2]) && visible(login, p[1] + "/" + p[2])) {
      return repoRoute(login, p[1] + "/" + p[2], p, path, q);
    }
    return Reply.error(404, "Not Found");
  }

  private Reply repoRoute(String login, String full, String[] p, String path, Map<String, String> q) throws Exception {
    Map<String, Object> repo = repos().get(full);
    String what = p.length > 3 ? p[3] : "";
    String w = web + "/" + full;
    List<Object> l = new ArrayList<>();
    switch (what) {
      case "":
        return Reply.json(200, repo(full));
      case "branches":
        Map<String, Object> branches = (Map<String, Object>) repo.get("branches");
        if (p.length == 5) {
          if (!branches.containsKey(p[4])) {
            return Reply.error(404, "Branch not found");
          }
          Map<String, Object> b = new LinkedHashMap<>();
          b.put("name", p[4]);
          b.put("commit", commit(full, commitData(repo, (String) branches.get(p[4])), false));
          return Reply.json(200, b);
        }
        branches.forEach((name, sha) -> {
          Map<String, Object> b = new LinkedHashMap<>();
          b.put("name", name);
          b.put("commit", Collections.singletonMap("sha", sha));
          l.add(b);
        });
        return page(l, path, q);
      case "commits":
        if (p.length >= 5) {
          Map<String, Object> c = commitData(repo, p[4]);
          if (c == null) {
            return Reply.error(404, "No commit found for SHA: " + p[4]);
          }
          if (p.length == 6 && p[5].equals("comments")) {
            for (Map<String, Object> cm : maps(c, "comments")) {
              l.add(comment(cm, w + "/commit/" + p[4] + "#commitcomment-" + num(cm, "id")));
            }
            return page(l, path, q);
          }
          return Reply.json(200, commit(full, c, true));
        }
        // Besides sha, the list filters path, since, until and author are ignored, unlike GitHub.
        String head = q.getOrDefault("sha", (String) repo.get("default_branch"));
        head = (String) ((Map<String, Object>) repo.get("branches")).getOrDefault(head, head);
        for (Map<String, Object> c : history(repo, head)) {
          l.add(commit(full, c, false));
        }
        return page(l, path, q);
      case "contents":
        // The ref parameter is ignored, so contents always come from the repository's files on
        // disk and are reported under the default branch, while GitHub reads the requested branch,
        // tag or commit.
        return contents(full, p.length > 4 ? String.join("/", java.util.Arrays.copyOfRange(p, 4, p.length)) : "");
      case "tags":
        for (Map<String, Object> t : maps(repo, "tags")) {
          Map<String, Object> m = new LinkedHashMap<>();
          m.put("name", t.get("name"));
          m.put("commit", Collections.singletonMap("sha", t.get("sha")));
          // No zipball route exists here, so this URL answers 404, while GitHub serves the archive
          // there.
          m.put("zipball_url", web + "/api/v3/repos/" + full + "/zipball/" + t.get("name"));
          l.add(m);
        }
        return page(l, path, q);
      case "milestones":
        for (Map<String, Object> m : maps(repo, "milestones")) {
          Map<String, Object> o = new LinkedHashMap<>(m);
          o.put("html_url", w + "/milestone/" + num(m, "number"));
          l.add(o);
        }
        return page(l, path, q);
      case "releases":
        for (Map<String, Object> m : maps(repo, "releases")) {
          Map<String, Object> o = new LinkedHashMap<>(m);
          o.put("html_url", w + "/releases/tag/" + m.get("tag_name"));
          l.add(o);
        }
        return page(l, path, q);
      case "collaborators":
        if (!full.startsWith(login + "/") && !member(login, full) && !collaborator(login, full)) {
          return Reply.error(403, "Must have push access to view repository collaborators.");
        }
        Set<String> logins = new LinkedHashSet<>();
        logins.add(full.split("/")[0]);
        if (orgs().containsKey(full.split("/")[0])) {
          logins = new LinkedHashSet<>(list(orgs().get(full.split("/")[0]), "members"));
        }
        logins.addAll(list(repo, "collaborators"));
        for (String c : logins) {
          l.add(user(c));
        }
        return page(l, path, q);
      case "issues":
      case "pulls":
        boolean pulls = what.equals("pulls");
        List<Map<String, Object>> items = maps(repo, what);
        if (p.length >= 5) {
          // Issue and pull request numbers are one series; /issues/{n} answers for both.
          Map<String, Object> item = null;
          for (Map<String, Object> i : pulls ? items : concat(items, maps(repo, "pulls"))) {
            if (num(i, "number").equals(p[4])) {
              item = i;
            }
          }
          boolean isPull = maps(repo, "pulls").contains(item);
          if (item == null) {
            return Reply.error(404, "Not Found");
          }
          if (p.length == 6 && p[5].equals("comments")) {
            for (Map<String, Object> cm : maps(item, "comments")) {
              // The item's comments answer both /issues/{n}/comments and /pulls/{n}/comments; on
              // GitHub the pulls call gives review comments on the diff instead.
              l.add(comment(cm, w + (isPull ? "/pull/" : "/issues/") + p[4] + "#issuecomment-" + num(cm, "id")));
            }
            return page(l, path, q);
          }
          return Reply.json(200, issue(full, item, isPull));
        }
        String state = q.getOrDefault("state", "open");
        for (Map<String, Object> i : items) {
          // The issues list holds only issues here, whereas GitHub's issues list also includes
          // pull requests.
          if (state.equals("all") || state.equals(i.get("state"))) {
            l.add(issue(full, i, pulls));
          }
        }
        return page(l, path, q);
      default:
        return Reply.error(404, "Not Found");
    }
  }

  private Reply contents(String full, String rel) throws Exception {
    Map<String, Object> repo = repos().get(full);
    String branch = (String) repo.get("default_branch");
    File root = new File(dataDir, "files/" + full);
    File f = rel.isEmpty() ? root : new File(root, rel);
    if (!f.exists() || !f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
      return Reply.error(404, "Not Found");
    }
    Reply r;
    if (f.isDirectory()) {
      List<Object> l = new ArrayList<>();
      File[] children = f.listFiles();
      java.util.Arrays.sort(children);
      for (File c : children) {
        l.add(entry(full, branch, (rel.isEmpty() ? "" : rel + "/") + c.getName(), c));
      }
      r = Reply.json(200, l);
    } else {
      Map<String, Object> e = entry(full, branch, rel, f);
      e.put("encoding", "base64");
      e.put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
      r = Reply.json(200, e);
    }
    r.headers.put("Last-Modified", httpDate((String) repo.get("updated_at")));
    return r;
  }

  private Map<String, Object> entry(String full, String branch, String path, File f) throws Exception {
    Map<String, Object> e = new LinkedHashMap<>();
    boolean dir = f.isDirectory();
    e.put("type", dir ? "dir" : "file");
    e.put("name", f.getName());
    e.put("path", path);
    e.put("size", dir ? 0 : f.length());
    // These are plain SHA-1 digests of the file bytes or of the folder path, not the git blob and
    // tree ids that GitHub reports, so they match no git object.
    e.put("sha", dir ? sha1(path.getBytes(StandardCharsets.UTF_8)) : sha1(Files.readAllBytes(f.toPath())));
    e.put("html_url", web + "/" + full + (dir ? "/tree/" : "/blob/") + branch + "/" + path);
    e.put("download_url", dir ? null : web + "/" + full + "/raw/" + branch + "/" + path);
    return e;
  }

  // ---- JSON objects as the API renders them

  private Map<String, Object> user(String login) {
    Map<String, Object> u = users().get(login);
    Map<String, Object> o = new LinkedHashMap<>();
    o.put("login", login);
    o.put("name", u.get("name"));
    o.put("type", "User");
    o.put("html_url", web + "/" + login);
    o.put("updated_at", u.get("updated_at"));
    return o;
  }

  private Map<String, Object> org(String login) {
    Map<String, Object> g = orgs().get(login);
    Map<String, Object> o = new LinkedHashMap<>();
    o.put("login", login);
    o.put("name", g.get("name"));
    o.put("type", "Organization");
    o.put("html_url", web + "/" + login);
    o.put("updated_at", g.get("updated_at"));
    return o;
  }

  private Map<String, Object> repo(String full) {
    Map<String, Object> r = repos().get(full);
    Map<String, Object> o = new LinkedHashMap<>();
    o.put("name", full.split("/")[1]);
    o.put("full_name", full);
    o.put("owner", Collections.singletonMap("login", full.split("/")[0]));
    o.put("private", r.get("private"));
    o.put("description", r.get("description"));
    o.put("default_branch", r.get("default_branch"));
    o.put("html_url", web + "/" + full);
    o.put("updated_at", r.get("updated_at"));
    return o;
  }

  private Map<String, Object> commit(String full, Map<String, Object> c, boolean withFiles) {
    String author = (String) c.get("author");
    Map<String, Object> person = new LinkedHashMap<>();
    person.put("name", users().containsKey(author) ? users().get(author).get("name") : author);
    person.put("date", c.get("date"));
    Map<String, Object> git = new LinkedHashMap<>();
    git.put("message", c.get("message"));
    git.put("author", person);
    git.put("committer", person);
    Map<String, Object> o = new LinkedHashMap<>();
    o.put("sha", c.get("sha"));
    o.put("html_url", web + "/" + full + "/commit/" + c.get("sha"));
    o.put("commit", git);
    o.put("author", Collections.singletonMap("login", author));
    o.put("committer", Collections.singletonMap("login", author));
    if (withFiles) {
      List<Object> files = new ArrayList<>();
      for (Map<String, Object> f : maps(c, "files")) {
        Map<String, Object> m = new LinkedHashMap<>(f);
        m.put("blob_url", web + "/" + full + "/blob/" + c.get("sha") + "/" + f.get("filename"));
        files.add(m);
      }
      o.put("files", files);
    }
    return o;
  }

  private Map<String, Object> issue(String full, Map<String, Object> i, boolean pull) {
    Map<String, Object> o = new LinkedHashMap<>(i);
    o.put("user", Collections.singletonMap("login", i.get("user")));
    o.put("html_url", web + "/" + full + (pull ? "/pull/" : "/issues/") + num(i, "number"));
    // Gson writes this double as a decimal such as 2.0, as it does every number read from
    // github.json, where GitHub writes integers.
    o.put("comments", (double) maps(i, "comments").size());
    if (pull) {
      o.put("head", Collections.singletonMap("ref", i.get("head")));
      o.put("base", Collections.singletonMap("ref", i.get("base")));
    }
    return o;
  }

  private Map<String, Object> comment(Map<String, Object> cm, String htmlUrl) {
    Map<String, Object> o = new LinkedHashMap<>(cm);
    o.put("user", Collections.singletonMap("login", cm.get("user")));
    o.put("html_url", htmlUrl);
    return o;
  }

  // ---- lookups and permissions

  private String authenticate(HttpRequest req) {
    if (req.getFirstHeader("Authorization") == null) {
      return null;
    }
    String auth = req.getFirstHeader("Authorization").getValue();
    for (Map.Entry<String, Map<String, Object>> u : users().entrySet()) {
      // Only the "token" and Basic schemes are matched; GitHub also accepts a token under the
      // Bearer scheme.
      if (auth.equals("token " + u.getValue().get("token"))
          || auth.equals("Basic " + Base64.getEncoder().encodeToString((u.getKey() + ":" + u.getValue().get("password")).getBytes(StandardCharsets.UTF_8)))) {
        return u.getKey();
      }
    }
    return null;
  }

  private boolean visible(String login, String full) {
    return !Boolean.TRUE.equals(repos().get(full).get("private")) || full.startsWith(login + "/") || member(login, full)
        || collaborator(login, full);
  }

  private boolean member(String login, String full) {
    Map<String, Object> org = orgs().get(full.split("/")[0]);
    return org != null && list(org, "members").contains(login);
  }

  private boolean collaborator(String login, String full) {
    return list(repos().get(full), "collaborators").contains(login);
  }

  private Map<String, Object> commitData(Map<String, Object> repo, String sha) {
    for (Map<String, Object> c : maps(repo, "commits")) {
      if (c.get("sha").equals(sha)) {
        return c;
      }
    }
    return null;
  }

  /** The commits reachable from head, newest first. */
  private List<Map<String, Object>> history(Map<String, Object> repo, String head) {
    List<Map<String, Object>> out = new ArrayList<>();
    List<String> todo = new ArrayList<>(Collections.singletonList(head));
    while (!todo.isEmpty()) {
      Map<String, Object> c = commitData(repo, todo.remove(0));
      if (c != null && !out.contains(c)) {
        out.add(c);
        todo.addAll(list(c, "parents"));
      }
    }
    out.sort(Comparator.comparing((Map<String, Object> c) -> (String) c.get("date")).reversed());
    return out;
  }

  /** One page of l (page, per_page; per_page capped by per_page_max) with a Link header. */
  private Reply page(List<Object> l, String path, Map<String, String> q) {
    int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
    int max = data.containsKey("per_page_max") ? ((Number) data.get("per_page_max")).intValue() : 100;
    int per = Math.max(1, Math.min(max, Integer.parseInt(q.getOrDefault("per_page", "30"))));
    int last = Math.max(1, (l.size() + per - 1) / per);
    Reply r = Reply.json(200, l.subList(Math.min(l.size(), (page - 1) * per), Math.min(l.size(), page * per)));
    StringBuilder link = new StringBuilder();
    // A Link header is sent even for a single page and never carries first or prev, while GitHub
    // sends first and prev after page one and leaves Link out when one page holds everything.
    if (page < last) {
      link.append(pageUrl(path, q, page + 1, per)).append("; rel=\"next\", ");
    }
    link.append(pageUrl(path, q, last, per)).append("; rel=\"last\"");
    r.headers.put("Link", link.toString());
    return r;
  }

  private String pageUrl(String path, Map<String, String> q, int page, int per) {
    StringBuilder u = new StringBuilder("<" + web + path + "?page=" + page + "&per_page=" + per);
    q.forEach((k, v) -> {
      if (!k.equals("page") && !k.equals("per_page")) {
        u.append('&').append(k).append('=').append(v);
      }
    });
    return u.append('>').toString();
  }

  private Map<String, Map<String, Object>> users() {
    return (Map<String, Map<String, Object>>) data.get("users");
  }

  private Map<String, Map<String, Object>> orgs() {
    return (Map<String, Map<String, Object>>) data.get("orgs");
  }

  private Map<String, Map<String, Object>> repos() {
    return (Map<String, Map<String, Object>>) data.get("repos");
  }

  private static List<String> list(Map<String, Object> m, String key) {
    return m.containsKey(key) ? (List<String>) m.get(key) : Collections.emptyList();
  }

  private static List<Map<String, Object>> maps(Map<String, Object> m, String key) {
    return m.containsKey(key) ? (List<Map<String, Object>>) m.get(key) : Collections.emptyList();
  }

  private static <T> List<T> concat(List<T> a, List<T> b) {
    List<T> l = new ArrayList<>(a);
    l.addAll(b);
    return l;
  }

  private static String num(Map<String, Object> m, String key) {
    return String.valueOf(((Number) m.get(key)).longValue());
  }

  private static String str(Map<String, Object> m, String key) {
    return (String) m.get(key);
  }

  private static Map<String, String> query(String uri) throws Exception {
    Map<String, String> q = new LinkedHashMap<>();
    if (uri.contains("?")) {
      for (String kv : uri.substring(uri.indexOf('?') + 1).split("&")) {
        String[] a = kv.split("=", 2);
        q.put(URLDecoder.decode(a[0], "UTF-8"), a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
      }
    }
    return q;
  }

  private static String httpDate(String isoDate) {
    return HTTP_DATE.format(Instant.parse(isoDate));
  }

  private static String sha1(byte[] b) throws Exception {
    StringBuilder s = new StringBuilder();
    for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) {
      s.append(String.format("%02x", x));
    }
    return s.toString();
  }
}
