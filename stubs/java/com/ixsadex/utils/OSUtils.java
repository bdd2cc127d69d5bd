// Stand-in for the host platform's OSUtils: only what the plug-in calls.
package com.ixsadex.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * OS checks and process lookups through ProcessHandle. A process matches a path when its command
 * line contains it.
 */
public final class OSUtils {

  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

  private OSUtils() {
  }

  public static boolean isWindows() {
    return OS_NAME.startsWith("windows");
  }

  public static boolean isMac() {
    return OS_NAME.startsWith("mac");
  }

  /** Returns a new mutable set of the ids of processes whose command line contains the text. */
  public static Set<Integer> getProcessIds(String commandLinePart) {
    Set<Integer> pids = new HashSet<>();
    ProcessHandle.allProcesses()
      .filter(p -> p.info().commandLine().orElse("").contains(commandLinePart))
      .forEach(p -> pids.add((int) p.pid()));
    return pids;
  }

  /** Like getProcessIds(String), keeping only the children of parentPid. */
  public static Set<Integer> getProcessIds(String commandLinePart, int parentPid) {
    Set<Integer> pids = new HashSet<>();
    ProcessHandle.allProcesses()
      .filter(p -> p.parent().map(parent -> parent.pid() == parentPid).orElse(false))
      .filter(p -> p.info().commandLine().orElse("").contains(commandLinePart))
      .forEach(p -> pids.add((int) p.pid()));
    return pids;
  }

  public static void killPid(int pid) {
    ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
  }
}
