package crawler.common.script;

import java.util.Arrays;

/**
 * The arguments of a script function call and the type it must return. Equal calls share a cache
 * entry in ScriptRunner.
 */
public abstract class ArgsAndReturnType<T> {

  public abstract Class<T> getReturnType();

  public abstract Object[] getArgs();

  public abstract void validateArgs();

  @Override
  public boolean equals(Object o) {
    return o instanceof ArgsAndReturnType && getReturnType().equals(((ArgsAndReturnType<?>) o).getReturnType())
        && Arrays.deepEquals(getArgs(), ((ArgsAndReturnType<?>) o).getArgs());
  }

  @Override
  public int hashCode() {
    return 31 * getReturnType().hashCode() + Arrays.deepHashCode(getArgs());
  }
}
