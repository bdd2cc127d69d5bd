// Stand-in for the host platform's ConnectorException: only what the plug-in calls.
package com.ixsadex.connectors;

public class ConnectorException extends Exception {

  public ConnectorException(String message) {
    super(message);
  }

  public ConnectorException(String message, Throwable cause) {
    super(message, cause);
  }

  public ConnectorException(Throwable cause) {
    super(cause);
  }
}
