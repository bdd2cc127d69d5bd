package crawler.common.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a configuration property on a <code>public static final String</code> constant whose
 * value is the property name. A property whose defaultValue is left as {@link #NO_DEFAULT} has no
 * default and is required; "__EMPTY__" is an optional property with no value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

  String NO_DEFAULT = "__NO_DEFAULT__";
  String EMPTY = "__EMPTY__";

  enum Type { STRING, SECRET, SCRIPT, BOOLEAN, INTEGER, LONG, FLOAT, STRING_ARRAY, OBJECT }

  Type type();

  String title() default "";

  String desc() default "";

  String defaultValue() default NO_DEFAULT;

  String[] allowedValues() default {};

  String[] uiHints() default {};
}
