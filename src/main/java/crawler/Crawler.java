/*
 * Declares the crawler's global configuration keys as String constants, each annotated with its
 * type, default, title and description, and builds the crawl controller for one crawl. A data
 * source's bare property keys are set as global properties by AndaUtils, so a property named
 * "depth" reaches DEPTH. The constructor takes the controller key from the config, registering the
 * default controller when none is set. It creates the controller by class name through
 * ComponentFactory and initializes it with the config's view for that key. The Crawler holds
 * nothing but that controller.
 */
package crawler;

import crawler.common.ComponentFactory;
import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.Property.Type;
import crawler.control.CrawlController;

/**
 * One crawl built from a CrawlConfig. Its constants declare the global crawler properties.
 */
public class Crawler {

  /**
   * The only key here without a defaultValue. A list given for it is turned into a String[] by
   * AndaUtils.convert, matching STRING_ARRAY.
   */
  @Property(type = Type.STRING_ARRAY, title = "Start Links", desc = "The ids or URLs the crawl starts from.")
  public static final String START_LINKS = "startLinks";

  // Link discovery
  @Property(type = Type.BOOLEAN, defaultValue = "true", title = "Restrict to start-link tree", desc = "Only follow links under the tree of a start link.")
  public static final String RESTRICT_TO_TREE = "restrictToTree";
  /**
   * Both tree refinements default to false, so by default the tree check compares whole links,
   * scheme and port included.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "false", title = "Allow subdomains", desc = "With the tree restriction, also follow links to subdomains of a start link's host.")
  public static final String RESTRICT_TO_TREE_ALLOW_SUBDOMAINS = "restrictToTreeAllowSubdomains";
  /**
   * Takes effect only together with restrictToTree, which defaults to true.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "false", title = "Restrict by host and path", desc = "With the tree restriction, compare host and path only, ignoring the scheme and port.")
  public static final String RESTRICT_TO_TREE_USE_HOST_AND_PATH = "restrictToTreeUseHostAndPath";
  @Property(type = Type.STRING_ARRAY, defaultValue = "__EMPTY__", title = "Ignored host prefixes", desc = "Host prefixes (such as www.) ignored when comparing hosts for the tree restriction.")
  public static final String RESTRICT_TO_TREE_IGNORED_HOST_PREFIXES = "restrictToTreeIgnoredHostPrefixes";

  // Limit documents
  @Property(type = Type.INTEGER, defaultValue = "-1", title = "Max crawl depth", desc = "Number of levels to follow from a start link; -1 for no limit.")
  public static final String DEPTH = "depth";
  /**
   * With both this and DEPTH at -1, neither the item count nor the depth bounds the crawl.
   */
  @Property(type = Type.INTEGER, defaultValue = "-1", title = "Max items", desc = "Number of items to fetch; -1 for no limit.")
  public static final String MAX_ITEMS = "maxItems";
  /**
   * Extension and regex filters on the include side narrow what is fetched. The exclude keys below
   * remove items from it.
   */
  @Property(type = Type.STRING_ARRAY, defaultValue = "__EMPTY__", title = "Included file extensions", desc = "Only items with one of these extensions are fetched.")
  public static final String INCLUDE_EXTENSIONS = "includeExtensions";
  @Property(type = Type.STRING_ARRAY, defaultValue = "__EMPTY__", title = "Inclusive regexes", desc = "Only items matching one of these regular expressions are fetched.")
  public static final String INCLUDE_REGEXES = "includeRegexes";
  /**
   * Exclusions are listed separately from inclusions, so both sides can be set at once.
   */
  @Property(type = Type.STRING_ARRAY, defaultValue = "__EMPTY__", title = "Excluded file extensions", desc = "Items with one of these extensions are not fetched.")
  public static final String EXCLUDE_EXTENSIONS = "excludeExtensions";
  @Property(type = Type.STRING_ARRAY, defaultValue = "__EMPTY__", title = "Exclusive regexes", desc = "Items matching one of these regular expressions are not fetched.")
  public static final String EXCLUDE_REGEXES = "excludeRegexes";
  /**
   * Deletion here concerns items unreached in a crawl. Repeated failures are governed by the next
   * key.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "true", title = "Remove stray documents", desc = "Delete the documents of items that a crawl no longer reaches.")
  public static final String DELETE = "delete";
  /**
   * CrawlItem tracks a run of failed crawls in its error count. setError adds one per call and
   * clearError resets it to 0.
   */
  @Property(type = Type.INTEGER, defaultValue = "-1", title = "Delete after errors", desc = "Delete an item's document after this many failed crawls in a row; -1 never.")
  public static final String DELETE_ERRORS_AFTER = "deleteErrorsAfter";

  // Complex documents
  @Property(type = Type.OBJECT, defaultValue = "__EMPTY__", title = "Split CSV files", desc = "Index each row of a CSV file as a document.")
  public static final String SPLIT_CSV = "splitCSV";
  /**
   * Only the four allowedValues are accepted, and "default" is both the default and one of them.
   */
  @Property(type = Type.STRING, defaultValue = "default", allowedValues = {"default", "excel", "mysql", "rfc"}, title = "CSV format", desc = "The dialect of the CSV files.")
  public static final String CSV_FORMAT = "csvFormat";
  /**
   * With a header, column names are taken from the first row rather than treated as data.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "true", title = "CSV with header", desc = "The first row names the columns.")
  public static final String CSV_WITH_HEADER = "csvWithHeader";
  /**
   * Set this when rows need stable document ids, naming a column from the header.
   */
  @Property(type = Type.STRING, defaultValue = "__EMPTY__", title = "CSV id column", desc = "The column whose value is the id of a row's document.")
  public static final String CSV_ID_COLUMN = "csvIDColumn";
  /**
   * Data-source properties must spell the key exactly as this string value.
   */
  @Property(type = Type.STRING, defaultValue = "__EMPTY__", title = "CSV delimiter", desc = "Overrides the format's delimiter.")
  public static final String CSV_DELIMITER_OVERRIDE = "csvDelimeterOverride";
  @Property(type = Type.STRING, defaultValue = "__EMPTY__", title = "CSV comment character", desc = "Overrides the format's comment character.")
  public static final String CSV_COMMENT_OVERRIDE = "csvCommentOverride";
  /**
   * Only consulted when splitting CSV files, like the other csv keys.
   */
  @Property(type = Type.STRING, defaultValue = "__EMPTY__", title = "CSV character set", desc = "Overrides the detected character set.")
  public static final String CSV_CHARACTER_SET_OVERRIDE = "csvCharacterSetOverride";
  /**
   * On by default, unlike CSV splitting, whose default is empty.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "true", title = "Split archives", desc = "Index each entry of an archive (zip, tar...) as a document.")
  public static final String SPLIT_ARCHIVES = "splitArchives";

  // Crawl performance
  @Property(type = Type.INTEGER, defaultValue = "1", title = "Emit chunk size", desc = "Documents sent to the emitters at a time.")
  public static final String CHUNK_SIZE = "chunkSize";
  /**
   * Raising this parallelises fetching. It is independent of EMIT_THREADS.
   */
  @Property(type = Type.INTEGER, defaultValue = "1", title = "Fetch threads", desc = "Items fetched at the same time.")
  public static final String FETCH_THREADS = "fetchThreads";
  /**
   * The default of 0 means fetches run back to back. For example, 500 pauses half a second.
   */
  @Property(type = Type.INTEGER, defaultValue = "0", title = "Fetch delay (ms)", desc = "Pause between fetches.")
  public static final String FETCH_DELAY_MS = "fetchDelayMS";
  /**
   * False gives each fetch thread its own pause. True shares the pause per host across threads.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "false", title = "Fetch delay per host", desc = "Apply the fetch delay per host rather than per thread.")
  public static final String FETCH_DELAY_MS_PER_HOST = "fetchDelayMSPerHost";
  /**
   * Each emit thread sends one chunk of CHUNK_SIZE documents.
   */
  @Property(type = Type.INTEGER, defaultValue = "1", title = "Emit threads", desc = "Chunks sent to the emitters at the same time.")
  public static final String EMIT_THREADS = "emitThreads";
  /**
   * With the default CHUNK_SIZE of 1, a failed chunk is already a single document.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "true", title = "Retry emits", desc = "Send a failed chunk again one document at a time.")
  public static final String RETRY_EMIT = "retryEmit";
  /**
   * When false, a start-link failure is recorded and the crawl goes on.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "true", title = "Fail on start-link failure", desc = "End the crawl in error when a start link cannot be fetched.")
  public static final String FAIL_FAST_ON_START_LINK_FAILURE = "failFastOnStartLinkFailure";

  // Dedupe
  @Property(type = Type.BOOLEAN, defaultValue = "false", title = "Dedupe", desc = "Discard documents whose signature was already emitted.")
  public static final String DEDUPE = "dedupe";
  /**
   * Only meaningful when dedupe is on, which is off by default.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "false", title = "Save dedupe signature", desc = "Store the dedupe signature in a field of the document.")
  public static final String DEDUPE_SAVE_SIGNATURE = "dedupeSaveSignature";
  /**
   * When set, two documents with equal values in this field count as duplicates even if their raw
   * content differs.
   */
  @Property(type = Type.STRING, defaultValue = "__EMPTY__", title = "Dedupe field", desc = "The field the signature is computed from, instead of the raw content.")
  public static final String DEDUPE_FIELD = "dedupeField";
  /**
   * The script is stored as configuration text of type SCRIPT and must define genSignature.
   */
  @Property(type = Type.SCRIPT, defaultValue = "__EMPTY__", title = "Dedupe script", desc = "A script whose function genSignature(content) returns the signature.")
  public static final String DEDUPE_SCRIPT = "dedupeScript";

  // Recrawl rules
  @Property(type = Type.BOOLEAN, defaultValue = "true", title = "Recrawl all items", desc = "Fetch every known item again on each crawl.")
  public static final String REFRESH_ALL = "refreshAll";
  /**
   * Defaults to true, so the narrower recrawl rules below matter once this is false.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "false", title = "Recrawl start links", desc = "Fetch the start links again on each crawl.")
  public static final String REFRESH_START_LINKS = "refreshStartLinks";
  /**
   * Failed items are those whose record carries an error in the crawl database.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "false", title = "Recrawl errors", desc = "Fetch items that failed again on each crawl.")
  public static final String REFRESH_ERRORS = "refreshErrors";
  /**
   * Measured in seconds: 86400 refetches items last fetched more than a day earlier.
   */
  @Property(type = Type.INTEGER, defaultValue = "-1", title = "Recrawl older than (s)", desc = "Fetch items fetched longer ago than this again; -1 off.")
  public static final String REFRESH_OLDER_THAN = "refreshOlderThan";
  /**
   * Matching is by plain prefix, while the next key uses regular expressions.
   */
  @Property(type = Type.STRING_ARRAY, defaultValue = "__EMPTY__", title = "Recrawl id prefixes", desc = "Fetch items whose id starts with one of these again.")
  public static final String REFRESH_ID_PREFIXES = "refreshIDPrefixes";
  @Property(type = Type.STRING_ARRAY, defaultValue = "__EMPTY__", title = "Recrawl id regexes", desc = "Fetch items whose id matches one of these again.")
  public static final String REFRESH_ID_REGEXES = "refreshIDRegexes";
  /**
   * The script's arguments mirror the CrawlItem fields id, depth, lastModified, fetchedDate,
   * emittedDate and error.
   */
  @Property(type = Type.SCRIPT, defaultValue = "__EMPTY__", title = "Recrawl script", desc = "A script whose function shouldRefresh(id, depth, lastModified, fetchedDate, emittedDate, error) decides.")
  public static final String REFRESH_SCRIPT = "refreshScript";
  /**
   * Unlike the recrawl rules, this concerns emitting rather than fetching.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "false", title = "Force recrawl", desc = "Emit items again even when they did not change.")
  public static final String FORCE_REFRESH = "forceRefresh";

  // Crawl history
  @Property(type = Type.BOOLEAN, defaultValue = "false", title = "Retain outlinks", desc = "Keep each item's links in the crawl database.")
  public static final String RETAIN_OUTLINKS = "retainOutlinks";
  /**
   * Counted in crawls: with 3, an alias is checked again after three crawls.
   */
  @Property(type = Type.INTEGER, defaultValue = "3", title = "Alias expiration", desc = "Crawls after which an alias (an id that resolved to another) is checked again.")
  public static final String ALIAS_EXPIRATION = "aliasExpiration";
  /**
   * Lets changed include and exclude rules apply to ids already in the crawl database.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "false", title = "Reevaluate crawl database", desc = "Check the ids in the crawl database against the link rules at the start of a crawl.")
  public static final String REEVALUATE_CRAWLDB_ON_START = "reevaluateCrawlDBOnStart";

  // Security
  @Property(type = Type.OBJECT, defaultValue = "__EMPTY__", title = "Enable security trimming", desc = "Attach access-control lists to the documents.")
  public static final String ENABLE_SECURITY_TRIMMING = "enable_security_trimming";

  // Other
  @Property(type = Type.SCRIPT, defaultValue = "__EMPTY__", title = "Rewrite links script", desc = "A script whose function rewriteLink(link) returns the link to follow.")
  public static final String REWRITE_LINK_SCRIPT = "rewriteLinkScript";
  /**
   * Only the amount of logging changes.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "false", title = "Diagnostic mode", desc = "Log more about each item.")
  public static final String DIAGNOSTIC_MODE = "diagnosticMode";
  /**
   * The single default element "*" stands for any scheme. Listing schemes restricts links to
   * those.
   */
  @Property(type = Type.STRING_ARRAY, defaultValue = "*", title = "Legal URI schemes", desc = "Link schemes the crawl follows; * for any.")
  public static final String LEGAL_URI_SCHEMES = "legalURISchemes";
  /**
   * CrawlItem keeps container entries in its embeddedIDs set, which the Solr indexer writes as
   * embeddedIDs_ss.
   */
  @Property(type = Type.BOOLEAN, defaultValue = "true", title = "Track embedded ids", desc = "Remember the entries of containers so entries gone from one are deleted.")
  public static final String TRACK_EMBEDDED_IDS = "trackEmbeddedIDs";

  /**
   * Created once in the constructor, and final, so a Crawler stays bound to one controller.
   */
  private final CrawlController crawlController;

  /**
   * If registering the default controller fails, the CrawlConfigException is wrapped in a
   * ComponentInitException.
   */
  public Crawler(CrawlConfig config) throws ComponentInitException {
    CrawlConfig.Key<CrawlController> key = config.getCrawlControllerKey();
    if (null == key) {
      try {
        key = config.setCrawlController(CrawlConfig.DEFAULT_CRAWL_CONTROLLER);
      } catch (CrawlConfigException e) {
        throw new ComponentInitException("No crawl controller", e);
      }
    }
    // Fails with ComponentInitException if the class cannot be loaded or constructed, or is not
    // both a CrawlController and a Component.
    crawlController = ComponentFactory.newInstance(key.getClassName(), CrawlController.class);
    // The controller sees only the view for its own key, not the whole configuration.
    crawlController.init(config.getView(key));
  }

  /**
   * Callers drive the crawl through this controller.
   */
  public CrawlController getCrawlController() {
    return crawlController;
  }
}
