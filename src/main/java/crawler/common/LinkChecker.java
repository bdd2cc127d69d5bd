/*
 * Filters the links of a crawl by global settings that are read once, when the checker is built:
 * legal URI schemes, include and exclude extensions and regexes, and an optional restriction to
 * the tree below the start links. isLegalLink applies the rules in a fixed order and stops at the
 * first one that rejects the link. A link equal to a start link skips every rule. The tree test
 * first tries a plain string prefix against each start link. It then compares parsed hosts (after
 * stripping configured host prefixes), scheme, port and path prefix. Helper methods turn the
 * configured lists into trimmed, lowercase entries and drop blank ones.
 */
package crawler.common;

import crawler.common.config.CrawlConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides which links a crawl follows, from the global settings legalURISchemes, the include and
 * exclude extensions and regexes, and the start-link tree restriction.
 */
public class LinkChecker {

  private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*):");

  /**
   * Lowercased schemes; when the list is empty or holds "*", every scheme passes.
   */
  private final List<String> schemes;
  /**
   * Stored lowercase and without a leading dot, so they compare directly with the result of
   * extension().
   */
  private final List<String> includeExtensions;
  /**
   * Each pattern must match the whole link, because the check uses matches() and not find().
   */
  private final List<Pattern> includeRegexes;
  private final List<String> excludeExtensions;
  private final List<Pattern> excludeRegexes;
  private final boolean restrictToTree;
  private final boolean allowSubdomains;
  private final boolean useHostAndPath;
  private final String[] ignoredHostPrefixes;
  /**
   * Used twice: as exact strings for the bypass in isLegalLink, and as string and URI prefixes in
   * isInTree.
   */
  private final String[] startLinks;

  /**
   * Every value is read through the global view, so an unset setting falls back to the crawler's
   * default; a missing array becomes an empty list here.
   */
  public LinkChecker(CrawlConfig config) {
    CrawlConfig.View<?> v = config.getView(config.getGlobalConfigKey());
    schemes = lower(v.getGlobalStringArray("legalURISchemes"));
    includeExtensions = extensions(v.getGlobalStringArray("includeExtensions"));
    excludeExtensions = extensions(v.getGlobalStringArray("excludeExtensions"));
    includeRegexes = patterns(v.getGlobalStringArray("includeRegexes"));
    excludeRegexes = patterns(v.getGlobalStringArray("excludeRegexes"));
    restrictToTree = v.getGlobalBoolean("restrictToTree");
    allowSubdomains = v.getGlobalBoolean("restrictToTreeAllowSubdomains");
    useHostAndPath = v.getGlobalBoolean("restrictToTreeUseHostAndPath");
    ignoredHostPrefixes = v.getGlobalStringArray("restrictToTreeIgnoredHostPrefixes", new String[0]);
    startLinks = v.getGlobalStringArray("startLinks", new String[0]);
  }

  /**
   * A start link is always followed; other links must pass every rule.
   */
  public boolean isLegalLink(String link) {
    if (null == link || link.isEmpty()) {
      return false;
    }
    if (Arrays.asList(startLinks).contains(link)) {
      return true;
    }
    Matcher m = SCHEME.matcher(link);
    // Rejects only when the link has a scheme, the list is non-empty and has no "*", and the
    // lowercased scheme is not in the list.
    if (m.find() && !schemes.isEmpty() && !schemes.contains("*") && !schemes.contains(m.group(1).toLowerCase(Locale.ROOT))) {
      return false;
    }
    String ext = extension(link);
    if (!includeExtensions.isEmpty() && null != ext && !includeExtensions.contains(ext)) {
      return false;
    }
    if (null != ext && excludeExtensions.contains(ext)) {
      return false;
    }
    // Because matches() needs the whole link, the pattern "pdf" does not admit "a.pdf"; a pattern
    // such as ".*\.pdf" is needed.
    if (!includeRegexes.isEmpty() && includeRegexes.stream().noneMatch(p -> p.matcher(link).matches())) {
      return false;
    }
    if (excludeRegexes.stream().anyMatch(p -> p.matcher(link).matches())) {
      return false;
    }
    // The tree restriction is checked last, only for links that passed every other rule.
    return !restrictToTree || isInTree(link);
  }

  private boolean isInTree(String link) {
    for (String start : startLinks) {
      // A plain string prefix test; it is the only test that applies to start links that are not
      // parseable URIs.
      if (link.startsWith(start)) {
        return true;
      }
      try {
        URI s = new URI(start);
        URI l = new URI(link);
        // A link or start link with no host (a relative link, say) can only pass through the
        // prefix test above.
        if (null == s.getHost() || null == l.getHost()) {
          continue;
        }
        // Hosts are lowercased before the prefixes are stripped, so the comparison ignores case.
        String sh = stripPrefix(s.getHost().toLowerCase(Locale.ROOT));
        String lh = stripPrefix(l.getHost().toLowerCase(Locale.ROOT));
        // The "." is required, so with start host example.com and allowSubdomains on,
        // docs.example.com passes and badexample.com does not.
        boolean hostOK = lh.equals(sh) || (allowSubdomains && lh.endsWith("." + sh));
        // With useHostAndPath on, scheme and port are ignored, so http and https links match.
        // Otherwise a missing port (-1) differs from an explicit ":80".
        boolean originOK = useHostAndPath || (s.getScheme().equalsIgnoreCase(l.getScheme()) && s.getPort() == l.getPort());
        String sp = null == s.getPath() ? "" : s.getPath();
        String lp = null == l.getPath() ? "" : l.getPath();
        // The path test is a string prefix: start path "/docs" also admits "/docs2/x".
        if (hostOK && originOK && lp.startsWith(sp)) {
          return true;
        }
      } catch (Exception e) {
        // not a URI: only the plain prefix test above applies
      }
    }
    return false;
  }

  /**
   * The first listed prefix that matches wins, and only that one is removed.
   */
  private String stripPrefix(String host) {
    for (String p : ignoredHostPrefixes) {
      if (null != p && host.startsWith(p.toLowerCase(Locale.ROOT))) {
        return host.substring(p.length());
      }
    }
    return host;
  }

  /**
   * The extension of the last path segment, or null when it has none (folders, ids).
   */
  private static String extension(String link) {
    // Query and fragment are cut off first, so "a.pdf?v=1.2" yields "pdf" and not "2".
    String path = link.replaceAll("[?#].*$", "");
    // Both '/' and '\' count as separators, so Windows-style paths work too; a link ending in "/"
    // gives an empty name and then null.
    String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1).toLowerCase(Locale.ROOT);
  }

  private static List<String> lower(String[] values) {
    List<String> l = new ArrayList<>();
    // A null array gives an empty list; null and blank entries are skipped.
    for (String s : null == values ? new String[0] : values) {
      if (null != s && !s.trim().isEmpty()) {
        l.add(s.trim().toLowerCase(Locale.ROOT));
      }
    }
    return l;
  }

  private static List<String> extensions(String[] values) {
    List<String> l = lower(values);
    // ".PDF" becomes "pdf", so both spellings in the settings match.
    l.replaceAll(e -> e.startsWith(".") ? e.substring(1) : e);
    return l;
  }

  private static List<Pattern> patterns(String[] values) {
    List<Pattern> l = new ArrayList<>();
    // lower() only tests whether any entry is non-blank; the patterns themselves are compiled
    // trimmed and keep their case.
    for (String s : lower(values).isEmpty() ? new String[0] : values) {
      if (null != s && !s.trim().isEmpty()) {
        l.add(Pattern.compile(s.trim()));
      }
    }
    return l;
  }
}
