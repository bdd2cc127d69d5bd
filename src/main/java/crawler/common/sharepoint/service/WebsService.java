/*
 * Lists a SharePoint site's sub-sites through the Webs SOAP service and returns each one as a Site
 * with a title and a URL. getSites runs a single asynchronous GetWebCollection call under a
 * Retryer from the inherited newRetryerBuilder. It then passes the first result element to
 * processGetSite, which parses it outside the retried attempt.
 */
package crawler.common.sharepoint.service;

import com.github.rholder.retry.RetryerBuilder;

import crawler.common.sharepoint.stubs.webs.GetWebCollectionResponse;
import crawler.common.sharepoint.stubs.webs.Webs;
import crawler.common.sharepoint.stubs.webs.WebsSoap;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SharepointResponseWrapper;
import crawler.common.sharepoint.wrapper.Site;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebsService extends BaseService<WebsSoap> {
    
    private static final Logger LOG = LoggerFactory.getLogger(WebsService.class);
    
    public WebsService(String endpoint, SharepointPropertiesWrapper sharepointPropertiesWrapper) {
        super(endpoint, WebsSoap.class, "_vti_bin/Webs.asmx", Webs.SERVICE, sharepointPropertiesWrapper);
    }
    
    /**
     * Errors are logged with the endpoint only and rethrown. A retry failure arrives wrapped in
     * guava-retrying's exceptions.
     */
    public List<Site> getSites() throws Exception {
        try {
            Element resultElement = (Element) newRetryerBuilder(RetryerBuilder.<Element> newBuilder())
                    .build()
                    .call(new Callable<Element>() {
                
                public Element call() throws Exception {
                    
                    SharepointResponseWrapper<GetWebCollectionResponse> sharepointResponseWrapper = new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
                    Future<?> response = soap.getWebCollectionAsync(sharepointResponseWrapper);
                    waitForResponse(sharepointResponseWrapper, response);
                    
                    // Only the first content item is read, and it must be an Element.
                    return (Element) sharepointResponseWrapper.response.getGetWebCollectionResult().getContent().get(0);
                }
            });
            
            return processGetSite(resultElement);
            
        } catch (Exception e) {
            LOG.error("Error at getSites for endpoint: " + endpointAddress);
            throw e;
        }
    }
    
    /**
     * getElementsByTagName searches every descendant of element for Web tags in document order,
     * rather than reading one fixed level as the UserGroupService parsers do.
     */
    public List<Site> processGetSite(Element element) throws TransformerException {
        List<Site> sites = new ArrayList<>();
        
        NodeList nodeList = element.getElementsByTagName("Web");
        for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
            Element elementChild = (Element) nodeList.item(nodeIndex);
            Site site = new Site();
            site.title = elementChild.getAttribute("Title");
            site.url = elementChild.getAttribute("Url");
            if (!site.url.endsWith("/"))
                site.url += "/";
            sites.add(site);
        }
        
        return sites;
    }
}
