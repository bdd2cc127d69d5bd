package crawler.transform;

import crawler.common.Component;
import crawler.common.Content;

/**
 * Changes a content in place before it is emitted.
 */
public interface Transformer extends Component<Transformer> {

  Content transform(Content c) throws Exception;
}
