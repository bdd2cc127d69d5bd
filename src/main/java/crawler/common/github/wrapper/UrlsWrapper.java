package crawler.common.github.wrapper;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

/**
 * The strings UrlsDeserializer reads from a JSON array; a Collection over urls, as
 * GitHubService.getPaginatedRequests iterates the reply.
 */
public class UrlsWrapper extends AbstractCollection<String> {

    public List<String> urls;

    @Override
    public Iterator<String> iterator() {
        return urls.iterator();
    }

    @Override
    public int size() {
        return urls.size();
    }
}
