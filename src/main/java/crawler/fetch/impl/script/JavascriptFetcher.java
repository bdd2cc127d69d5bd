/*
 * Runs a configured JavaScript program once per document and turns whatever it returns into
 * crawler Content. init stores the script source, and the constructor builds a cache that compiles
 * each source once, or wraps it for repeated evaluation when the engine cannot compile. fetch
 * binds the id, a fresh MutableContent, a logger and a map shared across calls, then evaluates the
 * cached script and converts its result. Because the fetcher itself is bound as "_fetcher", a
 * script can call getWebFetcher; shutdown later shuts down any Component left in the shared map.
 */
package crawler.fetch.impl.script;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import crawler.common.Component;
import crawler.common.ComponentFactory;
import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.MutableContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.PropertyException;
import crawler.common.config.PropertyUtil;
import crawler.common.config.annotations.Property;
import crawler.common.util.Utils;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.http.WebFetcher;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptFetcher implements Fetcher {

  private static transient Logger log = LoggerFactory.getLogger(JavascriptFetcher.class);

  @Property(title = "Script", type = Property.Type.SCRIPT, desc = "JavaScript program to fetch documents.")
  public static final String SCRIPT_PROP = "script";

  private CrawlConfig.View config;
  private String script;
  /**
   * Every fetch call and thread shares this map, and it is bound into scripts as both "_context"
   * and "ctx", so scripts can keep objects between documents.
   */
  private ConcurrentMap<String, Object> context;
  private LoadingCache<String, CompiledScript> compiledScriptCache;

  public JavascriptFetcher() {
    context = new ConcurrentHashMap<String, Object>();

    // The cache is keyed by script source; entries expire after 24 hours without access, and
    // values are held softly, so the garbage collector may drop them and the next get rebuilds
    // them.
    compiledScriptCache = CacheBuilder.newBuilder().
            expireAfterAccess(24, TimeUnit.HOURS).
            softValues().
            build(new CacheLoader<String, CompiledScript>() {
              public CompiledScript load(String script) throws Exception {
                if (JavascriptEngineFactory.isCompilable()) {
                  // Compile if we can
                  log.info("JSEF Classloader: " + this.getClass().getClassLoader());
                  // Compilation happens on a freshly created engine, not on the calling thread's
                  // own engine.
                  return ((Compilable) JavascriptEngineFactory.getNew()).compile(script);
                } else {
                  // Otherwise evaluate the source on each call
                  return new NotReallyCompiledScript(script);
                }
              }
            });

  }

  /**
   * Used as the CompiledScript when the engine cannot compile: each eval re-evaluates the source
   * on the calling thread's engine.
   */
  private static class NotReallyCompiledScript extends CompiledScript {

    private final String script;

    public NotReallyCompiledScript(String script) {
      this.script = script;
    }

    @Override
    public Object eval(ScriptContext context) throws ScriptException {
      return JavascriptEngineFactory.get().eval(script, context);
    }

    @Override
    public ScriptEngine getEngine() {
      return JavascriptEngineFactory.get();
    }
  }

  @Override
  public void init(CrawlConfig.View<Fetcher> config) {
    this.config = config;
    // init must run before fetch, because fetch looks up the compiled script by the source read
    // here.
    this.script = config.getString(SCRIPT_PROP);
  }

  @Override
  public Content fetch(String id, long lastModified, String signature) throws Exception {
    // A new context per call keeps per-document bindings from leaking between documents, while
    // "_context" and "ctx" point at the one shared map.
    ScriptContext ctx = new SimpleScriptContext();
    Content result = null;
    ctx.setAttribute("id", id, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("logger", log, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("console", log, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("lastModified", lastModified, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("signature", signature, ScriptContext.ENGINE_SCOPE);
    // The script can fill this bound MutableContent and return it directly.
    ctx.setAttribute("content", new MutableContent(id, lastModified), ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("_fetcher", this, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("_context", context, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("ctx", context, ScriptContext.ENGINE_SCOPE);

    try {
      // The loader runs the first time a source is used; Guava wraps checked load failures in
      // ExecutionException.
      Object ret = compiledScriptCache.get(script).eval(ctx);
      log.debug("Return object: " + ret);
      // MutableContent and Content pass through as returned; a String or byte[] becomes the body
      // with the current time as last-modified, and a String is encoded as UTF-8.
      if (ret instanceof MutableContent) {
        result = (MutableContent) ret;
      } else if (ret instanceof String) {
        result = new Content(id, new Date().getTime(), ((String) ret).getBytes("UTF-8"));
      } else if (ret instanceof byte[]) {
        result = new Content(id, new Date().getTime(), (byte[]) ret);
      } else if (ret instanceof String[]) {
        // Each element becomes an embedded child whose id is the parent id, SEP_CHAR and its
        // index: for id "doc", returning ["a","b"] yields children "doc"+SEP_CHAR+"0" and
        // "doc"+SEP_CHAR+"1". An empty array gives a container with no children.
        result = new MutableContent(id, new Date().getTime(), "Container");
        String[] arry = (String[]) ret;
        if (arry != null && arry.length > 0) {
          EmbeddedContent[] cnt = new EmbeddedContent[arry.length];
          for (int i = 0; i < arry.length; i++) {
            cnt[i] = new EmbeddedContent(id + EmbeddedContent.SEP_CHAR + i, arry[i].getBytes("UTF-8"));
          }
          ((MutableContent) result).setEmbeddedContent(cnt);
        }
      } else if (ret instanceof Content) {
        result = (Content) ret;
      } else if (ret instanceof Collection) {
        // Same container layout as for String[], but each element's toString() is stored as UTF-8
        // bytes.
        result = new MutableContent(id, new Date().getTime(), "Container");
        Collection cnt = (Collection) ret;
        if (cnt.size() > 0) {
          Iterator iter = cnt.iterator();
          int i = 0;
          EmbeddedContent[] embeds = new EmbeddedContent[cnt.size()];
          for (; iter.hasNext(); ) {
            Object next = iter.next();
            embeds[i] = new EmbeddedContent(id + EmbeddedContent.SEP_CHAR + i, next.toString().getBytes("UTF-8"));
            ++i;
          }
          ((MutableContent) result).setEmbeddedContent(embeds);
        }
      } else if (ret instanceof Map) {
        // Each map entry becomes a field on the content, keyed by the key's toString(), with the
        // value added as it is.
        result = new MutableContent(id, new Date().getTime());
        Map<Object, Object> cnt = (Map) ret;
        if (cnt.isEmpty() == false) {
          for (Map.Entry<Object, Object> entry : cnt.entrySet()) {
            ((MutableContent) result).addFieldValue(entry.getKey().toString(), entry.getValue());
          }
        }
      } else {
        // Any other return value, null included, is logged along with the indented script and then
        // rejected.
        log.error("Unable to process the returned object and transform it into a valid crawler.common.Content object for script: {}{}", Utils.NEWLINE, Utils.tab(script, 1));
        if (null == ret) {
          log.error("Script returned null");
        } else {
          log.error("Script returned: object={}; class={}", ret, ret.getClass());
        }
        throw new Exception("Unable to process the returned object and transform it into a valid crawler.common.Content object.  You must return one of: crawler.common.{Mutable}Content, String or byte[] objects");
      }
      // Links the script added to the bound content are kept whatever it returned.
      Content bound = (Content) ctx.getAttribute("content");
      // Skipped when the script returned the bound object itself, since its links are already
      // there.
      if (result != bound && bound.hasLinks()) {
        result.addLinks(bound.getLinks());
      }
    } catch (ScriptException e) {
      // Script errors are logged with the indented source and rethrown unchanged.
      log.error("ScriptException with script: {}{}", Utils.NEWLINE, Utils.tab(script, 1), e);
      throw e;
    } catch (ExecutionException e) {
      log.error("ExecutionException with script: {}{}", Utils.NEWLINE, Utils.tab(script, 1), e);
      throw e;
    } catch (UnsupportedEncodingException e) {
      log.error("Exception", e);
      throw e;
    }

    return result;
  }

  public WebFetcher getWebFetcher() throws ComponentInitException, PropertyException {
    return getWebFetcher(Collections.<String, Object>emptyMap());
  }

  /**
   * Builds a WebFetcher as a sub-component of this fetcher's config. The first "f." in a key is
   * removed, so "f.abc" is looked up as "abc". A Number given for a WebFetcher property of type
   * INTEGER, FLOAT or LONG is narrowed to that type, so 30.0 for an INTEGER property becomes 30.
   * Other values and unknown keys pass through unchanged, and a null config yields an empty one.
   */
  public WebFetcher getWebFetcher(Map<String, Object> config) throws ComponentInitException, PropertyException {
    // Convert JS numbers to the numeric types the WebFetcher properties expect

    final Map<String, Object> fixedConfig = new HashMap<String, Object>();

    if (null != config) {
      final Map<String, Property> props = PropertyUtil.getAllProperties(WebFetcher.class);
      for (Map.Entry<String, Object> cme : config.entrySet()) {
        String key = cme.getKey().replaceFirst("f\\.", "");
        Object value = cme.getValue();
        if (value instanceof Number) {
          final Property prop = props.get(key);
          if (null != prop) {
            switch (prop.type()) {
              case INTEGER:
                value = ((Number) value).intValue();
                break;
              case FLOAT:
                value = ((Number) value).floatValue();
                break;
              case LONG:
                value = ((Number) value).longValue();
                break;
            }
          }
        }
        fixedConfig.put(key, value);
      }
    }
    return (WebFetcher) ComponentFactory.initSubComponent(this.config, WebFetcher.class.getName(), Fetcher.class, fixedConfig);
  }

  public void shutdown() {
    // Only Component values are shut down; everything else in the shared map is left alone.
    for (Object o : context.values()) {
      if (o instanceof Component) {
        ((Component) o).shutdown();
      }
    }
  }

  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
    // Rejects a configuration whose script is the empty string.
    if (config.getString(SCRIPT_PROP).isEmpty()) {
      throw new CrawlConfigException(SCRIPT_PROP, "No script provided");
    }
  }
}
