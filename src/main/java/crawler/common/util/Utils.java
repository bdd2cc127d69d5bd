package crawler.common.util;

import java.io.InputStream;
import java.util.concurrent.Callable;

public class Utils {

  public static final String NEWLINE = System.lineSeparator();

  /**
   * Indents every line of the text by the given number of tabs.
   */
  public static String tab(String text, int tabs) {
    StringBuilder indent = new StringBuilder();
    for (int i = 0; i < tabs; i++) {
      indent.append('\t');
    }
    return indent + String.valueOf(text).replace("\n", "\n" + indent);
  }

  /**
   * Returns a callable that hands out the given stream itself.
   */
  public static Callable<InputStream> getInputStreamCallable(final InputStream in) {
    return () -> in;
  }
}
