package crawler.common.sharepoint.dto;

/*
 * Class for encapsulating Site url that will be stored inside cache.
 * 
 */
public class SiteCacheValue extends CacheValue {

}
