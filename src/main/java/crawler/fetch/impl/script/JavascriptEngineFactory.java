/*
 * Supplies JavaScript engines. getNew asks a ScriptEngineManager for each name in ENGINES in order
 * and returns the first engine found, or throws IllegalStateException if none exists. get gives
 * each thread its own engine, created lazily through getNew.
 */
package crawler.fetch.impl.script;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

class JavascriptEngineFactory {

  private static final ThreadLocal<ScriptEngine> engineThreadLocal = new ThreadLocal<ScriptEngine>() {
    @Override protected ScriptEngine initialValue() {
      return JavascriptEngineFactory.getNew();
    }
  };

  public static final String[] ENGINES = { "nashorn", "nashorn-jdk7", "javascript" };

  /**
   * Null means not yet checked; the first isCompilable call fills it from the calling thread's
   * engine, and later calls reuse it.
   */
  private static volatile Boolean compilable = null;

  public static ScriptEngine getNew() {
    return getNew(null);
  }

  public static ScriptEngine getNew(ClassLoader cl) {
    ScriptEngineManager manager;
    if (cl == null) {
      manager = new ScriptEngineManager();
    } else {
      manager = new ScriptEngineManager(cl);
    }
    ScriptEngine engine = null;
    for (String engineName : ENGINES) {
      engine = manager.getEngineByName(engineName);
      if (engine != null) {
        break;
      }
    }
    if (engine == null) {
      throw new IllegalStateException("Could not find Javascript engine on the classpath. This is a fatal error.");
    }
    return engine;
  }

  public static ScriptEngine get() {
    return engineThreadLocal.get();
  }

  public static boolean isCompilable() {
    if (compilable == null) {
      compilable = get() instanceof Compilable;
    }
    return compilable;
  }
}
