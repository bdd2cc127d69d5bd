// Stand-in for the host platform's Checkpoint: only what the plug-in calls.
package com.ixsadex.common.models;

/** Where a job resumes from; the plug-in only passes it along. */
public class Checkpoint {
}
