/*
 * Runs one crawl on a background thread. start() creates a worker pool and an emit pool, and run()
 * seeds the start links, then waits on the pending counter until every queued id has been handled.
 * Each worker task loads the id's CrawlItem from the store and decides whether to refetch it. It
 * then fetches, optionally splits and dedupes, buffers the content into chunks for the emit pool,
 * and queues its links one level deeper. The reached and skipped sets built during the run decide
 * what deleteUnreached removes after the final flush. init() must come before start(), and
 * shutdown() joins the crawl thread before shutting down the components and the store.
 */
package crawler.control.impl;

import crawler.common.ComponentFactory;
import crawler.common.ComponentInitException;
import crawler.common.Component;
import crawler.common.Content;
import crawler.common.CrawlItem;
import crawler.common.CrawlItemException;
import crawler.common.CrawlStatus;
import crawler.common.EmbeddedContentContainer;
import crawler.common.EmbeddedFetchItem;
import crawler.common.FetchItem;
import crawler.common.LinkChecker;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.refresh.RefreshPolicy;
import crawler.common.refresh.impl.ScriptRefreshPolicy;
import crawler.common.script.ArgsAndReturnType;
import crawler.common.script.ScriptRunner;
import crawler.common.script.ScriptRunnerException;
import crawler.common.splitter.Splitter;
import crawler.control.CrawlController;
import crawler.control.CrawlControllerException;
import crawler.crawldb.Store;
import crawler.emit.Emitter;
import crawler.fetch.Fetcher;
import crawler.parse.Parser;
import crawler.transform.Transformer;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The crawl loop. From the start links, each id is loaded from the crawl database, checked against
 * the recrawl rules, fetched, split, deduped, transformed and emitted; its links are followed while
 * the depth allows. At the end of a complete crawl the items no longer reached are deleted.
 */
public class DefaultCrawlController implements CrawlController {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultCrawlController.class);

  /**
   * Handed to callers through getStatus(). Worker and emit threads bump its counters
   * ("fetchedItems", "emittedItems"...), and its state is the crawl's outcome.
   */
  private final CrawlStatus status = new CrawlStatus();
  /**
   * Copy-on-write, so worker threads can add failures while a caller reads the list returned by
   * getExceptions().
   */
  private final List<Exception> exceptions = new CopyOnWriteArrayList<>();
  /**
   * Holds the components built by add() in init, in build order; shutdownComponents() shuts them
   * down and then shuts the store down separately.
   */
  private final List<Component<?>> components = new ArrayList<>();

  private CrawlConfig config;
  private CrawlConfig.View<CrawlController> view;
  private Store store;
  private Fetcher fetcher;
  private Parser parser;
  private final List<Transformer> transformers = new ArrayList<>();
  private final List<Emitter> emitters = new ArrayList<>();
  private LinkChecker linkChecker;
  private Splitter splitter;
  private RefreshPolicy refreshPolicy;
  private ScriptRunner rewriteLinkRunner;
  private ScriptRunner dedupeRunner;

  private Set<String> startLinks;
  /**
   * -1 means no limit for maxDepth, maxItems and refreshOlderThan (each is checked with >= 0).
   * deleteErrorsAfter and fetchDelayMS act only when above 0. chunkSize is clamped to at least 1.
   */
  private int maxDepth, maxItems, chunkSize, fetchDelayMS, deleteErrorsAfter, refreshOlderThan, aliasExpiration;
  private boolean refreshAll, refreshStartLinks, refreshErrors, forceRefresh, delete, retainOutlinks, retryEmit, fetchDelayPerHost;
  private boolean failFast, dedupe, dedupeSaveSignature, trackEmbeddedIDs, diagnosticMode, reevaluate;
  private String dedupeField;
  private String[] refreshIDPrefixes;
  private List<Pattern> refreshIDRegexes;

  /**
   * Every id queued in this crawl. The atomic add in enqueue is what keeps an id from being queued
   * twice, and deleteUnreached spares everything in this set.
   */
  private final Set<String> reached = ConcurrentHashMap.newKeySet();
  /**
   * Ids not refetched this crawl; deleteUnreached keeps their stored descendants even though they
   * were not reached.
   */
  private final Set<String> skipped = ConcurrentHashMap.newKeySet();
  /**
   * Dedupe signatures seen in this crawl, held only in memory, so duplicates are detected within
   * one crawl only.
   */
  private final Set<Long> signatures = ConcurrentHashMap.newKeySet();
  /**
   * Contents waiting for a full chunk; every access synchronizes on the list itself.
   */
  private final List<Content> emitBuffer = new ArrayList<>();
  /**
   * Tasks queued but not finished. It is also the monitor that run() waits on and that workers
   * notify after each decrement.
   */
  private final AtomicInteger pending = new AtomicInteger();
  private ExecutorService pool;
  private ExecutorService emitPool;
  /**
   * Keeps the first exception thrown by any emit task (compareAndSet drops later ones); flush()
   * rethrows it.
   */
  private final AtomicReference<Exception> emitError = new AtomicReference<>();
  /**
   * Per host, the earliest time the next fetch may start; guarded by its own lock in delayForHost.
   */
  private final Map<String, Long> nextFetchByHost = new HashMap<>();
  /**
   * Non-null once start() has run, which is how start() and abort() tell whether the crawl has
   * been started.
   */
  private Thread thread;
  /**
   * Volatile because abort, shutdown and fail set these from other threads. stopRequested stops
   * new enqueues and skips queued ids, aborted also makes run() return without flushing, and
   * maxItemsReached suppresses the deletion of unreached items.
   */
  private volatile boolean stopRequested, aborted, maxItemsReached;
  /**
   * Lets shutdownComponents do its work once, although both a failed init and shutdown() call it.
   */
  private boolean componentsShutdown;

  @Override
  public void init(CrawlConfig.View<CrawlController> view) throws ComponentInitException {
    this.view = view;
    this.config = view.getFullConfig();
    // Any failure while building components shuts down those already added. Other exception types
    // are wrapped so that init throws only ComponentInitException.
    try {
      store = config.getCrawlDBStore();
      // key() turns a missing fetcher key into an init failure: a fetcher is required, while a
      // parser is optional.
      fetcher = add(ComponentFactory.newInstance(key(config.getFetcherKey(), "fetcher").getClassName(), Fetcher.class), config.getFetcherKey());
      if (null != config.getParserKey()) {
        parser = add(ComponentFactory.newInstance(config.getParserKey().getClassName(), Parser.class), config.getParserKey());
      }
      for (CrawlConfig.Key<Transformer> k : config.getTransformerKeys()) {
        transformers.add(add(ComponentFactory.newInstance(k.getClassName(), Transformer.class), k));
      }
      for (CrawlConfig.Key<Emitter> k : config.getEmitterKeys()) {
        emitters.add(add(ComponentFactory.newInstance(k.getClassName(), Emitter.class), k));
      }
      linkChecker = config.getLinkChecker();
      splitter = config.getSplitter();
      String refreshScript = (String) view.getGlobal("refreshScript");
      // A missing or blank script leaves the policy or runner null, which the rest of the class
      // reads as "feature off".
      refreshPolicy = isBlank(refreshScript) ? null : new ScriptRefreshPolicy(refreshScript);
      String rewrite = (String) view.getGlobal("rewriteLinkScript");
      rewriteLinkRunner = isBlank(rewrite) ? null : new ScriptRunner(rewrite);
      String dedupeScript = (String) view.getGlobal("dedupeScript");
      dedupeRunner = isBlank(dedupeScript) ? null : new ScriptRunner(dedupeScript);
    } catch (ComponentInitException | ScriptRunnerException | RuntimeException e) {
      shutdownComponents();
      throw e instanceof ComponentInitException ? (ComponentInitException) e : new ComponentInitException(e.getMessage(), e);
    }
    // The LinkedHashSet drops duplicate start links but keeps their configured order, which is the
    // order they are queued in.
    startLinks = new LinkedHashSet<>(Arrays.asList(view.getGlobalStringArray("startLinks", new String[0])));
    maxDepth = intGlobal("depth", -1);
    maxItems = intGlobal("maxItems", -1);
    // Clamped to at least 1; with 1, each content is sent to the emit pool as soon as it is
    // processed.
    chunkSize = Math.max(1, intGlobal("chunkSize", 1));
    fetchDelayMS = intGlobal("fetchDelayMS", 0);
    fetchDelayPerHost = view.getGlobalBoolean("fetchDelayMSPerHost");
    deleteErrorsAfter = intGlobal("deleteErrorsAfter", -1);
    refreshOlderThan = intGlobal("refreshOlderThan", -1);
    aliasExpiration = intGlobal("aliasExpiration", 0);
    refreshAll = view.getGlobalBoolean("refreshAll");
    refreshStartLinks = view.getGlobalBoolean("refreshStartLinks");
    refreshErrors = view.getGlobalBoolean("refreshErrors");
    forceRefresh = view.getGlobalBoolean("forceRefresh");
    delete = view.getGlobalBoolean("delete");
    retainOutlinks = view.getGlobalBoolean("retainOutlinks");
    retryEmit = view.getGlobalBoolean("retryEmit");
    failFast = view.getGlobalBoolean("failFastOnStartLinkFailure");
    dedupe = view.getGlobalBoolean("dedupe");
    dedupeSaveSignature = view.getGlobalBoolean("dedupeSaveSignature");
    dedupeField = (String) view.getGlobal("dedupeField");
    trackEmbeddedIDs = view.getGlobalBoolean("trackEmbeddedIDs");
    diagnosticMode = view.getGlobalBoolean("diagnosticMode");
    reevaluate = view.getGlobalBoolean("reevaluateCrawlDBOnStart");
    refreshIDPrefixes = view.getGlobalStringArray("refreshIDPrefixes", new String[0]);
    refreshIDRegexes = new ArrayList<>();
    for (String r : view.getGlobalStringArray("refreshIDRegexes", new String[0])) {
      // Each pattern must match the whole id, since shouldRefresh uses matches() rather than
      // find().
      refreshIDRegexes.add(Pattern.compile(r));
    }
  }

  /**
   * Turns an absent key into an init failure whose message names the missing component.
   */
  private <T extends Component> CrawlConfig.Key<T> key(CrawlConfig.Key<T> key, String name) throws ComponentInitException {
    if (null == key) {
      throw new ComponentInitException("No " + name + " configured");
    }
    return key;
  }

  /**
   * Initialises the component with its own config view and registers it for shutdownComponents,
   * then returns it so it can be assigned in one step.
   */
  private <T extends Component> T add(T component, CrawlConfig.Key<?> key) throws ComponentInitException {
    component.init(config.getView((CrawlConfig.Key) key));
    components.add(component);
    return component;
  }

  /**
   * Falls back to def when the global is unset; for example, no "depth" gives -1, which means no
   * depth limit.
   */
  private int intGlobal(String name, int def) {
    Integer v = view.getGlobalInteger(name);
    return null == v ? def : v;
  }

  @Override
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
  }

  @Override
  public synchronized void start() throws CrawlControllerException {
    if (null != thread) {
      throw new CrawlControllerException("The crawl has already been started");
    }
    status.setState(CrawlStatus.State.RUNNING);
    pool = Executors.newFixedThreadPool(view.getThreadCount());
    emitPool = Executors.newFixedThreadPool(Math.max(1, intGlobal("emitThreads", 1)));
    thread = new Thread(this::run, "crawl-" + config.getID());
    thread.start();
  }

  private void run() {
    try {
      // Runs before anything is queued, so ids that no longer pass the link checker are deleted
      // before the crawl can reach them.
      if (reevaluate) {
        reevaluateCrawlDB();
      }
      for (String link : startLinks) {
        enqueue(link, null, 0, null);
      }
      // The wait is timed at 100 ms so that aborted is rechecked, because abort() never notifies.
      // A task queues its children before its own decrement, so the count reaches 0 only when no
      // work is left.
      synchronized (pending) {
        while (pending.get() > 0 && !aborted) {
          pending.wait(100);
        }
      }
      // An aborted crawl skips the flush and the deletion; abort() has already set the ABORTED
      // state.
      if (aborted) {
        return;
      }
      if (!status.isError()) {
        // flush() rethrows the first emit failure, which the catch below turns into the ERROR
        // state.
        flush();
        // Unreached items are deleted only after a crawl that ran to its natural end; a stop or
        // the maxItems cap leaves items unreached that still exist.
        if (!stopRequested && !maxItemsReached && delete) {
          deleteUnreached();
        }
      }
      if (!status.isError()) {
        status.setState(stopRequested ? CrawlStatus.State.STOPPED : CrawlStatus.State.FINISHED);
      }
    } catch (Exception e) {
      fail(e);
    } finally {
      // flush() has usually shut the emit pool already; calling shutdown again on an
      // ExecutorService has no effect.
      pool.shutdown();
      emitPool.shutdown();
    }
  }

  private void fail(Exception e) {
    // Failures after an abort are ignored, so the ABORTED state stays. Otherwise every failure is
    // recorded, and stopRequested ends the crawl after the tasks already running finish.
    if (!aborted) {
      LOG.error("Crawl failed", e);
      exceptions.add(e);
      status.setState(CrawlStatus.State.ERROR);
      stopRequested = true;
    }
  }

  private void enqueue(String id, String parentID, int depth, String signature) {
    // The set's atomic add lets only the first caller queue a given id.
    if (stopRequested || !reached.add(id)) {
      return;
    }
    // Incremented before execute, so the count cannot reach 0 between a parent queuing a child and
    // the child starting.
    pending.incrementAndGet();
    pool.execute(() -> {
      try {
        // A task queued before a stop still runs, but only to reach the decrement in finally.
        if (!stopRequested) {
          process(id, parentID, depth, signature);
        }
      } catch (Exception e) {
        fail(e);
      } finally {
        synchronized (pending) {
          pending.decrementAndGet();
          pending.notifyAll();
        }
      }
    });
  }

  private void process(String id, String parentID, int depth, String parentSignature) throws Exception {
    // A stored item was seen by an earlier crawl. A null one is new and is created with its parent
    // and with the signature the parent's links map gave for it.
    CrawlItem ci = store.get(id);
    boolean isNew = null == ci;
    if (isNew) {
      ci = new CrawlItem(id, parentID);
      ci.setContentSignature(parentSignature);
    }
    ci.setDepth(depth);
    FetchItem fi = new FetchItem(ci);
    fi.link();
    // With aliasExpiration 2, the marker redirects in the next two crawls (2 to 1, then 1 to 0).
    // At 0 the condition below lets it through, and it is fetched like any other id.
    if (isAliasMarker(ci) && ci.getBatchID() > 0) {
      // a known alias: its target is followed instead, until aliasExpiration crawls have passed
      ci.setBatchID(ci.getBatchID() - 1);
      store.put(ci);
      enqueue(ci.getOrigID(), parentID, depth, null);
      return;
    }
    // Stored items that no refresh rule selects are not fetched, but their stored links are still
    // followed. Recording them in skipped keeps their unreached descendants from deletion.
    if (!isNew && !isAliasMarker(ci) && !shouldRefresh(ci, startLinks.contains(id))) {
      skipped.add(id);
      fi.discard("Not refreshed", status.counter("discardedItems"));
      if (null != ci.getLinks()) {
        for (String link : ci.getLinks()) {
          enqueueChild(link, id, depth, null);
        }
      }
      return;
    }
    // The cap is checked before fetching; for example, maxItems 0 fetches nothing. Taking the id
    // out of reached means it no longer counts as reached this crawl.
    if (maxItems >= 0 && status.counter("fetchedItems").get() >= maxItems) {
      maxItemsReached = true;
      reached.remove(id);
      return;
    }
    if (fetchDelayMS > 0) {
      // The sleep holds this worker thread. With per-host spacing, the wait comes from
      // delayForHost.
      Thread.sleep(fetchDelayPerHost ? delayForHost(id) : fetchDelayMS);
    }
    if (diagnosticMode) {
      LOG.info("Fetching [ {} ] depth={} new={}", id, depth, isNew);
    }
    Content c;
    try {
      // Counted before fetching, so failed fetches also count toward fetchedItems and the maxItems
      // cap.
      status.counter("fetchedItems").incrementAndGet();
      if (isNew) {
        status.counter("newItems").incrementAndGet();
      }
      // A new item passes 0 as lastModified, so the fetcher has no date to compare against; a
      // stored item passes its stored date and signature.
      c = fetcher.fetch(id, isNew ? 0L : ci.getLastModified(), ci.getContentSignature());
    } catch (Exception e) {
      LOG.warn("Failed to fetch [ {} ]", id, e);
      status.counter("failedItems").incrementAndGet();
      fi.setError(new CrawlItemException(e.getClass().getName() + ": " + e.getMessage()));
      // A failed start link under failFastOnStartLinkFailure fails the whole crawl, and the item
      // is not stored.
      if (failFast && startLinks.contains(id)) {
        fail(new CrawlItemException("Failed to fetch start link " + id, e));
        return;
      }
      // With deleteErrorsAfter N, an item whose error count has reached N is deleted from the
      // emitters and the store instead of being kept.
      if (deleteErrorsAfter > 0 && ci.getErrorCount() >= deleteErrorsAfter) {
        deleteItem(id);
        return;
      }
      // Other fetch errors are stored on the item, and the crawl goes on without following its
      // links.
      store.put(ci);
      return;
    }
    // The DELETED sentinel is compared by identity: the fetcher reports the id gone, so the item
    // and its embedded ids are deleted.
    if (Content.DELETED == c) {
      deleteItem(id);
      return;
    }
    // With no content, the item is stored as discarded and none of its links are followed.
    if (null == c) {
      fi.discard("No content", status.counter("discardedItems"));
      store.put(ci);
      return;
    }
    // One timestamp serves as the fetch date, the emitted date and the content's fetched-date
    // field, so all three agree.
    long now = System.currentTimeMillis();
    fi.setFetchedID(c.getID());
    fi.clearError();
    fi.setFetched(true);
    fi.setFetchedDate(now);
    fi.setLastModified(c.getLastModified());
    fi.setContentSignature(c.getSignature());
    // The union of the link list and the links map's keys; the HashSet drops duplicates.
    Set<String> links = new HashSet<>();
    if (c.hasLinks()) {
      links.addAll(c.getLinks());
    }
    Map<String, String> linksMap = c.getLinksMap();
    if (null != linksMap) {
      links.addAll(linksMap.keySet());
    }
    if (retainOutlinks && (c.isDiscarded() || c.hasMapLinks()) && null != ci.getLinks()) {
      // an unchanged item (e.g. "Unmodified" on a 304) keeps and follows its stored outlinks, and
      // so does one whose links come with signatures (SharePoint: only the changes since a token)
      links.addAll(ci.getLinks());
    }
    fi.setLinks(links);
    boolean alias = fi.isAlias();
    fi.merge(retainOutlinks);
    if (alias) {
      // the link is kept as a marker pointing at the id the content came back under
      reached.add(c.getID());
      CrawlItem marker = new CrawlItem(id, parentID);
      marker.setOrigID(c.getID());
      marker.setBatchID(aliasExpiration);
      store.put(marker);
    }

    EmbeddedContentContainer ecc = c.getEmbeddedContent();
    String mimeType = c.hasField(Content.MIME_TYPE_FIELD) ? String.valueOf(c.getFirstFieldValue(Content.MIME_TYPE_FIELD)) : null;
    // Splitting happens only when the fetcher gave no embedded content, raw bytes exist, the
    // content is not discarded and the splitter accepts it. The callable builds a new stream over
    // the same bytes on each call.
    if (null == ecc && null != splitter && c.hasRawContent() && !c.isDiscarded() && splitter.shouldSplit(c.getID(), mimeType)) {
      final byte[] raw = c.getRawContent();
      ecc = splitter.split(c.getID(), mimeType, () -> new ByteArrayInputStream(raw), config);
      c.setDiscardMessage("Container");
    }
    if (null != ecc) {
      emitEmbedded(ci, ecc, depth, now);
    }
    // Discarded content is not emitted. Only one discarded without any links is added to skipped,
    // which keeps its stored descendants.
    if (c.isDiscarded()) {
      fi.discard(c.getDiscardMessage(), status.counter("discardedItems"));
      if (!c.hasLinks() && !c.hasMapLinks()) {
        // unchanged and listing nothing: what it led to last time stays
        skipped.add(id);
      }
    } else if (process(c, ci.getParentID(), now)) {
      ci.setEmittedDate(now);
    } else {
      fi.discard("Duplicate", status.counter("discardedItems"));
    }
    store.put(ci);
    for (String link : links) {
      // Each child receives the signature the links map holds for it, or null when there is no
      // map.
      enqueueChild(link, ci.getID(), depth, null == linksMap ? null : linksMap.get(link));
    }
  }

  /**
   * True for the markers process() stores for an alias: never fetched, with an origID that names a
   * different id.
   */
  private static boolean isAliasMarker(CrawlItem ci) {
    return !ci.isFetched() && null != ci.getOrigID() && !ci.getOrigID().equals(ci.getID());
  }

  private void enqueueChild(String link, String parentID, int depth, String signature) throws ScriptRunnerException {
    // With maxDepth 1, start links (depth 0) queue children at depth 1, but those children queue
    // nothing because 2 > 1.
    if (maxDepth >= 0 && depth + 1 > maxDepth) {
      return;
    }
    if (null != rewriteLinkRunner) {
      // The script may return null, which drops the link; the legality check applies to the
      // rewritten link.
      link = rewriteLinkRunner.runFuntion("rewriteLink", new ScriptArgs<>(String.class, link));
    }
    if (null != link && linkChecker.isLegalLink(link)) {
      enqueue(link, parentID, depth + 1, signature);
    }
  }

  /**
   * Each embedded entry becomes its own document. With trackEmbeddedIDs the entries are recorded
   * on the container, and entries gone since the last crawl are deleted.
   */
  private void emitEmbedded(CrawlItem ci, EmbeddedContentContainer ecc, int depth, long now) throws Exception {
    // The container's id, depth and last-modified date are set before open().
    ecc.setContainer(ci.getID(), depth, ci.getLastModified(), null);
    Set<String> ids = new HashSet<>();
    ecc.open();
    try {
      while (ecc.hasNext()) {
        EmbeddedFetchItem efi = new EmbeddedFetchItem(ecc, ecc.next(), now);
        ids.add(efi.getID());
        // Embedded ids go into reached, so deleteUnreached keeps them; they are not written to the
        // store themselves.
        reached.add(efi.getID());
        if (!process(efi.getContent(), ci.getID(), now)) {
          status.counter("discardedItems").incrementAndGet();
        }
      }
    } finally {
      // Closed in finally, even when processing an entry throws.
      ecc.close();
    }
    if (trackEmbeddedIDs) {
      // The previous ids minus the current ones: for example, stored [a, b, c] and now {a, c}
      // deletes b. The list is then replaced and saved when the caller puts the item.
      List<String> gone = new ArrayList<>(ci.getEmbeddedIDs());
      gone.removeAll(ids);
      if (!gone.isEmpty()) {
        delete(gone);
      }
      ci.getEmbeddedIDs().clear();
      ci.getEmbeddedIDs().addAll(ids);
    }
  }

  /**
   * Parses, transforms, dedupes and queues one content for emitting; false for a duplicate.
   */
  private boolean process(Content c, String parentID, long now) throws Exception {
    if (null != parser) {
      // Parsing comes before dedupe, so fields the parser adds are available to signature() and to
      // the transformers.
      parser.parse(c);
    }
    if (dedupe && c.isDedupeable()) {
      long sig = signature(c);
      // The set's add fails for a signature already seen. The first content to arrive is kept, and
      // which one that is depends on thread timing.
      if (!signatures.add(sig)) {
        return false;
      }
      if (dedupeSaveSignature) {
        c.setString(Content.SIGNATURE_FIELD, Long.toHexString(sig));
      }
    }
    c.setString(Content.ID_FIELD, c.getID());
    c.setLong(Content.FETCHED_DATE_FIELD, now);
    // A parent field that is already set, for example by the fetcher, is kept.
    if (null != parentID && !c.hasField(Content.PARENT_FIELD)) {
      c.setString(Content.PARENT_FIELD, parentID);
    }
    for (Transformer t : transformers) {
      t.transform(c);
    }
    List<Content> chunk = null;
    // The chunk is copied and the buffer cleared under the lock, and the chunk is submitted
    // outside it. With chunkSize 3, the third add triggers a submit.
    synchronized (emitBuffer) {
      emitBuffer.add(c);
      if (emitBuffer.size() >= chunkSize) {
        chunk = new ArrayList<>(emitBuffer);
        emitBuffer.clear();
      }
    }
    if (null != chunk) {
      submitEmit(chunk);
    }
    return true;
  }

  /**
   * The wait before fetching an id so that fetches from one host are fetchDelayMS apart.
   */
  private long delayForHost(String id) {
    String host;
    try {
      host = String.valueOf(new URI(id).getHost());
    } catch (URISyntaxException e) {
      host = "null";
    }
    synchronized (nextFetchByHost) {
      long now = System.currentTimeMillis();
      // The slot is reserved under the lock before sleeping, so concurrent workers get staggered
      // times. With a 1000 ms delay and two calls at t=0, the first waits 0 and stores 1000, and
      // the second waits 1000 and stores 2000.
      long next = Math.max(now, nextFetchByHost.getOrDefault(host, 0L));
      nextFetchByHost.put(host, next + fetchDelayMS);
      return next - now;
    }
  }

  /**
   * Chunks are emitted by emitThreads threads; the first failure is thrown when the crawl flushes.
   */
  private void submitEmit(List<Content> chunk) {
    // Exceptions stay inside the pool task; only the first is kept, for flush() to throw.
    emitPool.execute(() -> {
      try {
        emit(chunk);
      } catch (Exception e) {
        emitError.compareAndSet(null, e);
      }
    });
  }

  private long signature(Content c) throws Exception {
    if (null != dedupeRunner) {
      Object s = dedupeRunner.runFuntion("genSignature", new ScriptArgs<>(Object.class, c));
      // The script's result as a string, hashed with the 32-bit String hash and widened to long.
      return String.valueOf(s).hashCode();
    }
    if (null != dedupeField) {
      return String.valueOf(c.getFieldValue(dedupeField)).hashCode();
    }
    byte[] raw = c.getRawContent();
    // The raw bytes' hash is mixed with their length; content without raw bytes gets 0.
    return null == raw ? 0L : Arrays.hashCode(raw) * 31L + raw.length;
  }

  private void flush() throws Exception {
    List<Content> chunk;
    synchronized (emitBuffer) {
      // Sends the last, partial chunk before the emit pool is shut down.
      chunk = new ArrayList<>(emitBuffer);
      emitBuffer.clear();
    }
    if (!chunk.isEmpty()) {
      submitEmit(chunk);
    }
    emitPool.shutdown();
    // Waits with no practical timeout, so every chunk is emitted before unreached items are
    // deleted.
    emitPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    if (null != emitError.get()) {
      throw emitError.get();
    }
  }

  /**
   * A failed chunk is sent again one document at a time when retryEmit is on.
   */
  private void emit(List<Content> chunk) throws Exception {
    try {
      // Each emitter receives the whole chunk in turn, and emittedItems counts the chunk only when
      // all emitters succeed.
      for (Emitter e : emitters) {
        e.emit(chunk);
      }
      status.counter("emittedItems").addAndGet(chunk.size());
    } catch (Exception e) {
      // For example, a failed chunk of 5 is resent as 5 single documents. Emitters that took the
      // chunk before the failure receive those documents again, and a single document that fails
      // again is thrown.
      if (!retryEmit || chunk.size() == 1) {
        throw e;
      }
      for (Content c : chunk) {
        emit(Collections.singletonList(c));
      }
    }
  }

  private void deleteItem(String id) throws Exception {
    CrawlItem ci = store.get(id);
    // A stored item's embedded ids are deleted along with it, first from the emitters and then
    // from the store.
    List<String> ids = new ArrayList<>(Collections.singletonList(id));
    if (null != ci) {
      ids.addAll(ci.getEmbeddedIDs());
    }
    delete(ids);
    store.remove(id);
  }

  private void delete(List<String> ids) throws Exception {
    for (Emitter e : emitters) {
      e.delete(ids);
    }
    // Counts every id sent, embedded ones included.
    status.counter("deletedItems").addAndGet(ids.size());
  }

  private boolean shouldRefresh(CrawlItem ci, boolean isStartLink) {
    // The first rule that matches wins, with the refresh script asked last.
    if (forceRefresh || refreshAll || (refreshStartLinks && isStartLink) || (refreshErrors && ci.isError())) {
      return true;
    }
    // refreshOlderThan is in seconds; for example, 3600 refetches items fetched more than an hour
    // ago.
    if (refreshOlderThan >= 0 && System.currentTimeMillis() - ci.getFetchedDate() > refreshOlderThan * 1000L) {
      return true;
    }
    for (String p : refreshIDPrefixes) {
      if (ci.getID().startsWith(p)) {
        return true;
      }
    }
    for (Pattern p : refreshIDRegexes) {
      if (p.matcher(ci.getID()).matches()) {
        return true;
      }
    }
    return null != refreshPolicy && refreshPolicy.shouldRefresh(ci);
  }

  /**
   * Deletes what the crawl database holds and this crawl did not reach, except items below one
   * that was not refreshed, or that was discarded without giving links.
   */
  private void deleteUnreached() throws Exception {
    Set<String> kept = new HashSet<>(skipped);
    List<String> gone = new ArrayList<>();
    boolean changed = true;
    // Repeats until no pass adds anything. With A skipped, B stored under A and C under B, the
    // passes add B and then C, whatever order getIDs gives.
    while (changed) {
      changed = false;
      for (String id : store.getIDs()) {
        CrawlItem ci = store.get(id);
        if (!reached.contains(id) && !kept.contains(id) && null != ci.getParentID() && kept.contains(ci.getParentID())) {
          kept.add(id);
          changed = true;
        }
      }
    }
    for (String id : store.getIDs()) {
      if (!reached.contains(id) && !kept.contains(id)) {
        gone.add(id);
      }
    }
    for (String id : gone) {
      // Alias markers were never emitted, so they are only removed from the store.
      if (isAliasMarker(store.get(id))) {
        store.remove(id);
      } else {
        deleteItem(id);
      }
    }
  }

  private void reevaluateCrawlDB() throws Exception {
    for (String id : store.getIDs()) {
      if (!linkChecker.isLegalLink(id)) {
        deleteItem(id);
      }
    }
  }

  @Override
  public void abort() throws CrawlControllerException {
    if (null == thread) {
      throw new CrawlControllerException("The crawl has not been started");
    }
    aborted = true;
    stopRequested = true;
    pool.shutdownNow();
    emitPool.shutdownNow();
    exceptions.add(new CrawlControllerException("The crawl was aborted"));
    status.setState(CrawlStatus.State.ABORTED);
  }

  /**
   * Stops a running crawl (it ends STOPPED), waits for it and shuts the components down, once.
   */
  @Override
  public void shutdown() {
    if (null != thread) {
      // Only a running crawl is told to stop, so a FINISHED or ERROR state is left as it is.
      if (status.isRunning()) {
        stopRequested = true;
      }
      try {
        // Waits for run() to end; its finally shuts down the worker pool, and awaitTermination
        // gives tasks still running up to a minute.
        thread.join();
        pool.awaitTermination(1, TimeUnit.MINUTES);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    shutdownComponents();
  }

  /**
   * Synchronized with a flag so it runs once. A RuntimeException from one component is logged, so
   * the rest and the store are still shut down.
   */
  private synchronized void shutdownComponents() {
    if (componentsShutdown) {
      return;
    }
    componentsShutdown = true;
    for (Component<?> c : components) {
      try {
        c.shutdown();
      } catch (RuntimeException e) {
        LOG.warn("Failed to shut down {}", c.getClass().getName(), e);
      }
    }
    if (null != store) {
      store.shutdown();
    }
  }

  @Override
  public CrawlStatus getStatus() {
    return status;
  }

  @Override
  public List<Exception> getExceptions() {
    return exceptions;
  }

  private static boolean isBlank(String s) {
    return null == s || s.trim().isEmpty();
  }

  /**
   * One argument handed to a script function, with the type it must return.
   */
  private static final class ScriptArgs<T> extends ArgsAndReturnType<T> {
    private final Class<T> returnType;
    private final Object[] args;

    private ScriptArgs(Class<T> returnType, Object arg) {
      this.returnType = returnType;
      // The script receives exactly one argument; validateArgs makes no checks.
      this.args = new Object[]{arg};
    }

    @Override
    public Class<T> getReturnType() {
      return returnType;
    }

    @Override
    public Object[] getArgs() {
      return args;
    }

    @Override
    public void validateArgs() {
    }
  }
}
