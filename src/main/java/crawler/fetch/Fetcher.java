package crawler.fetch;

import crawler.common.Component;
import crawler.common.Content;

/**
 * Fetches one item by id. The signature is the one the fetcher put in its Content on the last
 * crawl, or null on a first fetch.
 */
public interface Fetcher extends Component<Fetcher> {

  Content fetch(String id, long lastModified, String signature) throws Exception;
}
