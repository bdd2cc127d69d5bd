package crawler.fetch.impl.script.factory;

import com.ixsadex.utils.OSUtils;

import crawler.common.ComponentInitException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirefoxGeckoUtil {

  private final Logger LOG = LoggerFactory.getLogger(FirefoxGeckoUtil.class);

  private String dsId;

  /**
   * dsId names the per-datasource subdirectory under var.dir, which holds the firefox install and
   * geckodriver.
   */
  public FirefoxGeckoUtil(String dsId){
    this.dsId = dsId;
  }

  /**
   * Gets the directory for firefox installation, in the ds dir. If it is not created, creates the dir if
   * makeDirIfNeeded=true.
   */
  private File getDsDir(boolean makeDirIfNeeded) {
    // Requires the "var.dir" system property; if it is unset, new File(null) throws
    // NullPointerException.
    File varDir = new File(System.getProperty("var.dir"));
    File dsDir = new File(varDir, dsId);
    if (makeDirIfNeeded) {
      // mkdir does not create missing parents, and its result is ignored. A missing var.dir shows
      // up later as a copy failure.
      dsDir.mkdir();
    }
    return dsDir;
  }

  /**
   * Delete ds dir
   */
  public void deleteDsDir(){
    File dsDir = getDsDir(false);
    if (dsDir.exists() && dsDir.isDirectory()){
      try {
        // Deletion failure is only logged. Callers continue, and a later getFirefoxAndGeckodriver
        // may reuse what is left.
        FileUtils.deleteDirectory(dsDir);
      } catch (IOException e){
        LOG.error("Could not delete the Firefox/Gecko web DS directory {}", dsDir.getAbsolutePath(), e);
      }
    }
  }

  /**
   * gets the expected location of firefox in the the DS dir.
   */
  private File getFirefoxBinary(File dsDir) {
    if (OSUtils.isMac()) {
      return new File(
              dsDir.getAbsolutePath() + File.separator + "Firefox.app" + File.separator + "Contents" + File.separator
                      + "MacOS" + File.separator + "firefox");
    } else if (OSUtils.isWindows()){
      // Windows and linux share the "firefox" folder layout; only the executable name differs.
      return new File(dsDir.getAbsolutePath() + File.separator + "firefox" + File.separator + "firefox.exe");
    } else {
      // linux
      return new File(dsDir.getAbsolutePath() + File.separator + "firefox" + File.separator + "firefox");
    }
  }

  /**
   * Gets the path to the embedded firefox (in the assets dir) that can be used in case it is not already in the data dir
   */
  private String getEmbeddedFirefoxFolder(String assetsDirPath) {
    if (OSUtils.isMac()) {
      return assetsDirPath + "firefox-osx" + File.separator + "Firefox.app";
    } else if (OSUtils.isWindows()) {
      return assetsDirPath + "firefox-windows" + File.separator + "firefox";
    } else {
      // assume linux
      return assetsDirPath + "firefox-linux" + File.separator + "firefox";
    }
  }

  /**
   * Get the full path to the geckodriver binary in the ds dir.
   */
  private File getGeckodriverBinary(File dsDir) {
    if (OSUtils.isWindows()) {
      return new File(dsDir.getAbsolutePath() + File.separator + "geckodriver.exe");
    } else {
      return new File(dsDir.getAbsolutePath() + File.separator + "geckodriver");
    }
  }

  /**
   * Gets the path to the embedded geckodriver (in the assets dir) that can be used in case it is not already in the data dir
   */
  private String getEmbeddedGeckodriverBinary(String assetsDirPath) {
    if (OSUtils.isMac()) {
      return assetsDirPath + "geckodriver" + File.separator + "osx" + File.separator + "geckodriver";
    } else if (OSUtils.isWindows()) {
      // Windows always uses the win64 geckodriver build.
      return assetsDirPath + "geckodriver" + File.separator + "win64" + File.separator + "geckodriver.exe";
    } else {
      // assume Linux
      return assetsDirPath + "geckodriver" + File.separator + "linux64" + File.separator + "geckodriver";
    }
  }

  /**
   * Gets the full path to the firefox binary in the ds dir. This will automatically move firefox from the embedded
   * location to the installation data dir the first time it is called.
   * @param firefoxBinaryPathFromConnectorConfig Called to see if the user supplied the path to the firefox binary in connector config.
   * @return the firefox binary path (null if the configured path exists) and the geckodriver binary path
   */
  public String[] getFirefoxAndGeckodriver(String firefoxBinaryPathFromConnectorConfig,
                                                  String assetsDirPath) throws ComponentInitException {

    // Orphaned firefox or geckodriver processes are killed before anything else, so that files
    // under the ds dir can be copied over or re-permissioned. This also frees the dir before a new
    // instance starts.
    int countLingeringProcessesKilled = killLingeringProcesses();
    if (countLingeringProcessesKilled > 0){
      LOG.info("Prior to running, attempted to kill {} PIDs of firefox and/or geckodriver that were orphaned.",
              countLingeringProcessesKilled);
    }

    String[] res = new String[2];

    File dsDir = getDsDir(true);
    // Files so that we can check if they exist
    File geckodriverBinary = getGeckodriverBinary(dsDir);
    File firefoxBinary = getFirefoxBinary(dsDir);

    // first try the user specified location (only for firefox)
    if (StringUtils.isBlank(firefoxBinaryPathFromConnectorConfig)
            || !(new File(firefoxBinaryPathFromConnectorConfig)).exists()) {

      // The copy is skipped whenever the binary already exists, so a partly copied install that
      // still has its binary is never refreshed. Use deleteDsDir to force a new copy.
      if (!firefoxBinary.exists()) {
        // we have to copy over the whole embedded firefox directory (e.g. Firefox.app on mac)
        File embeddedDirFile = new File(getEmbeddedFirefoxFolder(assetsDirPath));
        // we need to copy over to the same dir name as where it came
        File newDirLoc = new File(dsDir, embeddedDirFile.getName());
        try {
          FileUtils.copyDirectory(embeddedDirFile, newDirLoc);
        } catch (IOException e) {
          throw new ComponentInitException("Could not copy Firefox from embedded location to connector's data dir "
                  + newDirLoc.getAbsolutePath() + ". Crawl will fail.", e);
        }
      }

      // need to make sure the firefox binary and pieces are executable
      makeFirefoxFilesExecutable(dsDir.getAbsolutePath() + File.separator);

      // res[0] is set only when the configured path is blank or does not exist. Otherwise it stays
      // null, and the caller is expected to use its own configured path.
      res[0] = firefoxBinary.getAbsolutePath();
    }

    if (!geckodriverBinary.exists()) {
      String embeddedGeckoDriverPath = getEmbeddedGeckodriverBinary(assetsDirPath);
      try {
        FileUtils.copyFile(new File(embeddedGeckoDriverPath), geckodriverBinary);
      } catch (IOException e) {
        throw new ComponentInitException(
                "Could not copy geckodriver from embedded location to connector's data dir. Crawl will fail.", e);
      }
      // geckodriver is one file that just needs to be executable by owner and group
      makeExecutable(geckodriverBinary.getAbsolutePath());
    }

    // res[1] is always set, so element 1 is never null on return. The array always has length 2.
    res[1] = geckodriverBinary.getAbsolutePath();
    return res;
  }

  /**
   * Kill any processes that have the directory under it (this includes any running firefox/geckodriver processes and
   * child processes thereof)
   * @return the number of pids tried to kill so the caller could choose to log that.
   */
  public int killLingeringProcesses(){
    int countOfPidsTriedToKill = 0;

    File dsDir = getDsDir(false);
    // Matches every process whose path contains the ds dir, so processes of this datasource from
    // any earlier run are killed.
    for (Integer pid : OSUtils.getProcessIds(dsDir.getAbsolutePath())){
      LOG.info("Killing orphaned process with pid={}", pid);
      OSUtils.killPid(pid);
      countOfPidsTriedToKill ++;
    }

    return countOfPidsTriedToKill;
  }

  /**
   * Kills child firefox processes of the specified process to reset that firefox instance to a clean state.
   * Best effort --- cannot guarantee that all the child processes will be killed.
   * @param firefoxPid The pid of the main firefox process to kill the children of.
   * @return the number of processes that it attempted to kill.
   */
  public int killChildFirefoxProcessesForPid(int firefoxPid){
    int countOfPidsTriedToKill = 0;

    File dsDir = getDsDir(false);
    // Only processes under the ds dir whose parent is firefoxPid are targeted. The main process
    // itself is left running.
    for (Integer pid : OSUtils.getProcessIds(dsDir.getAbsolutePath(), firefoxPid)){
      LOG.info("Killing child process with pid={}", pid);
      OSUtils.killPid(pid);
      countOfPidsTriedToKill ++;
    }

    return countOfPidsTriedToKill;
  }

  /**
   * Sets the file permissions to allow executing by owner and group
   * @param path the path to the file to make executable
   * @throws ComponentInitException thrown if the path does not exist or if there is an error during the call to set perms
   */
  private void makeExecutable(String path) throws ComponentInitException {

    // Windows does not use POSIX permissions, so this is a no-op there.
    if (OSUtils.isWindows()) {
      return;
    }

    // This replaces the whole permission set rather than adding to it, so only owner and group
    // read+execute remain. Write and others' bits are dropped.
    Set<PosixFilePermission> perms = new HashSet<>();
    perms.add(PosixFilePermission.OWNER_EXECUTE);
    perms.add(PosixFilePermission.GROUP_EXECUTE);
    perms.add(PosixFilePermission.OWNER_READ);
    perms.add(PosixFilePermission.GROUP_READ);

    // A missing path is reported as ComponentInitException before Files.setPosixFilePermissions
    // runs, so a wrong entry in the executables list stops init.
    if (!new File(path).exists()) {
      throw new ComponentInitException("Cannot set execute permission on " + path + ". Does not exist!");
    }

    try {
      Files.setPosixFilePermissions(Paths.get(path), perms);
      LOG.info("Ensured {} is executable by owner and group", path);
    } catch (IOException e) {
      throw new ComponentInitException("Cannot set execute permission on " + path, e);
    }
  }

  /**
   * Firefox ships with a bunch of files that have to be executable. This ensures that all of the executables listed
   * in the bundled executables list can be executed.
   * @throws RuntimeException wrapping some IO error from reading the executable list. Pretty fatal since we cannot
   * figure out what needs to be executable.
   */
  private void makeFirefoxFilesExecutable(String firefoxInstallPrefix) throws ComponentInitException {

    if (OSUtils.isWindows()){
      // only for Linux and Mac
      return;
    }

    try (InputStream firefoxExecutablesIs = getClass().getResourceAsStream(
            OSUtils.isMac() ? "/firefox-osx-executables.txt" : "/firefox-linux-executables.txt")) {
      for (String nextExecutable : IOUtils.readLines(firefoxExecutablesIs, "UTF-8")) {
        LOG.info("Making firefox file \"{}\" executable.", nextExecutable);
        // Each line in the resource list is appended as-is to the install prefix, which ends with
        // a separator. A blank line in the list would resolve to the ds dir itself.
        makeExecutable(firefoxInstallPrefix + nextExecutable);
      }
    } catch (IOException e) {
      // Read failures from the resource list surface unchecked, not as ComponentInitException.
      throw new RuntimeException("Cannot list the firefox exectuable paths", e);
    }
  }
}
