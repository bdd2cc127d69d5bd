/*
 * Reflects over the public fields of a class to find @Property constants and turns their declared
 * default strings into typed values. getAllProperties keys each annotation by the constant's
 * value, and getAllPropertyDefaults parses each annotation with parseDefault. The resulting map is
 * what CrawlConfig.View caches for each component class.
 */
package crawler.common.config;

import crawler.common.config.annotations.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the @Property declarations of a class (inherited ones too) and their parsed defaults.
 */
public class PropertyUtil {

  public static Map<String, Property> getAllProperties(Class<?> clazz) throws PropertyException {
    Map<String, Property> properties = new HashMap<>();
    // getFields includes inherited public fields, so a class also gets the properties of its
    // superclasses and interfaces.
    for (Field field : clazz.getFields()) {
      Property property = field.getAnnotation(Property.class);
      int mod = field.getModifiers();
      // Only public static final String fields qualify; other annotated fields are skipped without
      // error.
      if (null == property || !Modifier.isStatic(mod) || !Modifier.isFinal(mod) || field.getType() != String.class) {
        continue;
      }
      try {
        // The field is static, so get(null) reads it; the key is the constant's value (the
        // property name), not the field name.
        properties.put((String) field.get(null), property);
      } catch (IllegalAccessException e) {
        throw new PropertyException("Cannot read property " + field.getName() + " of " + clazz.getName(), e);
      }
    }
    return properties;
  }

  public static Map<String, Object> getAllPropertyDefaults(Class<?> clazz) throws PropertyException {
    Map<String, Object> defaults = new HashMap<>();
    for (Map.Entry<String, Property> e : getAllProperties(clazz).entrySet()) {
      try {
        // A bad default such as "abc" for an INTEGER becomes a PropertyException naming the
        // property and the class.
        defaults.put(e.getKey(), parseDefault(e.getValue()));
      } catch (RuntimeException ex) {
        throw new PropertyException("Invalid default for property " + e.getKey() + " of " + clazz.getName(), ex);
      }
    }
    return defaults;
  }

  /**
   * "no default" gives null and "__EMPTY__" stays the literal marker; other values are parsed by
   * the property's type.
   */
  static Object parseDefault(Property property) {
    String value = property.defaultValue();
    if (Property.NO_DEFAULT.equals(value)) {
      return null;
    }
    if (Property.EMPTY.equals(value)) {
      return Property.EMPTY;
    }
    switch (property.type()) {
      case INTEGER:
        return Integer.valueOf(value.trim());
      case LONG:
        return Long.valueOf(value.trim());
      case FLOAT:
        // FLOAT defaults are stored as Double.
        return Double.valueOf(value.trim());
      case BOOLEAN:
        return Boolean.valueOf(value.trim());
      case STRING_ARRAY:
        // The split does not trim, so "a, b" gives {"a", " b"}; an empty default gives an empty
        // array.
        return value.isEmpty() ? new String[0] : value.split(",");
      default:
        // The other types, including SECRET, SCRIPT and OBJECT, keep the raw string.
        return value;
    }
  }
}
