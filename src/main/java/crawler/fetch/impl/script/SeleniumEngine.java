/*
 * Fetches web pages with their JavaScript run, through one of two browser setups chosen by the
 * constructor used. One setup gives each calling thread its own geckodriver service and Firefox
 * driver, and records their OS process ids. The other setup starts a Selenium 2 standalone server
 * JVM and gives each thread a jBrowserDriver session on it. Per-thread drivers live in maps keyed
 * by thread id and are created lazily on a thread's first fetch. A fetch loads the URL, optionally
 * polls for late content, then waits for document readiness and for open XHR requests, all under
 * one overall time budget. On timeout the thread's driver is torn down; stop() tears down every
 * driver and the server or services.
 */
package crawler.fetch.impl.script;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.common.models.Defaults;
import com.ixsadex.connectors.ConnectorRegistry;
import com.ixsadex.utils.OSUtils;
import com.machinepublishers.jbrowserdriver.ProxyConfig;
import com.machinepublishers.jbrowserdriver.Settings;
import com.machinepublishers.jbrowserdriver.UserAgent;

import crawler.common.ComponentInitException;
import crawler.common.http.SmartFormLogins;
import crawler.fetch.impl.script.factory.FirefoxFactory;
import crawler.fetch.impl.script.factory.FirefoxGeckoUtil;
import crawler.fetch.impl.script.factory.JBrowserDriverFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Platform;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.GeckoDriverService;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.service.DriverService;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeleniumEngine {

    /**
     * Shared by all instances: runs fetches under timedCall and the quit/stop tasks of reset. A
     * hung driver call then ties up a pool thread and not the caller, and the cached pool adds
     * threads as needed.
     */
    private final static ExecutorService THREAD_POOL = Executors.newCachedThreadPool();
    private static final Logger LOG = LoggerFactory.getLogger(SeleniumEngine.class);
    public static final String V3_SELENIUM_SHUTDOWN_SERVLET = "extra/LifecycleServlet?action=shutdown";
    /**
     * Used for "selenium2" port files and for the server this class starts in jBrowserDriver mode.
     */
    public static final String V2_SELENIUM_SHUTDOWN_SERVLET = "selenium-server/driver/?cmd=shutDownSeleniumServer";
    /**
     * Added to millisecond values when the overall fetch budget is computed, and passed to both
     * driver factories.
     */
    private final int pageLoadTimeout;
    /**
     * Divided by 1000 to get the number of one-second XHR polls. It is also passed to both
     * factories, and becomes jBrowserDriver's ajax resource timeout when it is not negative.
     */
    private final int ajaxTimeout;
    /**
     * Passed to WebDriverWait for the readyState wait, and used as the millisecond limit on each
     * quit/stop task in reset.
     */
    private final int scriptTimeout;
    /**
     * Length of the extra polling window after the page loads. A value of 0 or less skips it.
     */
    private final int extraPageLoadMs;
    /**
     * Growth in page source bytes that ends the extra window early. A value of 0 or less means the
     * window always runs its full length.
     */
    private final int extraPageLoadDeltaChars;

    /**
     * Filled only in Firefox mode. Each entry holds the geckodriver service started by and for
     * that thread id.
     */
    private final Map<Long, DriverServiceWrapper> threadDriverServiceMap = new HashMap<>();
    /**
     * Holds one driver per thread id. getWebDriver reuses an entry until reset or
     * cleanUpWebDrivers removes it.
     */
    private final Map<Long, RemoteDriverWrapper> threadWebDriverMap = new HashMap<>();

    /**
     * Used in the port file names and handed to FirefoxGeckoUtil.
     */
    private final String dsId;
    /**
     * Hub URL of the server started in jBrowserDriver mode; it stays null in Firefox mode.
     */
    private String seleniumServerUrl;
    /**
     * The server JVM started in jBrowserDriver mode. It is used to check that the server did not
     * exit at startup.
     */
    private Process process;
    /**
     * Kept as a string because it is written to the port file and formatted into URLs.
     */
    private String seleniumServerPortNum;

    /**
     * When non-null, getWebDriver builds Firefox drivers. The jBrowserDriver constructor leaves it
     * null.
     */
    private FirefoxFactory firefoxFactory;
    private JBrowserDriverFactory jBrowserDriverFactory;
    /**
     * Built once in the Firefox constructor with the profile below, and shared by every thread's
     * driver.
     */
    private FirefoxOptions options;
    /**
     * Sent to the hub for each new jBrowserDriver session. It combines the browser name that the
     * server's -browser argument declares with the Settings built in that constructor.
     */
    private DesiredCapabilities jBrowserDriverCapabilities;
    private String firefoxBinaryPath;
    private boolean firefoxHeadlessBrowser;
    private String geckoDriverBinaryPath;
    /**
     * Remembered from doSmartFormLogin so that reset can reset its login state too.
     */
    private SmartFormLogins smartFormLogins;
    private FirefoxGeckoUtil firefoxGeckoUtil;

    /**
     * Pairs a geckodriver service with the process id found by comparing process lists before and
     * after start; pid is -1 when no new process was seen.
     */
    class DriverServiceWrapper {
        public DriverService driverService;
        public int pid;

        public DriverServiceWrapper(DriverService driverService, int pid) {
            this.driverService = driverService;
            this.pid = pid;
        }
    }

    /**
     * Pairs a driver with its Firefox process id. The pid is -1 in jBrowserDriver mode or when no
     * new Firefox process was seen, and cleanup then kills nothing.
     */
    class RemoteDriverWrapper {
        public RemoteWebDriver remoteWebDriver;
        public int pid;

        public RemoteDriverWrapper(RemoteWebDriver remoteWebDriver, int pid) {
            this.remoteWebDriver = remoteWebDriver;
            this.pid = pid;
        }
    }

    /**
     * Drains a child process stream into a consumer line by line. If the server's output is not
     * read, the server can block once the pipe buffer fills.
     */
    class StreamGobbler implements Runnable {
        private InputStream inputStream;
        private Consumer<String> consumeInputLine;

        public StreamGobbler(InputStream inputStream, Consumer<String> consumeInputLine) {
            this.inputStream = inputStream;
            this.consumeInputLine = consumeInputLine;
        }

        @Override
        public void run() {
            // Decodes with the platform default charset and returns only when the stream ends,
            // which happens when the child process closes it.
            new BufferedReader(new InputStreamReader(inputStream)).lines()
                    .forEach(consumeInputLine);
        }
    }

    /**
     * Runs c on the shared pool and waits at most the timeout. A timeout raises TimeoutException
     * without cancelling the task, and exceptions thrown by c arrive wrapped in
     * ExecutionException.
     */
    private static <T> T timedCall(Callable<T> c, long timeout, TimeUnit timeUnit)
            throws InterruptedException, ExecutionException, TimeoutException {
        FutureTask<T> task = new FutureTask<>(c);
        THREAD_POOL.execute(task);
        return task.get(timeout, timeUnit);
    }

    /**
     * @param pageLoadTimeout webdriver page load timeout
     * @param ajaxTimeout     webdriver ajax timeout
     * @param scriptTimeout   webdriver script timeout
     */
    public SeleniumEngine(String dsId, String proxy, int pageLoadTimeout, int ajaxTimeout, int scriptTimeout,
                          boolean firefoxHeadlessBrowser, String customFirefoxBinaryPath, int extraPageLoadMs,
                          int extraPageLoadDeltaChars, FirefoxFactory firefoxFactory) throws ComponentInitException {
        // Builds the assets directory under the connector registry's plugins directory. The
        // Firefox and geckodriver binaries are looked up in that directory.
        this(dsId, proxy, pageLoadTimeout, ajaxTimeout, scriptTimeout, firefoxHeadlessBrowser, customFirefoxBinaryPath,
                extraPageLoadMs, extraPageLoadDeltaChars, firefoxFactory,
                Defaults.injector.getInstance(ConnectorRegistry.class).getPluginsDir() + File.separator + "lucid.web" + File.separator + "assets" + File.separator);
    }

    /**
     * Same setup as the public Firefox constructor, but the assets directory is passed in
     * directly.
     */
    @VisibleForTesting
    SeleniumEngine(String dsId, String proxy, int pageLoadTimeout, int ajaxTimeout, int scriptTimeout,
                          boolean firefoxHeadlessBrowser, String customFirefoxBinaryPath, int extraPageLoadMs,
                          int extraPageLoadDeltaChars, FirefoxFactory firefoxFactory, String assetsDirPath) throws ComponentInitException {
        this.dsId = dsId;
        this.firefoxGeckoUtil = new FirefoxGeckoUtil(dsId);

        // Makes the path always end with a separator before it is handed on; for example "assets"
        // becomes "assets" + File.separator.
        if (!assetsDirPath.endsWith(File.separator)) {
            assetsDirPath = assetsDirPath + File.separator;
        }

        // Index 0 is the Firefox binary and index 1 is geckodriver; both are also matched against
        // running processes to find new pids.
        String[] firefoxAndGeckoDriver = firefoxGeckoUtil.getFirefoxAndGeckodriver(customFirefoxBinaryPath, assetsDirPath);
        this.firefoxBinaryPath = firefoxAndGeckoDriver[0];
        this.geckoDriverBinaryPath = firefoxAndGeckoDriver[1];
        LOG.info("Using firefox binary {}", this.firefoxBinaryPath);

        this.firefoxFactory = firefoxFactory;

        this.pageLoadTimeout = pageLoadTimeout;

        options = new FirefoxOptions();

        FirefoxProfile firefoxProfile = new FirefoxProfile();
        // Allows no popup windows and hides Firefox's message about blocked popups.
        firefoxProfile.setPreference("dom.popup_maximum", 0);
        firefoxProfile.setPreference("privacy.popups.showBrowserMessage", false);
        firefoxProfile.setPreference("dom.disable_beforeunload", true); //javascript
        // "after unload" dialog won't cause infinite page loads

        if (StringUtils.isNotBlank(proxy)) {
            String httpHost = null;
            Integer httpPort = null;
            String errorMessage = "Invalid proxy: '" + proxy
                    + "'; Must specify proxy as \"<host>:<port>\" format";
            String[] mainProxyParts = proxy.split(",");
            // up to two comma-separated "host:port" entries are accepted;
            // the last one wins
            if (mainProxyParts.length > 2) {
                throw new ComponentInitException(errorMessage);
            }
            for (String mainProxyPart : mainProxyParts) {
                String[] proxyParts = mainProxyPart.replace("http://", "")
                        .split(":");
                if (proxyParts.length != 2) {
                    throw new ComponentInitException(errorMessage);
                }
                httpHost = proxyParts[0];
                try {
                    httpPort = Integer.parseInt(proxyParts[1]);
                } catch (NumberFormatException e) {
                    throw new ComponentInitException(
                            "Invalid proxy port: '" + proxyParts[1] + "'", e);
                }
            }
            // Stays false only when the split yields no entries, as with the proxy string ",". The
            // profile then gets no proxy settings.
            if (httpHost != null && httpPort != null) {
                // Firefox reads this preference as a number, so the ordinal of Selenium's MANUAL
                // enum constant is written to it.
                firefoxProfile.setPreference("network.proxy.type", Proxy.ProxyType.MANUAL.ordinal());

                // The same host and port serve both plain HTTP and SSL traffic.
                firefoxProfile.setPreference("network.proxy.http", httpHost);
                firefoxProfile.setPreference("network.proxy.http_port", httpPort.intValue());
                firefoxProfile.setPreference("network.proxy.ssl", httpHost);
                firefoxProfile.setPreference("network.proxy.ssl_port", httpPort.intValue());
            }
        }

        options.setProfile(firefoxProfile);

        this.ajaxTimeout = ajaxTimeout;
        this.scriptTimeout = scriptTimeout;
        this.firefoxHeadlessBrowser = firefoxHeadlessBrowser;

        this.extraPageLoadMs = extraPageLoadMs;
        this.extraPageLoadDeltaChars = extraPageLoadDeltaChars;
    }

    /**
     * @param pageLoadTimeout webdriver page load timeout
     * @param ajaxTimeout     webdriver ajax timeout
     * @param scriptTimeout   webdriver script timeout
     */
    public SeleniumEngine(String dsId, String proxy, int pageLoadTimeout, int ajaxTimeout, int scriptTimeout,
                          int extraPageLoadMs, int extraPageLoadDeltaChars, JBrowserDriverFactory jBrowserDriverFactory) throws ComponentInitException {
        // Any IOException during server startup, port lookup or port-file writing becomes a
        // ComponentInitException.
        try {
            this.dsId = dsId;

            // Named "<dsId>-selenium2-standalone-port" under the var.dir system property. A later
            // run for the same dsId reads it to shut this server down.
            File seleniumRunningPortFile = new File(System.getProperty("var.dir"), String.format("%s-selenium2-standalone-port", dsId));
            // shut down servers left behind by an earlier run of this datasource
            shutDownOrphanedSeleniumServers(dsId);

            // The port is free when probed, but the probe socket is closed before the server binds
            // it.
            this.seleniumServerPortNum = String.valueOf(getAvailablePort());
            ConnectorRegistry ccr = Defaults.injector.getInstance(ConnectorRegistry.class);
            String selenium2StandaloneJarPath = ccr.getPluginsDir() + File.separator + "lucid.web" + File.separator + "assets" + File.separator + "selenium2-server-standalone.jar";
            String jbrowserDriverCp = ccr.getPluginsDir() + File.separator + "lucid.web" + File.separator + "assets" + File.separator + "jBrowserDriver"
                    + File.separator + "dist" + File.separator + "*";

            // This log message repeats the ProcessBuilder command below argument by argument, so
            // both must change together.
            LOG.info("Starting selenium v2 server: {} {} {} {} {} {} {} {} {} {}", System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-classpath", String.format("%s%s%s", selenium2StandaloneJarPath, OSUtils.isWindows() ? ";" : ":",
                            jbrowserDriverCp),
                    "org.openqa.grid.selenium.GridLauncher", "-host", InetAddress.getLocalHost().getHostAddress(),
                    "-port", seleniumServerPortNum, "-browser",
                    "browserName=jbrowserdriver,version=1,platform=ANY", "-Dselenium.LOGGER.level=WARNING");
            // Starts the current JVM's java binary with a ';' classpath separator on Windows and
            // ':' elsewhere. The -browser value matches the capabilities built at the end of this
            // constructor, so hub sessions can find that browser.
            this.process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-classpath",
                    String.format("%s%s%s",
                            selenium2StandaloneJarPath,
                            OSUtils.isWindows() ? ";" : ":", jbrowserDriverCp),
                    "org.openqa.grid.selenium.GridLauncher", "-host", InetAddress.getLocalHost().getHostAddress(),
                    "-port", seleniumServerPortNum, "-browser", "browserName=jbrowserdriver,version=1,platform=ANY", "-Dselenium.LOGGER.level=WARNING").start();

            // Both streams are drained at trace level for the life of the server process.
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), LOG::trace);
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), LOG::trace);

            new Thread(outputGobbler).start();
            new Thread(errorGobbler).start();

            // Throws IOException if the process has already exited or its port does not accept a
            // connection within 5000 ms.
            waitForSeleniumToStart(seleniumServerPortNum);
            LOG.info("Started the Selenium2 standalone server configured to use JBrowserDriver is running on port {}", seleniumServerPortNum);

            // The port is recorded only after the server answers, so a port file always names a
            // server that did start.
            FileUtils.writeStringToFile(seleniumRunningPortFile, seleniumServerPortNum, "UTF-8");
            this.seleniumServerUrl = String.format("http://%s:%s/wd/hub", InetAddress.getLocalHost().getHostAddress(),
                    seleniumServerPortNum);

        } catch (IOException e) {
            throw new ComponentInitException("Could not open a port and start selenium server", e);
        }
        // These fields are assigned after the try block, which either completes or throws, so each
        // final field is still set exactly once.
        this.jBrowserDriverFactory = jBrowserDriverFactory;
        this.pageLoadTimeout = pageLoadTimeout;
        // Name, version and platform match the -browser argument given to the server.
        jBrowserDriverCapabilities = new DesiredCapabilities("jbrowserdriver", "1", Platform.ANY);
        // Ads are kept, full rendering is used and the Chrome user agent is sent; the log line
        // below repeats these values.
        Settings.Builder builder = Settings.builder().blockAds(false).quickRender(false).userAgent(UserAgent.CHROME);

        LOG.info("JBrowserDriver settings: blockAds={}, quickRender={}, userAgent={}", false, false, "chrome");
        if (proxy != null) {
            String[] proxyParts = proxy.split(":");
            if (proxyParts.length < 2) {
                throw new ComponentInitException("Invalid proxy: '" + proxy + "'; specify proxy in <host>:<port> format");
            }

            int proxyPort;
            try {
                proxyPort = Integer.parseInt(proxyParts[1]);
            } catch (NumberFormatException e) {
                throw new ComponentInitException("Invalid proxy port: '" + proxyParts[1] + "'", e);
            }

            ProxyConfig proxyConfig = new ProxyConfig(ProxyConfig.Type.HTTP, proxyParts[0], proxyPort);

            builder = builder.proxy(proxyConfig);
        }

        // A negative ajaxTimeout leaves jBrowserDriver's own ajax resource timeout in place.
        if (ajaxTimeout >= 0) {
            builder = builder.ajaxResourceTimeout(ajaxTimeout);
        }

        // Adds the Settings values to the capabilities, which are sent along with each session
        // request.
        jBrowserDriverCapabilities.merge(builder.buildCapabilities());

        this.ajaxTimeout = ajaxTimeout;

        this.scriptTimeout = scriptTimeout;

        this.extraPageLoadMs = extraPageLoadMs;

        this.extraPageLoadDeltaChars = extraPageLoadDeltaChars;
    }

    /**
     * Looks for port files of either server version for this dsId under var.dir, and sends the
     * matching shutdown request to each port found.
     */
    private void shutDownOrphanedSeleniumServers(String dsId) throws IOException {
        File varDir = new File(System.getProperty("var.dir"));
        for (File nextFile : varDir.listFiles()) {
            if (nextFile.getAbsolutePath().endsWith(String.format("%s-selenium3-standalone-port", dsId))) {
                shutDownSeleniumServer(FileUtils.readFileToString(nextFile, "UTF-8"), V3_SELENIUM_SHUTDOWN_SERVLET);
            } else if (nextFile.getAbsolutePath().endsWith(String.format("%s-selenium2-standalone-port", dsId))) {
                shutDownSeleniumServer(FileUtils.readFileToString(nextFile, "UTF-8"), V2_SELENIUM_SHUTDOWN_SERVLET);
            }
        }
    }

    /**
     * Sends a GET to the shutdown servlet and logs the status. A connection failure is logged only
     * at debug level, so a server that is already gone does not fail startup or stop().
     */
    private void shutDownSeleniumServer(String runningPort, String shutDownCommandServlet) throws IOException {
        String shutDownUrl = String.format("http://%s:%s/%s", InetAddress.getLocalHost().getHostAddress(), runningPort, shutDownCommandServlet);
        LOG.info("Shutting down Selenium server running on {} with HTTP request to {}", runningPort, shutDownCommandServlet);
        try {
            CloseableHttpResponse response = HttpClients.createMinimal().execute(new HttpGet(shutDownUrl));
            try {
                LOG.warn("{} returned http status code {}", shutDownUrl, response.getStatusLine().getStatusCode());
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } catch (IOException e) {
            LOG.debug("Could not stop Selenium on port {}.", runningPort);
        }

        // Both port files for this dsId are deleted after every attempt, whether or not the server
        // answered.
        FileUtils.deleteQuietly(new File(System.getProperty("var.dir"), String.format("%s-selenium2-standalone-port", dsId)));
        FileUtils.deleteQuietly(new File(System.getProperty("var.dir"), String.format("%s-selenium3-standalone-port", dsId)));

    }

    /**
     * Keyed by the calling thread's id, so each thread keeps its own driver across fetches until
     * reset removes it.
     */
    private WebDriver getWebDriver() {
        if (!threadWebDriverMap.containsKey(Thread.currentThread().getId())) {
            if (this.firefoxFactory != null) {
                initializeDriverService();
            } else {
                RemoteWebDriver jbrowserDriver = jBrowserDriverFactory.getDriver(ajaxTimeout, pageLoadTimeout,
                        scriptTimeout, jBrowserDriverCapabilities, seleniumServerUrl);
                // The browser runs inside the server JVM, so no pid is stored and cleanup kills no
                // process.
                threadWebDriverMap.put(Thread.currentThread().getId(), new RemoteDriverWrapper(jbrowserDriver, -1));
            }
            LOG.info("Initialized new web driver session {} for thread {}", threadWebDriverMap.
                    get(Thread.currentThread().getId()), Thread.currentThread().getId());
        }
        return threadWebDriverMap.get(Thread.currentThread().getId()).remoteWebDriver;
    }

    /**
     * Synchronized so that two threads cannot take overlapping before/after process snapshots and
     * claim each other's new geckodriver or Firefox process.
     */
    private synchronized void initializeDriverService() {
        Set<Integer> pidsBefore = OSUtils.getProcessIds(geckoDriverBinaryPath);
        LOG.info("Geckodriver pid's running prior to starting a new driver service: {}", StringUtils.join(pidsBefore, ","));
        DriverService driverService;
        try {
            driverService = new GeckoDriverService.Builder()
                    .usingDriverExecutable(new File(geckoDriverBinaryPath)).build();
            driverService.start();
            Set<Integer> pidsAfter = OSUtils.getProcessIds(geckoDriverBinaryPath);
            LOG.info("Geckodriver pid's after starting new driver service: {}", StringUtils.join(pidsAfter, ","));
            // Example: before {100, 101}, after {100, 101, 205} leaves {205}. If several new pids
            // remain, the first one the iterator returns is taken.
            pidsAfter.removeAll(pidsBefore);
            Integer newPid = null;
            if (pidsAfter.isEmpty()) {
                LOG.error("Could not get new geckodriver PID. No new pid was found!");
            } else {
                newPid = pidsAfter.iterator().next();
            }

            DriverServiceWrapper driverServiceWrapper = new DriverServiceWrapper(driverService, newPid == null ? -1 : newPid);
            threadDriverServiceMap.put(Thread.currentThread().getId(), driverServiceWrapper);
        } catch (IOException e) {
            throw new RuntimeException("Could not start Gecko Driver service for Firefox", e);
        }

        // Firefox pids are captured the same way, around the factory call that starts the browser.
        pidsBefore = OSUtils.getProcessIds(firefoxBinaryPath);
        RemoteWebDriver remoteWebDriver = firefoxFactory.getDriver(firefoxHeadlessBrowser, ajaxTimeout, pageLoadTimeout,
                scriptTimeout, options, driverService.getUrl(), firefoxBinaryPath);

        Set<Integer> pidsAfter = OSUtils.getProcessIds(firefoxBinaryPath);

        LOG.info("Firefox pid's after starting new driver service: {}", StringUtils.join(pidsAfter, ","));
        pidsAfter.removeAll(pidsBefore);
        Integer newPid = null;
        if (pidsAfter.isEmpty()) {
            LOG.error("Could not get new geckodriver PID. No new pid was found!");
        } else {
            newPid = pidsAfter.iterator().next();
        }

        // Stored last so that getWebDriver's map lookup returns this driver to the calling thread.
        threadWebDriverMap.put(Thread.currentThread().getId(),
                new RemoteDriverWrapper(remoteWebDriver, newPid == null ? -1 : newPid));
    }

    /**
     * Used after a fetch overran its budget. It quits the current thread's driver and then stops
     * its geckodriver service, each on a pool thread with a bounded wait. The finally blocks kill
     * any known pid and drop the map entries even when quit or stop hangs or fails, so the next
     * fetch builds a fresh driver.
     */
    private void reset() {
        if (this.smartFormLogins != null) {
            this.smartFormLogins.reset();
        }
        // Captured here because the lambdas run on pool threads, whose own ids do not match this
        // thread's map entries.
        long threadId = Thread.currentThread().getId();
        Future killWebDriverFuture = THREAD_POOL.submit(() -> {
            try {
                threadWebDriverMap.get(threadId).remoteWebDriver.quit();
            } catch (RuntimeException e) {
                LOG.error("Couldn't quit a timed out web driver!", e);
            }
        });
        try {
            // Timeout and other exceptions are ignored here. Cleanup by pid in the finally block
            // does the rest of the teardown.
            killWebDriverFuture.get(scriptTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            ;
        } finally {
            cleanUpWebDrivers(threadId);
        }
        Future killGeckoFuture = THREAD_POOL.submit(() -> {
            try {
                threadDriverServiceMap.get(threadId).driverService.stop();
            } catch (RuntimeException e) {
                LOG.error("Couldn't quit a timed out web driver!", e);
            }
        });
        try {
            killGeckoFuture.get(scriptTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            ;
        } finally {
            cleanUpGeckoDrivers(threadId);
        }

    }

    private void cleanUpWebDrivers(long threadId) {
        if (threadWebDriverMap.containsKey(threadId)) {
            if (threadWebDriverMap.get(threadId).pid != -1) {
                OSUtils.killPid(threadWebDriverMap.get(threadId).pid);
            }
            threadWebDriverMap.remove(threadId);
        }
    }

    private void cleanUpGeckoDrivers(long threadId) {
        if (threadDriverServiceMap.containsKey(threadId)) {
            if (threadDriverServiceMap.get(threadId).pid != -1) {
                OSUtils.killPid(threadDriverServiceMap.get(threadId).pid);
            }
            threadDriverServiceMap.remove(threadId);
        }
    }

    public void waitForPageToBeReady(WebDriver driver) {
        // first wait for document ready state to be complete
        WebDriverWait webDriverWait = new WebDriverWait(driver, scriptTimeout);
        webDriverWait.until((wd) -> ((JavascriptExecutor) wd).executeScript("return document.readyState").equals("complete"));
        int secondWaitMR = 5;
        // normalize
        if (ajaxTimeout == 0) {
            secondWaitMR = 5;
        } else {
            secondWaitMR = ajaxTimeout / 1000;
        }
        if (secondWaitMR == 0) {
            secondWaitMR = 1; // wait at least 1 second
        }

        try {
            // then wait for number of ajax requests to be zero
            if ((driver instanceof JavascriptExecutor)) {
                Long remainingAjaxConnections = null;
                JavascriptExecutor jsDriver = (JavascriptExecutor) driver;
                // Each pass reads the counter. A positive count waits, zero ends the wait early,
                // and a missing counter installs the patch. Every pass except the one that breaks
                // sleeps one second, so this phase lasts about secondWaitMR seconds at most.
                for (int i = 0; i < secondWaitMR; i++) {
                    Object numberOfAjaxConnections = jsDriver.executeScript("return window.openHTTPs");
                    // Selenium returns JavaScript integers as Long. A missing window.openHTTPs
                    // comes back as null, which is not a Long.
                    if (numberOfAjaxConnections instanceof Long) {
                        remainingAjaxConnections = (Long) numberOfAjaxConnections;
                        if (remainingAjaxConnections > 0) {
                            LOG.info("Waiting for ajax calls to complete. Waiting on {} calls.", remainingAjaxConnections);
                        } else {
                            break;
                        }
                    } else {
                        // javascript has not been monkey patched... monkey patch it and wait
                        // again
                        monkeyPatchXMLHttpRequest(driver);
                    }
                    Thread.sleep(1000);
                }
                // Still null means no pass read a numeric counter, so the wait did not track any
                // XHR requests.
                if (remainingAjaxConnections == null) {
                    LOG.warn(
                            "Waited {} seconds for ajax connections to finish loading on a page but window.openHTTPs did not return any connection counts...",
                            secondWaitMR);
                }
            } else {
                LOG.error("Web driver: " + driver
                        + " cannot execute javascript");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.warn("Could not wait for pending ajax requests due to error", e);
        }
    }

    public void monkeyPatchXMLHttpRequest(WebDriver driver) {
        try {
            if ((driver instanceof JavascriptExecutor)) {
                JavascriptExecutor jsDriver = (JavascriptExecutor) driver;
                // Checked first because wrapping XMLHttpRequest.open twice would reset the counter
                // and count each request twice.
                Object numberOfAjaxConnections = jsDriver.executeScript("return window.openHTTPs");
                if (numberOfAjaxConnections instanceof Long) {
                    return; // we already monkeypatched this instance of window!
                }
                // script that will wrap the javascript XMLHttpRequest so we can
                // keep track of the number of open requests
                String script = "  (function() {var oldOpen = XMLHttpRequest.prototype.open;"
                        + "window.openHTTPs = 0;"
                        + "XMLHttpRequest.prototype.open = function(method, url, async, user, pass) {"
                        + "window.openHTTPs++;"
                        + "this.addEventListener('readystatechange', function() {"
                        + "if(this.readyState == 4) {" + "window.openHTTPs--;}"
                        + "}, false);" + "oldOpen.call(this, method, url, async, user, pass);}})();";
                jsDriver.executeScript(script);
            } else {
                LOG.error("Web driver: " + driver + " cannot execute javascript");
            }
        } catch (Exception e) {
            LOG.error("Could not wait for ajax requests to finish.", e);
        }
    }

    public WebPage getWebPageContentsWithJavaScriptEvaluated(String webUrl) {
        WebDriver webDriver = getWebDriver();
        try {
            // Example: extraPageLoadMs 2000 and pageLoadTimeout 30000 give 2000 + 30000 +
            // max(5000, 15000) = 47000 ms. A pageLoadTimeout of 4000 with no extra wait gives 4000
            // + 5000 = 9000 ms.
            int maxAmountToWait = extraPageLoadMs + pageLoadTimeout + Math.max(5000, pageLoadTimeout / 2);
            try {
                // The returned URL is the driver's URL after any redirects, and the source is
                // encoded as UTF-8 bytes.
                return timedCall(() -> {
                    webDriver.get(webUrl);
                    doExtraPageLoadIfApplicable(webUrl, webDriver);
                    waitForPageToBeReady(webDriver);
                    return new WebPage(webDriver.getCurrentUrl(), webDriver.getPageSource().getBytes("UTF-8"));
                }, maxAmountToWait, TimeUnit.MILLISECONDS);
            } catch(TimeoutException e) {
                LOG.info("Normal pageLoadTimeout of {} was exceeded... Waited for {} ms exceeded for {}. " +
                        "Attempting to force kill the web driver and reset it.", pageLoadTimeout, maxAmountToWait, webUrl);
                // Tears down this thread's driver so the next fetch on this thread starts a new
                // one.
                reset();
                return null;
            }
        } catch (org.openqa.selenium.TimeoutException t) {
            LOG.info("Timeout of {} reached while trying to fetch the page", pageLoadTimeout);
        } catch (Exception e) {
            LOG.info("Exception while fetching id: {}", e);
        }
        // Null means no page for any failure or timeout, so callers must check for it.
        return null;
    }

    /**
     * Polls the page source every 500 ms until extraPageLoadMs has passed or the source has grown
     * by more than extraPageLoadDeltaChars. The comparison uses UTF-8 byte lengths: a start of
     * 10000 bytes with delta 500 stops once the length passes 10500.
     */
    private void doExtraPageLoadIfApplicable(String webUrl, WebDriver webDriver)
            throws UnsupportedEncodingException, InterruptedException {
        int numberOfPageBytesToBeginWith = 0;
        long startedOnMillis = 0;
        long lastCheckedMillis = 0;
        byte[] pageBytes = webDriver.getPageSource().getBytes("UTF-8");
        if (extraPageLoadMs > 0) {
            LOG.info("Giving page {} an additional {} ms for page to load {}", webUrl, extraPageLoadMs,
                    extraPageLoadDeltaChars > 0 ? " or until page increases char size by at least " +
                            extraPageLoadDeltaChars : "");
            numberOfPageBytesToBeginWith = pageBytes.length;
            startedOnMillis = System.currentTimeMillis();

            // Keeps the elapsed time of the last check so the closing log can report how long the
            // wait actually took.
            while ((lastCheckedMillis = System.currentTimeMillis() - startedOnMillis) < extraPageLoadMs) {
                Thread.sleep(500);
                pageBytes = webDriver.getPageSource().getBytes("UTF-8");
                if (extraPageLoadDeltaChars > 0) {
                    if (pageBytes.length - numberOfPageBytesToBeginWith > extraPageLoadDeltaChars) {
                        break;
                    }
                }
            }
            LOG.info("Done waiting for page {} to load with {} bytes after waiting {} ms", webUrl,
                    pageBytes.length, lastCheckedMillis);
        }
    }

    /**
     * For each thread's driver it clears cookies, quits the driver and kills the recorded pid with
     * any child Firefox processes. It then stops the geckodriver services in Firefox mode, or
     * shuts down the standalone server in jBrowserDriver mode. Each step's failure is logged and
     * the loop goes on to the next entry.
     */
    public void stop() throws IOException {
        try {
            for (Map.Entry<Long, RemoteDriverWrapper> webDriverEntry : threadWebDriverMap.entrySet()) {
                try {
                    webDriverEntry.getValue().remoteWebDriver.manage().deleteAllCookies();
                } catch (Exception e) {
                    LOG.debug("Selenium delete all cookies failed", e);
                }

                try {
                    webDriverEntry.getValue().remoteWebDriver.quit();
                } catch (Exception e) {
                    LOG.debug("Calling selenium quit failed", e);
                }

                if (webDriverEntry.getValue().pid != -1) {
                    OSUtils.killPid(webDriverEntry.getValue().pid);
                    this.firefoxGeckoUtil.killChildFirefoxProcessesForPid(webDriverEntry.getValue().pid);
                }

                LOG.info("Closed web driver for thread {} pid {}", webDriverEntry.getKey(), webDriverEntry.getValue().pid);

            }


            if (this.firefoxFactory != null) {
                for (Map.Entry<Long, DriverServiceWrapper> driverServiceEntry : threadDriverServiceMap.entrySet()) {
                    // Read before stop() so the closing log can still report the service URL.
                    URL url = driverServiceEntry.getValue().driverService.getUrl();

                    try {
                        driverServiceEntry.getValue().driverService.stop();
                    } catch (Exception e) {
                        LOG.warn("Stopping driver service failed. Attempting to kill the driver service PID {}",
                                driverServiceEntry.getValue().pid, e);
                    }
                    if (driverServiceEntry.getValue().pid != -1) {
                        OSUtils.killPid(driverServiceEntry.getValue().pid);
                    }

                    LOG.info("Closed gecko driver service url={} for threadId={}, geckodriver pid={}",
                            url.toString(), driverServiceEntry.getKey(), driverServiceEntry.getValue().pid);
                }
            } else {
                // Uses the HTTP shutdown request and also deletes this dsId's port files.
                shutDownSeleniumServer(seleniumServerPortNum, V2_SELENIUM_SHUTDOWN_SERVLET);
            }
        } finally {
            // Only the Firefox constructor creates firefoxGeckoUtil, so this step runs only in
            // Firefox mode.
            if (this.firefoxGeckoUtil != null) {
                this.firefoxGeckoUtil.killLingeringProcesses();
            }
        }
    }

    /**
     * Retries connecting until timeout milliseconds have passed, with each attempt also capped at
     * timeout and a 200 ms pause after a failure. It returns true on the first connection that
     * succeeds.
     */
    private static boolean pingHost(String host, int port, int timeout) throws IOException {
        long startedOn = System.currentTimeMillis();
        while (System.currentTimeMillis() < startedOn + timeout) {
            try {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), timeout);
                    return true;
                }
            } catch (IOException ioe) {
                LOG.info("Still waiting for {}:{} to become available.", host, port);
                // then Selenium is still initializing
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return false;
    }

    private int getAvailablePort() throws IOException {
        // Port 0 makes the OS pick a free port. The socket closes on return, so the port is only
        // known to be free at that moment.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            return serverSocket.getLocalPort();
        }
    }

    private void waitForSeleniumToStart(String seleniumServerPortNum) throws IOException {

        // Checks isAlive first because exitValue is only valid after the process has exited.
        // Otherwise it polls the port for up to 5000 ms.
        if (!process.isAlive()) {
            throw new IOException("Selenium3 server configured to use Firefox failed with exit code " + process.exitValue());
        } else if (!pingHost(InetAddress.getLocalHost().getHostAddress(), Integer.parseInt(seleniumServerPortNum), 5000)) {
            throw new IOException("Timed out waiting for selenium server to start");
        }


    }

    /**
     * Runs the login on the current thread's driver, creating that driver if needed. It remembers
     * the logins so a later reset also resets them.
     */
    public void doSmartFormLogin(SmartFormLogins smartFormLogins, BasicCookieStore cookieStore) throws IOException, URISyntaxException {
        this.smartFormLogins = smartFormLogins;
        this.smartFormLogins.login(getWebDriver(), cookieStore, pageLoadTimeout, scriptTimeout);
    }

    /**
     * Holds the final URL and the UTF-8 page source bytes. The getter returns the same array that
     * was stored, without copying it.
     */
    public static class WebPage {
        private String pageUrl;
        private byte[] pageSource;

        public WebPage(String pageUrl, byte[] pageSource) {
            this.pageUrl = pageUrl;
            this.pageSource = pageSource;
        }

        public String getPageUrl() {
            return pageUrl;
        }

        public byte[] getPageSource() {
            return pageSource;
        }
    }
}
