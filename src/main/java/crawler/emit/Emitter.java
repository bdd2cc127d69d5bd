package crawler.emit;

import crawler.common.Component;
import crawler.common.Content;

import java.util.List;

/**
 * Sends crawled content, and the ids of deleted items, to where they are indexed.
 */
public interface Emitter extends Component<Emitter> {

  void emit(List<Content> docs) throws Exception;

  void delete(List<String> ids) throws Exception;
}
