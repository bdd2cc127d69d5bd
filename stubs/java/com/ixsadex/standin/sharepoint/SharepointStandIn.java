// Stand-in for a SharePoint 2010/2013 server: only the SOAP operations, HTTP GETs and the REST user
// lookup the SharePoint connector makes, computed from a data folder (see stubs/data/sharepoint).
package com.ixsadex.standin.sharepoint;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Data folder: directory.json (domain, crawl account, users, SharePoint groups, maxRows) and
 * sites/PATH/site.json for each site (subsites are subfolders holding a site.json), with
 * lists/NAME/list.json and lists/NAME/items/ID.json. Permissions are maps of member id to "read",
 * "limited" or "full"; lists inherit the site's, items their list's. A list's change token is the
 * time of its newest item, and a change query with a token returns the items modified after it.
 * Every request needs Basic auth of the crawl account ("user" or "DOMAIN\\user").
 */
public class SharepointStandIn {

  static final String NS = "http://schemas.microsoft.com/sharepoint/soap/";
  static final String NS_DIRECTORY = "http://schemas.microsoft.com/sharepoint/soap/directory/";
  static final long READ = 0x1 | 0x20 | 0x1000 | 0x10000 | 0x20000;
  static final long LIMITED = 0x1000 | 0x10000 | 0x2000000;
  static final String FULL = "9223372036854775807";
  static final DateTimeFormatter ITEM_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
  static final DateTimeFormatter SITE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss'Z'");
  static final DateTimeFormatter LIST_DATE = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");

  private final File data;
  private final ObjectMapper mapper = new ObjectMapper();
  private HttpServer server;

  public SharepointStandIn(File data) {
    this.data = data;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
    File dir = new File(args.length > 1 ? args[1] : "stubs/data/sharepoint");
    SharepointStandIn s = new SharepointStandIn(dir).start(port);
    System.out.println("SharePoint stand-in on " + s.url() + " serving " + dir);
  }

  public SharepointStandIn start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  // ---------------------------------------------------------------- dispatch

  private void handle(HttpExchange ex) throws IOException {
    try {
      if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
        ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SharePoint\"");
        send(ex, 401, "text/plain", "Unauthorized");
        return;
      }
      String path = ex.getRequestURI().getPath();
      int vti = path.indexOf("/_vti_bin/");
      if (vti >= 0) {
        String site = path.substring(0, vti);
        String service = path.substring(vti + "/_vti_bin/".length());
        if (service.toLowerCase().startsWith("listdata.svc/userinformationlist")) {
          send(ex, 200, "application/atom+xml", userLookup(ex.getRequestURI().getRawQuery()));
        } else if ("POST".equals(ex.getRequestMethod())) {
          Document req = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(ex.getRequestBody());
          Element op = firstElement(req.getElementsByTagNameNS("*", "Body").item(0));
          String body = soap(siteDir(site), site, op);
          if (body == null) {
            send(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                + esc("Cannot complete this action: " + op.getLocalName()) + "</faultstring></soap:Fault>"));
          } else {
            send(ex, 200, "text/xml; charset=utf-8", envelope(body));
          }
        } else {
          send(ex, 404, "text/plain", "Not found");
        }
        return;
      }
      String got = get(path, ex.getRequestURI().getQuery());
      if (got == null) {
        send(ex, 404, "text/plain", "Not found");
      } else {
        // Documents and attachments are always sent as text/plain from a JSON string, whatever the
        // file is, unlike SharePoint, which serves the stored file's bytes.
        send(ex, 200, "text/plain; charset=utf-8", got);
      }
    } catch (Exception e) {
      e.printStackTrace();
      send(ex, 500, "text/plain", String.valueOf(e));
    } finally {
      ex.close();
    }
  }

  private boolean authorized(String header) throws IOException {
    if (header == null || !header.startsWith("Basic ")) {
      return false;
    }
    String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    int colon = pair.indexOf(':');
    String user = pair.substring(0, Math.max(colon, 0));
    user = user.substring(user.lastIndexOf('\\') + 1);
    JsonNode account = directory().path("account");
    return colon > 0 && user.equalsIgnoreCase(account.path("login").asText())
        && pair.substring(colon + 1).equals(account.path("password").asText());
  }

  private String soap(File site, String sitePath, Element op) throws IOException {
    if (site == null) {
      return null;
    }
    String name = op.getLocalName();
    switch (name) {
      case "GetWebCollection":
        StringBuilder webs = new StringBuilder("<Webs>");
        for (File sub : subsites(site)) {
          webs.append("<Web Title=\"").append(esc(site(sub).path("title").asText())).append("\" Url=\"")
              .append(esc(url(sitePath + "/" + sub.getName()))).append("\"/>");
        }
        return result(NS, name, webs.append("</Webs>").toString());
      case "GetListCollection":
        StringBuilder lists = new StringBuilder();
        for (File list : lists(site)) {
          JsonNode l = json(new File(list, "list.json"));
          lists.append("<_sList><InternalName>").append(l.path("id").asText()).append("</InternalName><Title>")
              .append(esc(l.path("title").asText())).append("</Title><DefaultViewUrl>")
              .append(esc(listPath(sitePath, list) + (isLibrary(l) ? "/Forms/AllItems.aspx" : "/AllItems.aspx")))
              .append("</DefaultViewUrl><BaseType>").append(l.path("type").asText()).append("</BaseType></_sList>");
        }
        return "<GetListCollectionResponse xmlns=\"" + NS + "\"><GetListCollectionResult>0</GetListCollectionResult><vLists>"
            + lists + "</vLists></GetListCollectionResponse>";
      case "GetContent":
        String content = content(site, sitePath, text(op, "objectType"), text(op, "objectId"), text(op, "itemId"));
        return content == null ? null : "<GetContentResponse xmlns=\"" + NS + "\"><GetContentResult>" + esc(content)
            + "</GetContentResult></GetContentResponse>";
      case "GetList":
        File list = list(site, text(op, "listName"));
        return list == null ? null : result(NS, name, listElement(list));
      case "GetListItemChangesSinceToken":
        list = list(site, text(op, "listName"));
        return list == null ? null : result(NS, name, changes(sitePath, list, text(op, "rowLimit"),
            text(op, "changeToken"), attribute(op, "Paging", "ListItemCollectionPositionNext")));
      case "GetAttachmentCollection":
        list = list(site, text(op, "listName"));
        JsonNode item = list == null ? null : item(list, text(op, "listItemID"));
        if (item == null) {
          return null;
        }
        StringBuilder att = new StringBuilder("<Attachments xmlns=\"" + NS + "\">");
        for (Iterator<String> it = item.path("attachments").fieldNames(); it.hasNext(); ) {
          att.append("<Attachment>").append(esc(attachmentUrl(sitePath, list, text(op, "listItemID"), it.next()))).append("</Attachment>");
        }
        return result(NS, name, att.append("</Attachments>").toString());
      case "GetUserCollectionFromSite":
        // The site is ignored, so every site answers with the same users and groups from
        // directory.json, unlike SharePoint, where each site collection has its own.
        return result(NS_DIRECTORY, name, "<" + name + " xmlns=\"" + NS_DIRECTORY + "\"><Users>" + users(null) + "</Users></" + name + ">");
      case "GetGroupCollectionFromSite":
        return result(NS_DIRECTORY, name, "<" + name + " xmlns=\"" + NS_DIRECTORY + "\"><Groups>" + groups(null) + "</Groups></" + name + ">");
      case "GetGroupCollectionFromUser":
        return result(NS_DIRECTORY, name, "<" + name + " xmlns=\"" + NS_DIRECTORY + "\"><Groups>" + groups(text(op, "userLoginName")) + "</Groups></" + name + ">");
      case "GetUserCollectionFromGroup":
        String members = users(text(op, "groupName"));
        return members == null ? null : result(NS_DIRECTORY, name, "<" + name + " xmlns=\"" + NS_DIRECTORY + "\"><Users>" + members + "</Users></" + name + ">");
      // Any other operation gives null and so a SOAP fault, unlike SharePoint, whose Lists,
      // SiteData and UserGroup services answer many more methods.
      default:
        return null;
    }
  }

  // ---------------------------------------------------------------- SiteData.GetContent

  private String content(File site, String sitePath, String type, String objectId, String itemId) throws IOException {
    JsonNode s = site(site);
    switch (type) {
      case "VirtualServer":
        return "<VirtualServer><Metadata URL=\"" + esc(url("/")) + "\" /><ContentDatabases><ContentDatabase ID=\"{"
            + uuid("content-database") + "}\" /></ContentDatabases></VirtualServer>";
      case "ContentDatabase":
        StringBuilder sites = new StringBuilder("<ContentDatabase><Metadata ID=\"{" + uuid("content-database") + "}\" /><Sites>");
        for (File top : subsites(new File(data, "sites"))) {
          sites.append("<Site URL=\"").append(esc(url("/sites/" + top.getName()))).append("\" ID=\"{")
              .append(uuid(top.getName())).append("}\" />");
        }
        return sites.append("</Sites></ContentDatabase>").toString();
      case "Site":
        return "<Web><Metadata URL=\"" + esc(url(sitePath)) + "\" LastModified=\"" + esc(s.path("modified").asText())
            + "\" Title=\"" + esc(s.path("title").asText()) + "\" Description=\"" + esc(s.path("description").asText())
            + "\" ID=\"{" + uuid(sitePath) + "}\" /><ACL><permissions>" + permissions(s.path("permissions"))
            + "</permissions></ACL></Web>";
      case "List":
        File list = list(site, objectId);
        if (list == null) {
          return null;
        }
        JsonNode l = json(new File(list, "list.json"));
        return "<List><Metadata ID=\"" + esc(l.path("id").asText()) + "\" Title=\"" + esc(l.path("title").asText())
            + "\" /><ACL><permissions>" + permissions(listPermissions(site, l)) + "</permissions></ACL></List>";
      case "ListItem":
        list = list(site, objectId);
        JsonNode item = list == null ? null : item(list, itemId);
        if (item == null) {
          return null;
        }
        l = json(new File(list, "list.json"));
        JsonNode perms = item.has("permissions") ? item.path("permissions") : listPermissions(site, l);
        return "<Item><Metadata><scope id=\"{" + uuid(list.getPath() + itemId) + "}\"><permissions>" + permissions(perms)
            + "</permissions></scope></Metadata><xml xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\">"
            + "<rs:data ItemCount=\"1\">" + row(sitePath, list, itemId, item) + "</rs:data></xml></Item>";
      // Other object types, such as Folder or SiteCollection, give null and so a fault here,
      // though SharePoint's SiteData.GetContent serves them.
      default:
        return null;
    }
  }

  private String permissions(JsonNode perms) {
    StringBuilder sb = new StringBuilder();
    for (Iterator<Map.Entry<String, JsonNode>> it = perms.fields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> e = it.next();
      String level = e.getValue().asText();
      String mask = "full".equals(level) ? FULL : String.valueOf("read".equals(level) ? READ : LIMITED);
      sb.append("<permission memberid=\"").append(esc(e.getKey())).append("\" mask=\"").append(mask).append("\" />");
    }
    return sb.toString();
  }

  private JsonNode listPermissions(File site, JsonNode list) throws IOException {
    return list.has("permissions") ? list.path("permissions") : site(site).path("permissions");
  }

  // ---------------------------------------------------------------- Lists

  private String listElement(File list) throws IOException {
    JsonNode l = json(new File(list, "list.json"));
    long modified = 0;
    for (String id : items(list).keySet()) {
      modified = Math.max(modified, modified(item(list, id)));
    }
    return "<List xmlns=\"" + NS + "\" ID=\"" + esc(l.path("id").asText()) + "\" Name=\"" + esc(l.path("id").asText())
        + "\" Title=\"" + esc(l.path("title").asText()) + "\" Description=\"" + esc(l.path("description").asText())
        + "\" Modified=\"" + LIST_DATE.format(LocalDateTime.ofEpochSecond(modified / 1000, 0, ZoneOffset.UTC))
        + "\" ItemCount=\"" + items(list).size() + "\" />";
  }

  /** The rows changed after the token (all without one), a page of at most rowLimit (and maxRows) rows. */
  private String changes(String sitePath, File list, String rowLimit, String token, String position) throws IOException {
    Map<String, File> items = items(list);
    long last = 0;
    for (String id : items.keySet()) {
      last = Math.max(last, modified(item(list, id)));
    }
    long since = token == null || token.isEmpty() ? -1 : Long.parseLong(token.substring(token.lastIndexOf(';') + 1));
    int after = position == null ? 0 : Integer.parseInt(position.substring(position.indexOf("p_ID=") + 5));
    int limit = Math.min(Integer.parseInt(rowLimit), directory().path("maxRows").asInt(Integer.MAX_VALUE));
    StringBuilder rows = new StringBuilder();
    int count = 0;
    String next = "";
    for (String id : items.keySet()) {
      JsonNode item = item(list, id);
      // Deleted items are never reported. Only items still in the folder and modified after the
      // token come back, while SharePoint also lists deletions in the Changes element.
      if (Integer.parseInt(id) <= after || modified(item) <= since) {
        continue;
      }
      if (count == limit) {
        next = "Paged=TRUE&amp;p_ID=" + after;
        break;
      }
      rows.append(row(sitePath, list, id, item));
      after = Integer.parseInt(id);
      count++;
    }
    String listId = json(new File(list, "list.json")).path("id").asText();
    // The token's last field is the newest item's modified time in epoch milliseconds, which is
    // parsed back as since. A SharePoint change token instead ends with a time in ticks followed
    // by a change number.
    return "<listitems xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\" xmlns=\"" + NS + "\">"
        + "<Changes LastChangeToken=\"1;3;" + esc(listId) + ";" + last + "\" />"
        + "<rs:data ItemCount=\"" + count + "\"" + (next.isEmpty() ? "" : " ListItemCollectionPositionNext=\"" + next + "\"")
        + ">" + rows + "</rs:data></listitems>";
  }

  private String row(String sitePath, File list, String id, JsonNode item) throws IOException {
    String listPath = listPath(sitePath, list);
    String type = item.path("contentType").asText("Item");
    String path = item.has("file") ? listPath + "/" + item.path("file").asText() : listPath + "/" + id + "_.000";
    StringBuilder attachments = new StringBuilder();
    for (Iterator<String> it = item.path("attachments").fieldNames(); it.hasNext(); ) {
      attachments.append(";#").append(attachmentUrl(sitePath, list, id, it.next()));
    }
    StringBuilder row = new StringBuilder("<z:row ows_ID=\"" + id + "\" ows_Title=\"" + esc(item.path("title").asText())
        + "\" ows_ContentType=\"" + esc(type) + "\" ows_Modified=\"" + esc(item.path("modified").asText())
        + "\" ows_EncodedAbsUrl=\"" + esc(url(path).replace(" ", "%20")) + "\" ows_FileRef=\"" + id + ";#" + esc(path)
        + "\" ows_Attachments=\"" + (attachments.length() == 0 ? "0" : esc(attachments + ";#")) + "\"");
    for (Iterator<Map.Entry<String, JsonNode>> it = item.path("fields").fields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> f = it.next();
      row.append(" ows_").append(f.getKey()).append("=\"").append(esc(f.getValue().asText())).append("\"");
    }
    return row.append(" />").toString();
  }

  // ---------------------------------------------------------------- UserGroup

  /** Site users (no group), or the members of one SharePoint group (null when there is none). */
  private String users(String group) throws IOException {
    JsonNode dir = directory();
    List<String> ids = null;
    if (group != null) {
      for (JsonNode g : dir.path("groups")) {
        if (g.path("name").asText().equalsIgnoreCase(group)) {
          ids = new ArrayList<>();
          for (JsonNode m : g.path("members")) {
            ids.add(m.asText());
          }
        }
      }
      if (ids == null) {
        return null;
      }
    }
    StringBuilder sb = new StringBuilder();
    for (JsonNode u : dir.path("users")) {
      if (ids == null || ids.contains(u.path("id").asText())) {
        sb.append("<User ID=\"").append(esc(u.path("id").asText())).append("\" Name=\"").append(esc(u.path("name").asText()))
            .append("\" LoginName=\"").append(esc(u.path("login").asText())).append("\" IsDomainGroup=\"")
            .append(u.path("domainGroup").asBoolean() ? "True" : "False").append("\" />");
      }
    }
    return sb.toString();
  }

  /** All SharePoint groups, or those the user (by login) is a direct member of. */
  private String groups(String login) throws IOException {
    JsonNode dir = directory();
    String userId = null;
    for (JsonNode u : dir.path("users")) {
      if (u.path("login").asText().equalsIgnoreCase(login)) {
        userId = u.path("id").asText();
      }
    }
    StringBuilder sb = new StringBuilder();
    for (JsonNode g : dir.path("groups")) {
      boolean member = false;
      for (JsonNode m : g.path("members")) {
        member |= m.asText().equals(userId);
      }
      if (login == null || member) {
        sb.append("<Group ID=\"").append(esc(g.path("id").asText())).append("\" Name=\"").append(esc(g.path("name").asText()))
            .append("\" Description=\"\" OwnerID=\"").append(esc(g.path("id").asText())).append("\" OwnerIsUser=\"False\" />");
      }
    }
    return sb.toString();
  }

  /** listdata.svc/UserInformationList?$filter=substringof('DOMAIN\USER',toupper(Account)) eq true */
  private String userLookup(String rawQuery) throws IOException {
    String query = URLDecoder.decode(rawQuery == null ? "" : rawQuery, StandardCharsets.UTF_8);
    // Only the substringof argument is read, and the rest of the $filter is ignored, unlike an
    // OData service, which evaluates the whole expression.
    int start = query.indexOf("substringof('") + 13;
    String wanted = start < 13 ? "" : query.substring(start, query.indexOf('\'', start));
    StringBuilder feed = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
        + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><title type=\"text\">UserInformationList</title>");
    for (JsonNode u : directory().path("users")) {
      String account = u.path("login").asText();
      if (!wanted.isEmpty() && account.toUpperCase().contains(wanted) && !u.path("domainGroup").asBoolean()) {
        feed.append("<entry><content type=\"application/xml\"><m:properties><d:Id m:type=\"Edm.Int32\">").append(esc(u.path("id").asText()))
            .append("</d:Id><d:Name>").append(esc(u.path("name").asText())).append("</d:Name><d:Account>").append(esc(account))
            .append("</d:Account></m:properties></content></entry>");
      }
    }
    return feed.append("</feed>").toString();
  }

  // ---------------------------------------------------------------- HTTP GET

  /** A document, an attachment or a list item's display form. */
  private String get(String path, String query) throws IOException {
    String decoded = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
    File site = longestSite(decoded);
    if (site != null) {
      String sitePath = "/sites/" + data.toPath().resolve("sites").relativize(site.toPath()).toString().replace(File.separatorChar, '/');
      for (File list : lists(site)) {
        String listPath = listPath(sitePath, list);
        if (!decoded.startsWith(listPath + "/")) {
          continue;
        }
        String rest = decoded.substring(listPath.length() + 1);
        // A display form request gets the title and the fields as JSON in plain text, not
        // SharePoint's HTML form page.
        if (rest.equals("DispForm.aspx") && query != null && query.startsWith("ID=")) {
          JsonNode item = item(list, query.substring(3));
          return item == null ? null : item.path("title").asText() + "\n" + item.path("fields").toString();
        }
        if (rest.startsWith("Attachments/")) {
          String[] parts = rest.split("/", 3);
          JsonNode item = parts.length < 3 ? null : item(list, parts[1]);
          return item == null || !item.path("attachments").has(parts[2]) ? null : item.path("attachments").path(parts[2]).asText();
        }
        for (Map.Entry<String, File> e : items(list).entrySet()) {
          JsonNode item = json(e.getValue());
          if (rest.equals(item.path("file").asText()) && item.has("body")) {
            return item.path("body").asText();
          }
        }
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- data folder

  private JsonNode directory() throws IOException {
    return json(new File(data, "directory.json"));
  }

  private JsonNode json(File f) throws IOException {
    return mapper.readTree(f);
  }

  private File siteDir(String sitePath) {
    String decoded = URLDecoder.decode(sitePath, StandardCharsets.UTF_8);
    if (!decoded.startsWith("/sites/")) {
      return null;
    }
    File dir = new File(data, decoded.substring(1));
    return new File(dir, "site.json").isFile() ? dir : null;
  }

  private File longestSite(String path) {
    String[] parts = path.split("/");
    File best = null;
    StringBuilder p = new StringBuilder();
    for (int i = 1; i < parts.length; i++) {
      p.append('/').append(parts[i]);
      File f = siteDir(p.toString());
      if (f != null) {
        best = f;
      }
    }
    return best;
  }

  private JsonNode site(File site) throws IOException {
    return json(new File(site, "site.json"));
  }

  private List<File> subsites(File site) {
    List<File> subs = new ArrayList<>();
    File[] files = site.listFiles();
    if (files != null) {
      java.util.Arrays.sort(files);
      for (File f : files) {
        if (new File(f, "site.json").isFile()) {
          subs.add(f);
        }
      }
    }
    return subs;
  }

  private List<File> lists(File site) {
    List<File> lists = new ArrayList<>();
    File[] files = new File(site, "lists").listFiles();
    if (files != null) {
      java.util.Arrays.sort(files);
      for (File f : files) {
        if (new File(f, "list.json").isFile()) {
          lists.add(f);
        }
      }
    }
    return lists;
  }

  private File list(File site, String id) throws IOException {
    for (File list : lists(site)) {
      JsonNode l = json(new File(list, "list.json"));
      if (l.path("id").asText().equalsIgnoreCase(id) || l.path("title").asText().equalsIgnoreCase(id)) {
        return list;
      }
    }
    return null;
  }

  private boolean isLibrary(JsonNode list) {
    return "DocumentLibrary".equals(list.path("type").asText());
  }

  private String listPath(String sitePath, File list) throws IOException {
    return sitePath + (isLibrary(json(new File(list, "list.json"))) ? "/" : "/Lists/") + list.getName();
  }

  private String attachmentUrl(String sitePath, File list, String id, String name) throws IOException {
    return url(listPath(sitePath, list) + "/Attachments/" + id + "/" + name);
  }

  /** Items by id, in id order. */
  private Map<String, File> items(File list) {
    Map<Integer, File> byId = new TreeMap<>();
    File[] files = new File(list, "items").listFiles((d, n) -> n.matches("\\d+\\.json"));
    if (files != null) {
      for (File f : files) {
        byId.put(Integer.valueOf(f.getName().replace(".json", "")), f);
      }
    }
    Map<String, File> items = new java.util.LinkedHashMap<>();
    byId.forEach((k, v) -> items.put(String.valueOf(k), v));
    return items;
  }

  private JsonNode item(File list, String id) throws IOException {
    File f = new File(list, "items/" + id + ".json");
    return id != null && id.matches("\\d+") && f.isFile() ? json(f) : null;
  }

  private long modified(JsonNode item) {
    return Instant.from(ITEM_DATE.withZone(ZoneOffset.UTC).parse(item.path("modified").asText())).toEpochMilli();
  }

  // ---------------------------------------------------------------- XML

  private String url(String path) {
    return url() + path;
  }

  private static String uuid(String name) {
    return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
  }

  private static String result(String ns, String op, String inner) {
    return "<" + op + "Response xmlns=\"" + ns + "\"><" + op + "Result>" + inner + "</" + op + "Result></" + op + "Response>";
  }

  private static String envelope(String body) {
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
        + body + "</soap:Body></soap:Envelope>";
  }

  private static Element firstElement(org.w3c.dom.Node parent) {
    for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        return (Element) n;
      }
    }
    return null;
  }

  private static String text(Element op, String name) {
    NodeList nodes = op.getElementsByTagNameNS("*", name);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
  }

  private static String attribute(Element op, String name, String attribute) {
    NodeList nodes = op.getElementsByTagNameNS("*", name);
    if (nodes.getLength() == 0) {
      nodes = op.getElementsByTagName(name);
    }
    return nodes.getLength() == 0 ? null : ((Element) nodes.item(0)).getAttribute(attribute);
  }

  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
