// Stand-in for the host platform's pipeline Context: only what the plug-in calls.
package com.ixsadex.apollo.pipeline;

/** Per-run state of an index pipeline; the plug-in only passes it along. */
public class Context {
}
