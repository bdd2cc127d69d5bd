// Stand-in for the host platform's JobStatus: only what the plug-in calls.
package com.ixsadex.common.models;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * State and counters of one job, safe to share between threads. A new status is RUNNING; failed
 * and end simply overwrite the state.
 */
public class JobStatus {

  public static enum State {
    RUNNING, FINISHED, STOPPED, ABORTED, EXCEPTION
  }

  private State state = State.RUNNING;
  private transient Throwable throwable;
  private final Map<String, Long> counters = new LinkedHashMap<>();

  public synchronized void failed(Throwable t) {
    state = State.EXCEPTION;
    throwable = t;
  }

  public synchronized void end(State endState) {
    state = endState;
  }

  public synchronized boolean isOneOf(State... states) {
    return Arrays.asList(states).contains(state);
  }

  public synchronized void setCounter(String name, long value) {
    counters.put(name, value);
  }

  /** A copy of the counters, in the order they were first set. */
  public synchronized Map<String, Long> getCounters() {
    return new LinkedHashMap<>(counters);
  }

  public synchronized State getState() {
    return state;
  }

  public synchronized Throwable getThrowable() {
    return throwable;
  }

  @Override
  public synchronized String toString() {
    return "JobStatus[state=" + state + ", counters=" + counters
      + (throwable == null ? "" : ", throwable=" + throwable) + "]";
  }
}
