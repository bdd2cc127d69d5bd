/*
 * Holds one crawl's configuration as an insertion-ordered map from component keys to property
 * maps, plus a fixed key for the crawler-wide settings. Each setter loads the class name to check
 * it, drops the previous key and its properties, and returns a new key that callers then fill
 * through set(). Setting a component again therefore clears its properties, so the setter must
 * come before its set() calls. Components read values through View, which falls back to the
 * @Property defaults of their class and converts types leniently. The crawl database store and the
 * LinkChecker are built on first request and cached; splitters are built anew from the global
 * settings on each call.
 */
package crawler.common.config;

import crawler.Crawler;
import crawler.common.Component;
import crawler.common.ComponentFactory;
import crawler.common.ComponentInitException;
import crawler.common.LinkChecker;
import crawler.common.config.annotations.Property;
import crawler.common.splitter.RecursiveSplitter;
import crawler.common.splitter.Splitter;
import crawler.common.splitter.impl.ArchiveSplitter;
import crawler.common.splitter.impl.CSVSplitter;
import crawler.common.util.Utils;
import crawler.control.CrawlController;
import crawler.crawldb.Store;
import crawler.emit.Emitter;
import crawler.fetch.Fetcher;
import crawler.parse.Parser;
import crawler.transform.Transformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of one crawl: the components by class name, each with its own properties, and
 * the global crawler properties. Values are read through a {@link View}.
 */
public class CrawlConfig {

  public static final String DEFAULT_CRAWL_CONTROLLER = "crawler.control.impl.DefaultCrawlController";
  /**
   * Store class used by getCrawlDBStore when no store was set.
   */
  public static final String DEFAULT_CRAWLDB_STORE = "crawler.crawldb.impl.InMemoryStore";

  /**
   * Names one component slot: its type, class and position among components of that type.
   */
  public static final class Key<T extends Component> {
    /**
     * The index tells apart slots in a list, so two emitters of the same class at positions 0 and
     * 1 get distinct keys.
     */
    private final Class<T> type;
    private final String className;
    private final int index;

    private Key(Class<T> type, String className, int index) {
      this.type = type;
      this.className = className;
      this.index = index;
    }

    public Class<T> getType() {
      return type;
    }

    public String getClassName() {
      return className;
    }

    @Override
    public boolean equals(Object o) {
      // Compares type by identity, class name and index, so a new key with the same three values
      // finds the same property map.
      return o instanceof Key && ((Key<?>) o).type == type && ((Key<?>) o).className.equals(className) && ((Key<?>) o).index == index;
    }

    @Override
    public int hashCode() {
      // Uses the same three values as equals, as a map key needs.
      return (type.hashCode() * 31 + className.hashCode()) * 31 + index;
    }

    @Override
    public String toString() {
      // For example "Emitter[1]: " followed by the class name; toString of the config uses it as a
      // section header.
      return type.getSimpleName() + "[" + index + "]: " + className;
    }
  }

  private final String id;
  /**
   * Insertion order decides the order of the toString output and of validation. The global entry
   * always comes first, because the constructor puts it in.
   */
  private final Map<Key<?>, Map<String, Object>> props = new LinkedHashMap<>();
  private final Key<Component> globalKey = new Key<>(Component.class, Crawler.class.getName(), 0);
  private Key<CrawlController> crawlControllerKey;
  private Key<Store> crawlDBStoreKey;
  private Key<Fetcher> fetcherKey;
  private Key<Parser> parserKey;
  /**
   * Starts as an empty list, so newKeys can iterate the old keys before any transformers are set.
   */
  private List<Key<Transformer>> transformerKeys = Collections.emptyList();
  private List<Key<Emitter>> emitterKeys = Collections.emptyList();
  private LinkChecker linkChecker;
  private Store crawlDBStore;

  public CrawlConfig(String id) {
    this.id = id;
    // The global map always exists, so getGlobal never reads a null map.
    props.put(globalKey, new LinkedHashMap<>());
  }

  public String getID() {
    return id;
  }

  public Key<? extends Component> getGlobalConfigKey() {
    return globalKey;
  }

  public Key<CrawlController> setCrawlController(String className) throws CrawlConfigException {
    // Single slots always use index 0; the previous controller key and its properties are dropped.
    crawlControllerKey = newKey(CrawlController.class, className, 0, crawlControllerKey);
    return crawlControllerKey;
  }

  public Key<Store> setCrawlDBStore(String className) throws CrawlConfigException {
    crawlDBStoreKey = newKey(Store.class, className, 0, crawlDBStoreKey);
    return crawlDBStoreKey;
  }

  public Key<Fetcher> setFetcher(String className) throws CrawlConfigException {
    fetcherKey = newKey(Fetcher.class, className, 0, fetcherKey);
    return fetcherKey;
  }

  public Key<Parser> setParser(String className) throws CrawlConfigException {
    parserKey = newKey(Parser.class, className, 0, parserKey);
    return parserKey;
  }

  public List<Key<Transformer>> setTransformers(String[] classNames) throws CrawlConfigException {
    transformerKeys = newKeys(Transformer.class, classNames, transformerKeys);
    return transformerKeys;
  }

  public List<Key<Emitter>> setEmitters(String[] classNames) throws CrawlConfigException {
    emitterKeys = newKeys(Emitter.class, classNames, emitterKeys);
    return emitterKeys;
  }

  /**
   * Keys get index = position in classNames, and each starts with an empty property map.
   */
  private <T extends Component> List<Key<T>> newKeys(Class<T> type, String[] classNames, List<Key<T>> old) throws CrawlConfigException {
    // The properties of every previous key in this list are removed.
    for (Key<T> k : old) {
      props.remove(k);
    }
    List<Key<T>> keys = new ArrayList<>();
    for (int i = 0; i < classNames.length; i++) {
      keys.add(newKey(type, classNames[i], i, null));
    }
    return keys;
  }

  private <T extends Component> Key<T> newKey(Class<T> type, String className, int index, Key<T> old) throws CrawlConfigException {
    try {
      // initialize=false loads the class without running its static initialisers. A LinkageError,
      // such as a class that fails to load, is reported like an unknown class.
      Class<?> clazz = Class.forName(className, false, CrawlConfig.class.getClassLoader());
      if (!type.isAssignableFrom(clazz)) {
        throw new CrawlConfigException("class", className + " is not a " + type.getName());
      }
    } catch (ClassNotFoundException | LinkageError e) {
      throw new CrawlConfigException("class", "Unknown class " + className, e);
    }
    // The old key is removed only after the new class passes the checks, so a bad name leaves the
    // previous component and its properties in place.
    if (null != old) {
      props.remove(old);
    }
    Key<T> key = new Key<>(type, className, index);
    // Setting the same class again creates an equal key, so its properties are cleared.
    props.put(key, new LinkedHashMap<>());
    return key;
  }

  public void set(Key<?> key, String name, Object value) {
    // The key must come from a setter and still be registered; otherwise props.get gives null and
    // the put throws NullPointerException.
    props.get(key).put(name, value);
  }

  public Key<CrawlController> getCrawlControllerKey() {
    return crawlControllerKey;
  }

  public Key<Store> getCrawlDBStoreKey() {
    return crawlDBStoreKey;
  }

  public Key<Fetcher> getFetcherKey() {
    return fetcherKey;
  }

  public Key<Parser> getParserKey() {
    return parserKey;
  }

  public List<Key<Transformer>> getTransformerKeys() {
    return transformerKeys;
  }

  public List<Key<Emitter>> getEmitterKeys() {
    return emitterKeys;
  }

  public <T extends Component> View<T> getView(Key<T> key) {
    // The owner class is looked up on each call; an unregistered key gives a null map, which View
    // replaces with an empty one.
    return new View<>(this, props.get(key), classOf(key.getClassName()), null);
  }

  /**
   * A global property, or the crawler's default for it; "__EMPTY__" reads as null.
   */
  public Object getGlobal(String name) {
    Map<String, Object> global = props.get(globalKey);
    // A value that is set wins even when it is "__EMPTY__", which then reads as null rather than
    // as the crawler default.
    return View.value(global.containsKey(name) ? global.get(name) : View.defaults(Crawler.class).get(name));
  }

  public boolean getGlobalBoolean(String name) {
    return View.toBoolean(getGlobal(name), false);
  }

  /**
   * The crawl database of this config, built once: the crawl and the crawl-database indexer share
   * it.
   */
  public synchronized Store getCrawlDBStore() throws ComponentInitException {
    // Being synchronized with a null check builds the store once, and later calls return the same
    // instance.
    if (null == crawlDBStore) {
      if (null == crawlDBStoreKey) {
        try {
          // Registers the in-memory default store with an empty property map.
          setCrawlDBStore(DEFAULT_CRAWLDB_STORE);
        } catch (CrawlConfigException e) {
          throw new ComponentInitException("No crawl database", e);
        }
      }
      // The field is assigned only after init succeeds, so a failed init is tried again on the
      // next call.
      Store store = ComponentFactory.newInstance(crawlDBStoreKey.getClassName(), Store.class);
      store.init(getView(crawlDBStoreKey));
      crawlDBStore = store;
    }
    return crawlDBStore;
  }

  public boolean hasLinkChecker() {
    return true;
  }

  /**
   * Built on first call from the global settings as they are then; changes made later are not seen
   * by the cached checker.
   */
  public synchronized LinkChecker getLinkChecker() {
    if (null == linkChecker) {
      linkChecker = new LinkChecker(this);
    }
    return linkChecker;
  }

  /**
   * The splitter for the global splitCSV and splitArchives settings, or null when both are off.
   */
  public Splitter getSplitter() {
    // Nothing is cached, so each call builds new splitter objects.
    List<Splitter> splitters = new ArrayList<>();
    Object csv = getGlobal("splitCSV");
    // CSV splitting needs a Map of CSV settings; any other value, true included, leaves it off.
    if (csv instanceof Map) {
      Map<?, ?> m = (Map<?, ?>) csv;
      // csvWithHeader is true when neither the map nor the global settings give it.
      splitters.add(new CSVSplitter(View.toStr(csvSetting(m, "csvFormat")), View.toBoolean(csvSetting(m, "csvWithHeader"), true),
          View.toStr(csvSetting(m, "csvIDColumn")), View.toStr(csvSetting(m, "csvDelimeterOverride")),
          View.toStr(csvSetting(m, "csvCommentOverride")), View.toStr(csvSetting(m, "csvCharacterSetOverride"))));
    }
    if (getGlobalBoolean("splitArchives")) {
      splitters.add(new ArchiveSplitter());
    }
    // The CSV splitter, when present, comes before the archive splitter in the list.
    return splitters.isEmpty() ? null : new RecursiveSplitter(splitters);
  }

  private Object csvSetting(Map<?, ?> csv, String name) {
    // An entry in the splitCSV map wins; otherwise the same-named global setting, or its default,
    // is used.
    return View.value(csv.containsKey(name) ? csv.get(name) : getGlobal(name));
  }

  /**
   * Checks every component's settings; all errors come back in one exception.
   */
  public void validateAllConfig() throws CrawlConfigException, ComponentInitException {
    // The first exception collects the messages of the later ones. Since its map is keyed by
    // property name, a later error on the same name replaces the earlier message.
    CrawlConfigException all = null;
    for (Key<?> key : props.keySet()) {
      if (key == globalKey) {
        continue;
      }
      // A new instance for each key, used only to call validateConfig on it.
      Component<?> c = ComponentFactory.newInstance(key.getClassName(), Component.class);
      try {
        c.validateConfig(getView((Key) key));
      } catch (CrawlConfigException e) {
        if (null == all) {
          all = e;
        } else {
          all.getPropertyToMessageMap().putAll(e.getPropertyToMessageMap());
        }
      }
    }
    if (null != all) {
      throw all;
    }
  }

  public Crawler buildCrawler() throws ComponentInitException {
    return new Crawler(this);
  }

  /**
   * Class names come from newKey, which has already loaded them, or from the global key, which
   * names Crawler.
   */
  private static Class<?> classOf(String className) {
    try {
      return Class.forName(className, false, CrawlConfig.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<Key<?>, Map<String, Object>> e : props.entrySet()) {
      Key<?> k = e.getKey();
      // The global section is printed as "crawler".
      sb.append(k == globalKey ? "crawler" : k.toString()).append(Utils.NEWLINE);
      for (Map.Entry<String, Object> p : e.getValue().entrySet()) {
        Object v = p.getValue();
        // Each property goes on its own tab-indented line.
        sb.append('\t').append(p.getKey()).append(" = ")
          .append(v instanceof String[] ? Arrays.toString((String[]) v) : String.valueOf(v)).append(Utils.NEWLINE);
      }
    }
    // trim drops the final newline.
    return sb.toString().trim();
  }

  /**
   * One component's view of the configuration. A value not set falls back to the @Property default
   * of the component's class; "__EMPTY__" reads as null; numbers, booleans and string arrays are
   * converted leniently.
   */
  public static class View<T> {

    /**
     * Defaults are read once per class and shared by all views; access goes through the
     * synchronized defaults().
     */
    private static final Map<Class<?>, Map<String, Object>> DEFAULTS = new HashMap<>();

    private final CrawlConfig config;
    private final Map<String, Object> props;
    private final Class<?> owner;
    /**
     * Set only for views made by forSubComponent.
     */
    private final View<?> parent;

    private View(CrawlConfig config, Map<String, Object> props, Class<?> owner, View<?> parent) {
      this.config = config;
      // A null map is replaced by an empty one, so get falls back to the class defaults.
      this.props = null == props ? Collections.emptyMap() : props;
      this.owner = owner;
      this.parent = parent;
    }

    /**
     * The sub-view shares its parent's config, so global settings and the link checker stay
     * reachable. With a null parent, globals come only from Crawler's defaults.
     */
    public static View forSubComponent(View parent, Class<?> owner, Map<String, Object> props) {
      return new View<>(null == parent ? null : parent.config, props, owner, parent);
    }

    /**
     * When a class's defaults fail to parse, nothing is cached, and each call throws
     * IllegalStateException again.
     */
    static synchronized Map<String, Object> defaults(Class<?> clazz) {
      return DEFAULTS.computeIfAbsent(clazz, c -> {
        try {
          return PropertyUtil.getAllPropertyDefaults(c);
        } catch (PropertyException e) {
          throw new IllegalStateException(e);
        }
      });
    }

    public Object get(String name) {
      // A name that is set to null reads as null and does not take the default, because
      // containsKey decides.
      return value(props.containsKey(name) ? props.get(name) : defaults(owner).get(name));
    }

    public Map<String, Object> getProperties() {
      return props;
    }

    public String getString(String name) {
      return toStr(get(name));
    }

    public String getString(String name, String def) {
      // def is used both when the value is unset and when it is "__EMPTY__".
      String s = getString(name);
      return null == s ? def : s;
    }

    public boolean getBoolean(String name) {
      return toBoolean(get(name), false);
    }

    public boolean getBoolean(String name, boolean def) {
      return toBoolean(get(name), def);
    }

    public Integer getInteger(String name) {
      return toInteger(get(name));
    }

    public long getLong(String name, long def) {
      Object v = get(name);
      // "42 " reads as 42; a non-numeric string throws NumberFormatException.
      return null == v ? def : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public String[] getStringArray(String name) {
      return toStringArray(get(name));
    }

    public Object getGlobal(String name) {
      // Without a config, only Crawler's declared defaults are visible.
      return null == config ? value(defaults(Crawler.class).get(name)) : config.getGlobal(name);
    }

    public boolean getGlobalBoolean(String name) {
      return toBoolean(getGlobal(name), false);
    }

    public Integer getGlobalInteger(String name) {
      return toInteger(getGlobal(name));
    }

    public String[] getGlobalStringArray(String name) {
      return toStringArray(getGlobal(name));
    }

    public String[] getGlobalStringArray(String name, String[] def) {
      String[] v = getGlobalStringArray(name);
      return null == v ? def : v;
    }

    public int getThreadCount() {
      Integer n = getGlobalInteger("fetchThreads");
      // A missing value or one below 1 gives 1 thread.
      return null == n || n < 1 ? 1 : n;
    }

    public String getID() {
      return null == config ? null : config.getID();
    }

    public CrawlConfig getFullConfig() {
      return config;
    }

    public View<?> getParent() {
      return parent;
    }

    public Splitter getSplitter() {
      return null == config ? null : config.getSplitter();
    }

    public boolean hasLinkChecker() {
      // True whenever the view has a config, which getLinkChecker then uses.
      return null != config;
    }

    public LinkChecker getLinkChecker() {
      return null == config ? null : config.getLinkChecker();
    }

    static Object value(Object v) {
      // Only the exact marker string becomes null.
      return Property.EMPTY.equals(v) ? null : v;
    }

    static String toStr(Object v) {
      if (null == v) {
        return null;
      }
      if (v instanceof String[]) {
        // An array is joined with commas: {"a","b"} gives "a,b".
        return String.join(",", (String[]) v);
      }
      return v.toString();
    }

    static boolean toBoolean(Object v, boolean def) {
      if (null == v) {
        return def;
      }
      // Only "true" in any case parses as true; "yes" and "1" give false.
      return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString().trim());
    }

    static Integer toInteger(Object v) {
      if (null == v) {
        return null;
      }
      // "3.9" parses through double and truncates to 3; a Long is narrowed by intValue.
      return v instanceof Number ? ((Number) v).intValue() : (int) Double.parseDouble(v.toString().trim());
    }

    static String[] toStringArray(Object v) {
      if (null == v) {
        return null;
      }
      if (v instanceof String[]) {
        // The stored array itself is returned, so changing it changes the config.
        return (String[]) v;
      }
      // Each element goes through String.valueOf, so a null element becomes "null".
      if (v instanceof Collection) {
        List<String> l = new ArrayList<>();
        for (Object o : (Collection<?>) v) {
          l.add(String.valueOf(o));
        }
        return l.toArray(new String[0]);
      }
      // Any other value becomes a one-element array; "a,b" is not split.
      return new String[]{v.toString()};
    }
  }
}
