/*
 * Runs one crawl for a connector job. init builds the crawl config and the three one-shot flags
 * and must come before start. start builds the crawler, starts its controller, and then polls its
 * status every second, copying the counters into the job status until the crawl finishes, stops or
 * reports an error. shutdown settles the final job state and, after a finished crawl, can index
 * the crawl-db into Solr. stop and abort may come from other threads, and the stopped, aborted and
 * shutdown flags let each of these actions run at most once.
 */
package com.ixsadex.connectors.anda;

import com.google.inject.Inject;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;

import crawler.Crawler;
import crawler.common.ComponentInitException;
import crawler.common.CrawlStatus;
import crawler.common.config.CrawlConfig;
import crawler.control.CrawlControllerException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndaFetcher extends Fetcher {

  private static final Logger LOG = LoggerFactory.getLogger(AndaFetcher.class);

  private CrawlConfig config;
  private Crawler crawler;
  private AtomicBoolean stopped;
  private AtomicBoolean aborted;
  private AtomicBoolean shutdown;
  private DataSource ds;
  
  private SolrClientFactory solrClientFactory;

  @Inject
  public AndaFetcher(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }
  
  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
    config = AndaUtils.initConfig(job);
    ds = job.getDataSource();
    // New flags on each init let a later job on this instance start with nothing marked as done.
    stopped = new AtomicBoolean(false);
    aborted = new AtomicBoolean(false);
    shutdown = new AtomicBoolean(false);
  }

  @Override
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    super.start(lastCheckpoint);

    try {
      // If the crawler cannot be built, the job is marked failed and start returns without
      // starting anything.
      crawler = config.buildCrawler();
    } catch (ComponentInitException initExc) {
      job.getJobStatus().failed(initExc);
      return;
    }

    try {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      // The controller runs with this class's class loader as the context loader, and the caller's
      // loader is put back right after the call.
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
      crawler.getCrawlController().start();
      Thread.currentThread().setContextClassLoader(cl);
    } catch (CrawlControllerException cce) {
      job.getJobStatus().failed(cce);
      return;
    }

    // The loop also ends when running turns false, which shutdown does once it has settled the
    // job.
    while (running) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ie) {
        // An interrupt while waiting is handled as an abort of the crawl.
        abort();
        return;
      }

      // need to copy the counts from crawler.getCrawlController().getStatus() to the job status
      CrawlStatus s = crawler.getCrawlController().getStatus();
      setStatus(s);

      // A finished or stopped crawl leaves the loop and goes to shutdown.
      if (s.isFinished() || s.isStopped())
        break;

      if (s.isError()) {
        // An aborted job already ended as ABORTED, so it is not marked as failed as well. The
        // error path returns without calling shutdown.
        if (!aborted.get()) {
          failJob();
        }
        return; // no point continuing anymore
      }
    }

    shutdown();
  }

  @Override
  public void stop() throws ConnectorException {
    // Does nothing before start has built the crawler, or after the job has stopped running.
    if (null == crawler || !running) {
      return;
    }

    // compareAndSet lets only the first stop call act, even when several threads call stop at
    // once.
    if (stopped.compareAndSet(false, true)) {
      if (!aborted.get()) {
        // don't call stop if aborted
        shutdown();
        super.stop();
      }
    }
  }

  public void abort() throws ConnectorException {
    if (null == crawler || !running)
      return;

    if (aborted.compareAndSet(false, true)) {
      try {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        crawler.getCrawlController().abort();
        Thread.currentThread().setContextClassLoader(cl);
      } catch (CrawlControllerException cce) {
        job.getJobStatus().failed(cce);
        return;
      }
      // The ABORTED state is set only when the controller's abort did not throw; a thrown error
      // marks the job failed instead.
      job.getJobStatus().end(JobStatus.State.ABORTED);
    }
  }

  /**
   * Can be reached both from the end of start and from stop. The synchronized lock and the
   * shutdown flag make sure the first caller does all the work and any later call does nothing.
   */
  private synchronized void shutdown() {
    if (shutdown.compareAndSet(false, true)) {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
      crawler.getCrawlController().shutdown();
      Thread.currentThread().setContextClassLoader(cl);

      // need to copy the counts from crawler.getCrawlController().getStatus() to the job status
      CrawlStatus s = crawler.getCrawlController().getStatus();
      setStatus(s);
      if (s.isError()) {
        failJob();
      } else {
        // For example, a controller status with isFinished() false and no error ends the job as
        // STOPPED.
        job.getJobStatus().end(s.isFinished() ? JobStatus.State.FINISHED : JobStatus.State.STOPPED);

        // index the crawl db into Solr if requested by the user
        if (s.isFinished() && AndaUtils.hasSolrCrawlDB(ds)) {
          String c = AndaUtils.getSolrCrawlDBCollectionName(ds);
          try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            AndaSolrCrawlDBIndexer.index(config, solrClientFactory.getSolrServer(c));
            Thread.currentThread().setContextClassLoader(cl);
          } catch (Exception exc) {
            // crawl succeeded, we just didn't get the results loaded into Solr ...
            LOG.error("Failed to index the crawl-database to Solr", exc);
          }
        }
      }
      // Once this is false, the polling loop exits and later stop or abort calls return at once.
      running = false;
    }
  }

  private synchronized void failJob() {
    // A job already in the EXCEPTION state keeps its first recorded exception. Otherwise the job
    // fails with the controller's first exception.
    if (!job.getJobStatus().isOneOf(JobStatus.State.EXCEPTION)) {
      job.getJobStatus().failed(crawler.getCrawlController().getExceptions().get(0));
    }
  }

  /**
   * Maps the crawler's count names to job counter names; for example, discardedItems becomes
   * skipped and emittedItems becomes output.
   */
  private void setStatus(CrawlStatus s) {
    job.getJobStatus().setCounter("input", s.getCounts().get("fetchedItems"));
    job.getJobStatus().setCounter("new", s.getCounts().get("newItems"));
    job.getJobStatus().setCounter("failed", s.getCounts().get("failedItems"));
    job.getJobStatus().setCounter("output", s.getCounts().get("emittedItems"));
    job.getJobStatus().setCounter("skipped", s.getCounts().get("discardedItems"));
    job.getJobStatus().setCounter("deleted", s.getCounts().get("deletedItems"));
  }
}
