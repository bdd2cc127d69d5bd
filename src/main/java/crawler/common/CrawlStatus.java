/*
 * Tracks a crawl's state and a fixed set of named counters, one AtomicLong per name in COUNTS,
 * created in the constructor. State is volatile, so other threads read the latest value set.
 * Counters are incremented through counter and read as a snapshot by getCounts.
 */
package crawler.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The state of a crawl and its counts.
 */
public class CrawlStatus {

  public enum State { IDLE, RUNNING, FINISHED, STOPPED, ABORTED, ERROR }

  /**
   * The constructor adds counters in this order into a LinkedHashMap, so counts are reported in
   * it.
   */
  public static final String[] COUNTS = {"fetchedItems", "newItems", "failedItems", "emittedItems", "discardedItems", "deletedItems"};

  private volatile State state = State.IDLE;
  private final Map<String, AtomicLong> counters = new LinkedHashMap<>();

  public CrawlStatus() {
    for (String name : COUNTS) {
      counters.put(name, new AtomicLong());
    }
  }

  /**
   * Returns null for any name not in COUNTS.
   */
  public AtomicLong counter(String name) {
    return counters.get(name);
  }

  /**
   * Each counter is read separately, so the snapshot is not atomic across counters while a crawl
   * runs.
   */
  public Map<String, Long> getCounts() {
    Map<String, Long> counts = new LinkedHashMap<>();
    counters.forEach((k, v) -> counts.put(k, v.get()));
    return counts;
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public boolean isRunning() {
    return state == State.RUNNING;
  }

  public boolean isFinished() {
    return state == State.FINISHED;
  }

  public boolean isStopped() {
    return state == State.STOPPED;
  }

  /**
   * An aborted crawl counts as an error too.
   */
  public boolean isError() {
    return state == State.ERROR || state == State.ABORTED;
  }

  @Override
  public String toString() {
    return state + " " + getCounts();
  }
}
