/*
 * Describes a Subversion repository connector type to the crawler framework: it names the fetcher
 * class, lists the properties that fetcher accepts, fixes several global crawl settings and
 * supplies a default native library location. That default is worked out at call time by probing
 * fixed JavaHL install paths on disk, so what getFetcherOverriddenPropertyDefaults returns depends
 * on the host it runs on.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.Constants;
import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.Fetcher;
import crawler.fetch.subversion.SubversionFetcher;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubversionAndaType extends AndaType {
  private static final Logger LOG = LoggerFactory.getLogger(SubversionAndaType.class);
  
  public SubversionAndaType() {
    // The three strings go to the AndaType constructor in this order; what each one means is
    // decided there.
    super("Repository", "Crawls documents in a Subversion repository.", "Subversion");
  }
  
  @Override
  public Class<? extends Fetcher> getFetcherClass() {  
    return SubversionFetcher.class;
  }

  @Override
  public String[] getFetcherProperties() {
    // Names of the settings passed through to SubversionFetcher; subversion_native_library is also
    // given a computed default further down.
    return new String[] {
        "subversion_username", "subversion_password", "subversion_native_library", "subversion_configuration_directory", "subversion_batch_size"
    };
  }

  @Override
  protected String[] getCrawlPerformanceProps() {
    return new String[]{
      "subversion_batch_size", "chunkSize", "fetchThreads", "fetchDelayMS", "fetchDelayMSPerHost", "emitThreads", "retryEmit", "failFastOnStartLinkFailure"
    };
  }

  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    // Every call builds a new map through an anonymous HashMap subclass, so a caller can change
    // its copy without affecting later calls; HashMap accepts the null values stored for two of
    // the keys.
    return new HashMap<String, Object>() {{
      put("restrictToTree", false);
      put("restrictToTreeAllowSubdomains", false);
      put("restrictToTreeUseHostAndPath", false);
      put("restrictToTreeIgnoredHostPrefixes", null);
      put("splitCSV", null);
      put("fetchDelayMSPerHost", false);
      put("splitArchives", false);
    }};
  }

  @Override
  public Map<String, Object> getFetcherOverriddenPropertyDefaults() {
    return new HashMap<String,Object>() {{
      // The file system is probed each time this map is built, not once when the class loads.
      put("subversion_native_library", addDefaulNativeLibrary());
    }};
  }

  // Returns the first existing JavaHL library among the known install locations, or the bundled binaries marker
  public static String addDefaulNativeLibrary(){
    String path = "fusion-svn-binaries";
    // Only one platform branch runs; when neither Constants flag is set, no file is checked and
    // the fallback marker is returned.
    if (Constants.IS_WINDOWS) {
      LOG.info("Validating default path C:\\Program Files\\CollabNet\\Subversion Client\\libsvnjavahl-1.dll");
      boolean exists = (new File("C:\\Program Files\\CollabNet\\Subversion Client\\libsvnjavahl-1.dll")).exists();
      if (!exists) {
        path = "fusion-svn-binaries";
        LOG.warn("The path C:\\Program Files\\CollabNet\\Subversion Client\\libsvnjavahl-1.dll does not exist");
      } else {
        path = "C:\\Program Files\\CollabNet\\Subversion Client\\libsvnjavahl-1.dll";
      }
    } else{
      if (Constants.IS_UNIX) {
        LOG.info("Validating default path /usr/lib/jni/libsvnjavahl-1.so");
        boolean exists = (new File("/usr/lib/jni/libsvnjavahl-1.so")).exists();
        if (!exists) {
          path = "fusion-svn-binaries";
          LOG.warn("The path /usr/lib/jni/libsvnjavahl-1.so does not exist");
        } else {
          path = "/usr/lib/jni/libsvnjavahl-1.so";
        }
        // Each later probe runs only while exists is still false, so the first path found wins and
        // the remaining paths are never checked; for example, if /usr/lib/jni lacks the file but
        // /opt/CollabNet_Subversion/lib has it, the result is the /opt path and the last two
        // checks are skipped.
        if(!exists){
          LOG.info("Validating default path /opt/CollabNet_Subversion/lib/libsvnjavahl-1.so");
          exists = (new File("/opt/CollabNet_Subversion/lib/libsvnjavahl-1.so")).exists();
          if (!exists) {
            path = "fusion-svn-binaries";
            LOG.warn("The path /opt/CollabNet_Subversion/lib/libsvnjavahl-1.so does not exist");
          } else {
            path = "/opt/CollabNet_Subversion/lib/libsvnjavahl-1.so";
          }
        }
        if(!exists){
          LOG.info("Validating default path /usr/lib64/libsvnjavahl-1.so");
          exists = (new File("/usr/lib64/libsvnjavahl-1.so")).exists();
          if (!exists) {
            path = "fusion-svn-binaries";
            LOG.warn("The path /usr/lib64/libsvnjavahl-1.so does not exist");
          } else {
            path = "/usr/lib64/libsvnjavahl-1.so";
          }
        }
        if(!exists){
          LOG.info("Validating default path /usr/lib/x86_64-linux-gnu/jni/libsvnjavahl-1.so");
          exists = (new File("/usr/lib/x86_64-linux-gnu/jni/libsvnjavahl-1.so")).exists();
          if (!exists) {
            path = "fusion-svn-binaries";
            LOG.warn("The path /usr/lib/x86_64-linux-gnu/jni/libsvnjavahl-1.so does not exist");
          } else {
            path = "/usr/lib/x86_64-linux-gnu/jni/libsvnjavahl-1.so";
          }
        }
      }  
    }
    // The result is either the absolute path of a file that existed when checked or the literal
    // fusion-svn-binaries, never null.
    return path;
  }

}
