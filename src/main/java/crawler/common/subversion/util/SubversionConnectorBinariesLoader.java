/*
 * Loads a bundled set of Subversion native libraries into the JVM and then publishes the path of
 * the JavaHL library through the system property subversion.native.library. loadBinaries is the
 * only public entry point: it checks the version string, picks a platform from Constants and hands
 * off to a version-specific method. That method calls System.load on each file from a fixed folder
 * under the connectors plugin resources, in a hard-coded order. It sets the property only after
 * every load in its list has returned. Nothing records whether loading already happened.
 */
package crawler.common.subversion.util;

import com.ixsadex.Constants;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubversionConnectorBinariesLoader {  
  /**
   * Each version method appends a platform-and-version folder to this base; on Unix the first
   * 1.8.10 library, for example, resolves to <resources
   * dir>/lucid.anda/subversion/linux_svn_1.8.10/libz.so.1.2.8.
   */
  private static final String JAVAHL_DATA_DIR = Constants.CONNECTORS_PLUGINS_RESOURCES_DIR + File.separator + "lucid.anda" + File.separator + "subversion";
  private static final Logger LOG = LoggerFactory.getLogger(SubversionConnectorBinariesLoader.class);
  
  public static void loadBinaries(String javahlVersion){
    // A null or empty version only logs an error: nothing is loaded, the property stays unset and
    // no exception reaches the caller.
    if(javahlVersion != null && !javahlVersion.isEmpty() ){
      // On a host where neither platform flag is set, this falls through with nothing loaded and
      // nothing logged.
      if(Constants.IS_WINDOWS){
        loadBinariesWindows(javahlVersion);
      } else if(Constants.IS_UNIX){
        loadBinariesLinux(javahlVersion);
      }
    } else{
      LOG.error("Subversion JavaHL Version not provided, fusion-svn-binaries will not be loaded");  
    }
  }
  
  private static void loadBinariesWindows(String javahlVersion){
    // Only two version strings are recognized; any other value silently does nothing. The first
    // comparison is case-sensitive and the second ignores case.
    if(javahlVersion.equals("1.8.10")){
      loadBinariesWindows1810();
    } else if(javahlVersion.equalsIgnoreCase("1.6.11")){
      // A 1.6.11 request on Windows is served from the windows_svn_1.6.23 folder built by the
      // method below.
      loadBinariesWindows1623();
    }  
  }
  
  private static void loadBinariesLinux(String  versionJavaHL){
    if(versionJavaHL.equals("1.8.10")){
      loadBinariesLinux1810();
    } else if(versionJavaHL.equalsIgnoreCase("1.6.11")){
      loadBinariesLinux1611();
    }
  }
  
  /**
   * System.load needs an absolute file name and throws UnsatisfiedLinkError if a file is missing
   * or cannot be linked; that error escapes loadBinaries, leaving the earlier libraries loaded and
   * the property unset.
   */
  private static void loadBinariesWindows1623(){
    String binariesPath = JAVAHL_DATA_DIR + File.separator + "windows_svn_" + "1.6.23";
    // Base libraries such as zlib and APR come first and libsvn_client comes last, so the listed
    // order is exactly the order in which libraries enter the process.
    System.load(binariesPath + File.separator + "zlib1.dll");
    System.load(binariesPath + File.separator + "libapr-1.dll");
    System.load(binariesPath + File.separator + "libapriconv-1.dll");
    System.load(binariesPath + File.separator + "libaprutil-1.dll");
    System.load(binariesPath + File.separator + "libeay32.dll");
    System.load(binariesPath + File.separator + "libsasl.dll");
    System.load(binariesPath + File.separator + "libsvn_subr-1.dll");
    System.load(binariesPath + File.separator + "libsvn_diff-1.dll");
    System.load(binariesPath + File.separator + "libsvn_delta-1.dll");
    System.load(binariesPath + File.separator + "libsvn_fs-1.dll");
    System.load(binariesPath + File.separator + "libsvn_repos-1.dll");
    System.load(binariesPath + File.separator + "libsvn_wc-1.dll");
    System.load(binariesPath + File.separator + "MSVCP100.dll");
    System.load(binariesPath + File.separator + "MSVCR100.DLL");
    System.load(binariesPath + File.separator + "ssleay32.dll");
    System.load(binariesPath + File.separator + "libsvn_ra-1.dll");
    System.load(binariesPath + File.separator + "libsvn_client-1.dll");
    // libsvnjavahl-1.dll itself is not loaded here; only its path is stored for whatever code
    // reads this property.
    System.setProperty("subversion.native.library",binariesPath + File.separator + "libsvnjavahl-1.dll");
  }
  
  private static void loadBinariesWindows1810(){
    // Same file list and order as the 1.6.23 loader; only the folder name differs.
    String binariesPath = JAVAHL_DATA_DIR + File.separator + "windows_svn_" + "1.8.10";
    System.load(binariesPath + File.separator + "zlib1.dll");
    System.load(binariesPath + File.separator + "libapr-1.dll");
    System.load(binariesPath + File.separator + "libapriconv-1.dll");
    System.load(binariesPath + File.separator + "libaprutil-1.dll");
    System.load(binariesPath + File.separator + "libeay32.dll");
    System.load(binariesPath + File.separator + "libsasl.dll");
    System.load(binariesPath + File.separator + "libsvn_subr-1.dll");
    System.load(binariesPath + File.separator + "libsvn_diff-1.dll");
    System.load(binariesPath + File.separator + "libsvn_delta-1.dll");
    System.load(binariesPath + File.separator + "libsvn_fs-1.dll");
    System.load(binariesPath + File.separator + "libsvn_repos-1.dll");
    System.load(binariesPath + File.separator + "libsvn_wc-1.dll");
    System.load(binariesPath + File.separator + "MSVCP100.dll");
    System.load(binariesPath + File.separator + "MSVCR100.DLL");
    System.load(binariesPath + File.separator + "ssleay32.dll");
    System.load(binariesPath + File.separator + "libsvn_ra-1.dll");
    System.load(binariesPath + File.separator + "libsvn_client-1.dll");
    System.setProperty("subversion.native.library",binariesPath + File.separator + "libsvnjavahl-1.dll");
  }
  
  private static void loadBinariesLinux1810(){
    String binariesPath = JAVAHL_DATA_DIR + File.separator + "linux_svn_" + "1.8.10";
    
    // Linux libraries are loaded by their full versioned file names, so the files in the folder
    // must carry exactly these names and suffixes.
    System.load(binariesPath + File.separator + "libz.so.1.2.8");
    System.load(binariesPath + File.separator + "libstdc++.so.6.0.3");
    System.load(binariesPath + File.separator + "libexpat.so.0.5.0");
    System.load(binariesPath + File.separator + "libcrypto.so.1.0.0");
    System.load(binariesPath + File.separator + "libssl.so.1.0.0");
    System.load(binariesPath + File.separator + "libapr-1.so.0.5.1");
    System.load(binariesPath + File.separator + "libaprutil-1.so.0.5.4");
    System.load(binariesPath + File.separator + "libsasl2.so.2.0.23");
    System.load(binariesPath + File.separator + "libsvn_subr-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_diff-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_delta-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs_util-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs_fs-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_repos-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_wc-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libgdbm.so.3.0.0");
    System.load(binariesPath + File.separator + "libserf-1.so.1.3.0");
    System.load(binariesPath + File.separator + "libsvn_ra_serf-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_ra_svn-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_ra_local-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_ra-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_client-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libldap-2.4.so.2.10.3");
    System.load(binariesPath + File.separator + "libldap_r-2.4.so.2.10.3");
    
    // As on Windows, the JavaHL library is only referenced through the property here, not loaded.
    System.setProperty("subversion.native.library", binariesPath + File.separator +"libsvnjavahl-1.so.0.0.0");
  }
  
  private static void loadBinariesLinux1611(){
    String binariesPath = JAVAHL_DATA_DIR + File.separator + "linux_svn_" + "1.6.11";
    
    // Compared with the 1.8.10 list, this one adds sqlite, Berkeley DB, the neon-based RA
    // libraries and libsvn_fs_base, and omits serf, OpenSSL and LDAP.
    System.load(binariesPath + File.separator + "libsqlite3.so.0.8.6");
    System.load(binariesPath + File.separator + "libz.so.1.2.3");
    System.load(binariesPath + File.separator + "libstdc++.so.6.0.13");
    System.load(binariesPath + File.separator + "libexpat.so.1.5.2");
    System.load(binariesPath + File.separator + "libfreebl3.so");
    System.load(binariesPath + File.separator + "libcrypt-2.12.so");
    System.load(binariesPath + File.separator + "libapr-1.so.0.3.9");
    System.load(binariesPath + File.separator + "libdb-4.7.so");
    System.load(binariesPath + File.separator + "libaprutil-1.so.0.3.9");
    System.load(binariesPath + File.separator + "libsasl2.so.2.0.23");
    System.load(binariesPath + File.separator + "libsvn_subr-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_diff-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_delta-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs_util-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs_fs-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs_base-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_fs-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_repos-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_wc-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libgdbm.so.2.0.0");
    System.load(binariesPath + File.separator + "libsvn_ra_svn-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_ra_local-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libpakchois.so.0.1.0");
    System.load(binariesPath + File.separator + "libproxy.so.0.0.0");
    System.load(binariesPath + File.separator + "libneon.so.27.2.3");
    System.load(binariesPath + File.separator + "libsvn_ra_neon-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_ra-1.so.0.0.0");
    System.load(binariesPath + File.separator + "libsvn_client-1.so.0.0.0");
    
    // Reached only if all of the loads above succeeded.
    System.setProperty("subversion.native.library", binariesPath + File.separator + "libsvnjavahl-1.so.0.0.0");
  }  
}
