package crawler.common;

import crawler.common.config.CrawlConfig;

import java.util.Map;

/**
 * Builds components by class name: load, check the type, construct with the no-arg constructor,
 * and init with a view over the given properties.
 */
public class ComponentFactory {

  public static <T> T initSubComponent(String className, Class<T> type, Map<String, ?> props) throws ComponentInitException {
    return initSubComponent(null, className, type, (Map<String, Object>) props);
  }

  /**
   * The sub-component's view reads its own properties, then its class's defaults, and sees the
   * parent's global properties and id.
   */
  public static <T> T initSubComponent(CrawlConfig.View parent, String className, Class<T> type, Map<String, Object> props) throws ComponentInitException {
    T component = newInstance(className, type);
    CrawlConfig.View view = CrawlConfig.View.forSubComponent(parent, component.getClass(), props);
    ((Component) component).init(view);
    return component;
  }

  public static <T> T newInstance(String className, Class<T> type) throws ComponentInitException {
    try {
      Class<?> clazz = Class.forName(className, true, ComponentFactory.class.getClassLoader());
      if (!type.isAssignableFrom(clazz) || !Component.class.isAssignableFrom(clazz)) {
        throw new ComponentInitException("Class " + className + " is not a " + type.getName());
      }
      return type.cast(clazz.getDeclaredConstructor().newInstance());
    } catch (ReflectiveOperationException | LinkageError e) {
      throw new ComponentInitException("Cannot create component " + className, e);
    }
  }
}
