/*
 * Decides whether a crawl item needs refreshing by calling the shouldRefresh function of a
 * JavaScript policy script. The constructor builds a ScriptRunner and probes it for that function
 * before any use. Each shouldRefresh call then wraps the item's fields as positional arguments and
 * asks the runner for a Boolean result.
 */
package crawler.common.refresh.impl;

import crawler.common.ComponentInitException;
import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;
import crawler.common.script.ArgsAndReturnType;
import crawler.common.script.ScriptRunner;
import crawler.common.script.ScriptRunnerException;

public class ScriptRefreshPolicy implements RefreshPolicy {

  public static final String SHOULD_REFRESH_FUNCTION = "shouldRefresh";

  private ScriptRunner runner;

  /**
   * @param script the refresh-policy script
   * @throws ComponentInitException
   */
  public ScriptRefreshPolicy(String script) throws ComponentInitException {
    try {
      this.runner = new ScriptRunner(script);
      // The probe really invokes the function with a placeholder item, and a script error during
      // that call still counts as the function being present.
      if (!this.runner.hasFunction(SHOULD_REFRESH_FUNCTION, new ShouldRefreshArgsAndReturnType(new CrawlItem("foo", "bar")))) {
        throw new ComponentInitException("Missing '" + SHOULD_REFRESH_FUNCTION + "()' in refresh-policy script");
      }
    }
    catch (ScriptRunnerException se) {
      throw new ComponentInitException("Failed to initialize the refresh-policy script-runner", se);
    }
  }

  @Override
  public boolean shouldRefresh(CrawlItem ci) {
    try {
      // A non-Boolean return or a script failure arrives as ScriptRunnerException, which is
      // rethrown unchecked.
      return this.runner.runFuntion(SHOULD_REFRESH_FUNCTION, new ShouldRefreshArgsAndReturnType(ci));
    }
    catch (ScriptRunnerException e) {
      throw new RuntimeException(e);
    }
  }

  private static final class ShouldRefreshArgsAndReturnType extends ArgsAndReturnType<Boolean> {

    private final Object[] args;

    /**
     * @param ci the <code>CrawlItem</code>
     */
    private ShouldRefreshArgsAndReturnType(CrawlItem ci) {
      // The script receives these six values positionally in exactly this order.
      this.args = new Object[]{ci.getID(), ci.getDepth(), ci.getLastModified(), ci.getFetchedDate(), ci.getEmittedDate(), ci.getError()};
    }

    @Override
    public Class<Boolean> getReturnType() {
      return Boolean.class;
    }

    @Override
    public Object[] getArgs() {
      return this.args;
    }

    @Override
    public void validateArgs() {
      // nothing to validate
    }
  }
}
