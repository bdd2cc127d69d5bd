package crawler.parse;

import crawler.common.Component;
import crawler.common.Content;

/**
 * Turns the raw bytes of a content into fields and links, in place.
 */
public interface Parser extends Component<Parser> {

  Content parse(Content c) throws Exception;
}
