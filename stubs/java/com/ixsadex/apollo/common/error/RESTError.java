// Stand-in for the host platform's RESTError: only what the plug-in calls.
package com.ixsadex.apollo.common.error;

/** A failed host API call. An Error, not an Exception: the plug-in catches RESTError | Exception. */
public class RESTError extends Error {

  public RESTError(String message) {
    super(message);
  }

  public RESTError(String message, Throwable cause) {
    super(message, cause);
  }
}
