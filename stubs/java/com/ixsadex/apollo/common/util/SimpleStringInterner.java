// Stand-in for the host platform's SimpleStringInterner: only what the plug-in calls.
package com.ixsadex.apollo.common.util;

/** Shares equal strings; this one uses String.intern(). */
public class SimpleStringInterner {

  public static final SimpleStringInterner DEFAULT_INTERNER = new SimpleStringInterner();

  public String intern(String s) {
    return s == null ? null : s.intern();
  }
}
