package crawler.common.script;

import crawler.common.util.LRUCache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>ScriptRunner</code> initializes an instance of javascript based <code>ScriptEngine</code> using the
 * specified <code>script</code>, which must conform to javascript syntax. It allows the caller to query the
 * script for the presence of specific functions and asks it to run the requested functions with specified type
 * of arguments and return types.
 *
 */
public class ScriptRunner {

  private static final Logger LOG = LoggerFactory.getLogger(ScriptRunner.class);

  private final ScriptEngineManager manager;
  private final ThreadLocal<Invocable> engine;

  private final boolean hasCache;
  private final int cacheSize;
  private final ConcurrentMap<String, Map> cache;

  /**
   * Initializes a new <code>ScriptRunner</code> against the specified <code>jsScript</code>
   *
   * @param jsScript the javascript code
   * @throws ScriptRunnerException
   */
  public ScriptRunner(final String jsScript) throws ScriptRunnerException {
    this(jsScript, 10000);
  }

  /**
   * Initializes a new <code>ScriptRunner</code> against the specified <code>jsScript</code>
   *
   * @param jsScript the javascript code
   * @param cacheSize the size of the per function cache. The script runner maintains one cache per
   * script function.
   * @throws ScriptRunnerException
   */
  public ScriptRunner(final String jsScript, int cacheSize) throws ScriptRunnerException {
    final AtomicReference<ScriptException> initError = new AtomicReference<ScriptException>();
    this.manager = new ScriptEngineManager();
    this.engine = new ThreadLocal<Invocable>() {
      @Override
      public synchronized Invocable initialValue() {
        Invocable inv = null;
        try {
          ScriptEngine engine = manager.getEngineByName("js");
          SimpleScriptContext ctx = new SimpleScriptContext();
          ctx.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
          engine.setContext(ctx);

          engine.eval(jsScript);
          inv = (Invocable)engine;
        }
        catch (ScriptException e) {
          initError.set(e);
        }
        return inv;
      }
    };
    this.engine.get(); // this is to trigger first-init and surface any init-errors
    if (null != initError.get()) {
      throw new ScriptRunnerException("Failed to initialize the script engine", initError.get());
    }

    this.cacheSize = cacheSize;
    this.hasCache = this.cacheSize > 0;
    this.cache = this.hasCache ? new ConcurrentHashMap<String, Map>() : null;
  }

  /**
   * A predicate to test presence of the specified function in the script
   *
   * @param function the function whose presence needs to be tested
   * @param argsAndReturnType the args and return type of the function
   * @return true if the function has been declared in the script, false otherwise
   */
  public boolean hasFunction(String function, ArgsAndReturnType argsAndReturnType) {
    try {
      this.engine.get().invokeFunction(function, argsAndReturnType.getArgs());
      return true;
    }
    catch (NoSuchMethodException nsme) {
      return false;
    }
    catch (ScriptException se) {
      // the function exists but failed with the given args - i.e. the function has been declared in the script
      return true;
    }
  }

  /**
   * Executes a specific <code>function</code> with the given set of args. It uses a LRU cache of size
   * {@link #cacheSize} (@see {@link #ScriptRunner(String, int)} to avoid re-computation.
   *
   * @param function the javascript function to execute
   * @param argsAndReturnType the args to pass on for the function and the return type
   * @return the return value of the function
   * @throws ScriptRunnerException
   */
  @SuppressWarnings("unchecked")
  public <T> T runFuntion(String function, ArgsAndReturnType<T> argsAndReturnType) throws ScriptRunnerException {
    argsAndReturnType.validateArgs();

    T result = null;
    boolean cacheHit = false;
    try {
      if (this.hasCache) {
        Map functionCache = this.cache.get(function);
        if (null != functionCache ) {
          Object cached = functionCache.get(argsAndReturnType);
          if (null != cached) {
            result = argsAndReturnType.getReturnType().cast(cached);
            cacheHit = true;
          }
        }
      }
      if (!cacheHit) {
        result = argsAndReturnType.getReturnType().cast(this.engine.get().invokeFunction(function, argsAndReturnType.getArgs()));
        if (this.hasCache) {
          if (!this.cache.containsKey(function)) {
            synchronized (this.cache) {
              if (!this.cache.containsKey(function)) {
                this.cache.put(function, Collections.synchronizedMap(new LRUCache(cacheSize)));
              }
            }
          }
          this.cache.get(function).put(argsAndReturnType, result);
        }
      }
      return result;
    }
    catch (ScriptException | NoSuchMethodException e) {
      throw new ScriptRunnerException("Failed to execute script function '" + function + "()'", e);
    }
    catch (ClassCastException ce) {
      throw new ScriptRunnerException("Illegal type returned by script function '" + function + "()', expected " + argsAndReturnType.getReturnType().getName(), ce);
    }
  }
}
