package crawler.common.sharepoint.service;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;

import crawler.common.sharepoint.stubs.lists.GetAttachmentCollectionResponse;
import crawler.common.sharepoint.stubs.lists.GetListItemChangesSinceToken;
import crawler.common.sharepoint.stubs.lists.GetListItemChangesSinceTokenResponse;
import crawler.common.sharepoint.stubs.lists.GetListResponse;
import crawler.common.sharepoint.stubs.lists.Lists;
import crawler.common.sharepoint.stubs.lists.ListsSoap;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SharepointResponseWrapper;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sharepoint Lists web service adapter class that calls the Lists web service
 * through its soap interface and parses the responses to a readable format.
 */
public class ListsService extends BaseService<ListsSoap> {

	private static final Logger LOG = LoggerFactory
			.getLogger(ListsService.class);

	/**
	 * These must be internal field names. Their order decides the order of the FieldRef elements
	 * in ViewFields.
	 */
	private static String[] requiredFields = { "ID", "GUID", "EncodedAbsUrl",
        "Attachments", "ContentType", "Metainfo" };

	public ListsService(String endpoint,
			SharepointPropertiesWrapper sharepointPropertiesWrapper) {
		// The service path and the SERVICE descriptor are passed to the base class together with
		// the site endpoint.
		super(endpoint, ListsSoap.class, "_vti_bin/Lists.asmx", Lists.SERVICE,
				sharepointPropertiesWrapper);
	}

	/**
	 * This method is responsible adapting the getList request through soap
	 * interface. Calling getListAsync method and parsing the response into a
	 * map of the list attributes.
	 * 
	 * @param listTitle
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getListMetadata(final String listTitle)
			throws Exception {
		try {
			final Retryer<Map<String, Object>> reader = newRetryerBuilder(
					RetryerBuilder.<Map<String, Object>> newBuilder()).build();

			return reader.call(new Callable<Map<String, Object>>() {

				@Override
				public Map<String, Object> call() throws Exception {
					SharepointResponseWrapper<GetListResponse> sharepointResponseWrapper = new SharepointResponseWrapper<GetListResponse>(
							sharepointPropertiesWrapper);
					Future<?> response = soap.getListAsync(listTitle,
							sharepointResponseWrapper);
					waitForResponse(sharepointResponseWrapper, response);
					// Only the first content node is read. A failure here, like a failed request,
					// is thrown out of call() and handed to the retryer.
					return processGetListMetadata((Element) sharepointResponseWrapper.response
							.getGetListResult().getContent().get(0));
				}
			});
		} catch (Exception e) {
			// The error is logged with the list and site, then thrown again so the caller still
			// sees the failure.
			LOG.error("Error when retrieving list metadata from : "
					+ listTitle + " of site: " + endpoint, e);
			throw e;
		}

	}

	/**
	 * The getListAsync method returns the results in list XML, the purpose of
	 * this method is extracting all the attribute names and values of the
	 * returned element into a map.
	 * 
	 * @param element
	 * @return
	 */
	public Map<String, Object> processGetListMetadata(Element element) {
		Map<String, Object> response = new HashMap<String, Object>();

		// Every attribute of the list element becomes one entry. The values are always Strings
		// even though the map is typed as Object.
		NamedNodeMap namedNodeMap = element.getAttributes();
		int size = namedNodeMap.getLength();
		for (int nodeIndex = 0; nodeIndex < size; nodeIndex++) {
			Node node = namedNodeMap.item(nodeIndex);
			String fieldKey = node.getNodeName();
			String fieldValue = node.getNodeValue();
			response.put(fieldKey, fieldValue);
		}

		return response;
	}

	/**
	 * This method is hitting getListItemChangesSinceToken method of the Lists
	 * web service, walks through all the pages of the returned response and
	 * parses each record of the ListItems into SharepointListItemDocument
	 * objects. Errors are logged and end the paging.
	 * 
	 * @param id
	 * @param token
	 * @param batchSize
	 * @return
	 */
	public SinceTokenResponse getListItemChangesSinceToken(final String id,
			final String token, final int batchSize) {

		final SinceTokenResponse sinceTokenResponse = new SinceTokenResponse();
		sinceTokenResponse.documents = new HashMap<String, SharepointListItemDocument>();

		// ViewFields and Query are built once and reused for every page and every retry; only
		// QueryOptions changes between requests.
		final GetListItemChangesSinceToken.ViewFields viewFields = new GetListItemChangesSinceToken.ViewFields();
		final GetListItemChangesSinceToken.Query query = new GetListItemChangesSinceToken.Query();
		// A failure while building these elements is logged only, and the paging loop still runs
		// with whatever content was added.
		try {
			viewFields.getContent().add(createViewFields());
			query.getContent().add(createQuery());
		} catch (Exception e2) {
			LOG.error("Error when creating objects", e2);
		}

		boolean hasNext = true;

		while (hasNext) {
			try {
				final Retryer<Element> reader = newRetryerBuilder(
						RetryerBuilder.<Element> newBuilder()).build();

				Element resultElement = reader.call(new Callable<Element>() {

					@Override
					public Element call() throws Exception {
						// prepare query option to be used in the request
						GetListItemChangesSinceToken.QueryOptions queryOptions = new GetListItemChangesSinceToken.QueryOptions();
						// The position is read inside call(), so a retried attempt asks again for
						// the same page and the next loop pass asks for the page after it. On the
						// first pass it is null and no Paging element is sent.
						queryOptions.getContent().add(
								createQueryOptions(sinceTokenResponse.positionNext));

						// execute request fire the request through wrapper to
						// fire
						// the asynchronous method
						SharepointResponseWrapper<GetListItemChangesSinceTokenResponse> sharepointResponseWrapper = new SharepointResponseWrapper<GetListItemChangesSinceTokenResponse>(
								sharepointPropertiesWrapper);
						// Math.max keeps the row limit at 1 or more, so a batchSize of 0 or -5 is
						// sent as "1" rather than as a non-positive limit.
						Future<?> res = soap.getListItemChangesSinceTokenAsync(
								id, null, query, viewFields,
								Integer.toString(Math.max(1, batchSize)),
								queryOptions, token, null,
								sharepointResponseWrapper);
						waitForResponse(sharepointResponseWrapper, res);
						return (Element) sharepointResponseWrapper.response
								.getGetListItemChangesSinceTokenResult()
								.getContent().get(0);
					}
				});

				// process response
				SinceTokenResponse currentResponse = processGetListItemChangesSinceToken(resultElement);

				// Documents are keyed by url, so a row repeated on a later page replaces the
				// earlier entry.
				sinceTokenResponse.documents.putAll(currentResponse.documents);
				// The token is replaced only by a non-empty value, so a later page without a
				// Changes token does not erase one read from an earlier page.
				if (currentResponse.token != null
						&& currentResponse.token.isEmpty() == false) {
					sinceTokenResponse.token = currentResponse.token;
				}
				// A null or empty position means the last page was reached, and this is the only
				// normal way out of the loop.
				if (currentResponse.positionNext != null
						&& currentResponse.positionNext.isEmpty() == false) {
					if (sharepointPropertiesWrapper.diagnosticMode)
						LOG.info("Position next: {}, List ID: {}",
								currentResponse.positionNext, id);
					sinceTokenResponse.positionNext = currentResponse.positionNext;
				} else {
					hasNext = false;
				}

			} catch (Throwable e) {
				LOG.error("Error retrieving ListItems - URL: " + endpoint
						+ ", ID: " + id + ", token: " + token, e);
				hasNext = false;
			}
		}

		return sinceTokenResponse;
	}

	/**
	 * This method takes the response and parses it: it reads the last change
	 * token, the next page position and every row of the result into a
	 * SharepointListItemDocument keyed by its url.
	 * 
	 * @param rootElement
	 * @return
	 */
	public SinceTokenResponse processGetListItemChangesSinceToken(
			Element rootElement) {
		SinceTokenResponse response = new SinceTokenResponse();

		Map<String, SharepointListItemDocument> documents = new HashMap<String, SharepointListItemDocument>();

		NodeList nodeChange = rootElement.getElementsByTagName("Changes");
		Element elementChange = (Element) nodeChange.item(0);
		
		// With no Changes element the token is null, which the caller's merge step treats as "keep
		// the previous token".
		String newToken = elementChange != null?elementChange.getAttribute("LastChangeToken"):null;
		
		response.token = newToken;

		// fetch all rs:data tags from the root element
		NodeList nodeList = rootElement.getElementsByTagName("rs:data");
		int nodeSize = nodeList.getLength();
		for (int nodeIndex = 0; nodeIndex < nodeSize; nodeIndex++) {
			Element element = (Element) nodeList.item(nodeIndex);

			String positionNext = element
					.getAttribute("ListItemCollectionPositionNext");
			positionNext = SharepointUtil.fixPositionNext(positionNext);
			// When there are several rs:data elements, the position of the last one wins.
			response.positionNext = positionNext;

			// fetch all rows from rs:data tag
			NodeList childNodes = element.getElementsByTagName("z:row");
			for (int childIndex = 0; childIndex < childNodes.getLength(); childIndex++) { 
				Element childElement = (Element) childNodes.item(childIndex);
				
				SharepointListItemDocument document = null;
				
				String contentType = childElement.getAttribute("ows_ContentType");
				// getAttribute returns an empty string for a missing attribute, so only the exact
				// value "Folder" marks a folder.
				boolean isFolder = contentType != null && contentType.equals("Folder");
				
				if(isFolder){
					document = new SharepointListItemDocument();
					document.setDocumentType("Folder");
				}else{
					document = new SharepointListItemDocument();
					document.setDocumentType("List_Item");
				}
				
				document.setId(childElement
						.getAttribute("ows_ID"));
				document.setUrl(childElement
						.getAttribute("ows_EncodedAbsUrl"));
				String attachments = childElement
						.getAttribute("ows_Attachments");
				List<String> attachmentUrlList = new ArrayList<String>();
				
				//if the item is folder, it will not be searched for attachments
				if(attachments!= null && !attachments.isEmpty() && !isFolder){
					document.setHasAttachment(true);
					
					String urlsAttachment[] = attachments.trim().split(";#");
					for(String attachment:Arrays.asList(urlsAttachment)){
						if(attachment!= null && !attachment.trim().isEmpty()){
							attachmentUrlList.add(attachment.trim());
						}
					}
					
				}else{
					document.setHasAttachment(false);
				}
				
				// The list is always set, and it is empty for folders and for items without
				// attachments.
				document.setAttachments(attachmentUrlList);
								
				// Rows sharing the same url collapse to the last one read in this response.
				documents.put(document.getUrl(), document);
				
			}
		}

		response.documents = documents;

		return response;
	}

	public List<SharepointListItemDocument> getAttachments(
			final String listName, final String listItemID) throws Exception {
		try {
			final Retryer<Element> reader = newRetryerBuilder(
					RetryerBuilder.<Element> newBuilder()).build();

			// Each attempt creates a new response wrapper, so a retry never reads a result left
			// over from a failed attempt.
			Element resultElement = reader.call(new Callable<Element>() {

				@Override
				public Element call() throws Exception {
					SharepointResponseWrapper<GetAttachmentCollectionResponse> sharepointResponseWrapper = new SharepointResponseWrapper<GetAttachmentCollectionResponse>(
							sharepointPropertiesWrapper);
					Future<?> response = soap.getAttachmentCollectionAsync(
							listName, listItemID, sharepointResponseWrapper);
					waitForResponse(sharepointResponseWrapper, response);
					return (Element) sharepointResponseWrapper.response
							.getGetAttachmentCollectionResult().getContent()
							.get(0);
				}
			});

			return processGetAttachments(resultElement);
		} catch (Exception e) {
			LOG.error("Error when getting attachments from " + listName, e);
			throw e;
		}
	}

	/**
	 * Extracting the Attachment nodes from the result and converting each to
	 * a SharepointListItemDocument holding the attachment url.
	 * 
	 * @param element
	 * @return
	 */
	public List<SharepointListItemDocument> processGetAttachments(Element element) {
		List<SharepointListItemDocument> documents = new ArrayList<SharepointListItemDocument>();
		NodeList nodeList = element.getElementsByTagName("Attachment");
		// One Attachment document is made per Attachment node, with the node text as its url. With
		// no nodes the list is empty.
		for (int i = 0; i < nodeList.getLength(); i++) {
			SharepointListItemDocument document = new SharepointListItemDocument();
			Node node = nodeList.item(i);
			document.setDocumentType("Attachment");
			document.setUrl(node.getTextContent());
			documents.add(document);
		}

		return documents;
	}

	/**
	 * Prepares an element to be used by QueryOptions. If the incoming position
	 * has a value, it is added as the paging attribute.
	 * 
	 * @param positionNext
	 * @return
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	private Element createQueryOptions(String positionNext)
			throws ParserConfigurationException, TransformerException {

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory
				.newDocumentBuilder();
		Document document = documentBuilder.newDocument();

		Element QueryOptions = document.createElement("QueryOptions");
		document.appendChild(QueryOptions);

		Element IncludeMandatoryColumns = document
				.createElement("IncludeMandatoryColumns");
		QueryOptions.appendChild(IncludeMandatoryColumns);
		IncludeMandatoryColumns.setTextContent("TRUE");

		Element DateInUtc = document.createElement("DateInUtc");
		QueryOptions.appendChild(DateInUtc);
		DateInUtc.setTextContent("TRUE");

		Element IncludeAttachmentUrls = document
				.createElement("IncludeAttachmentUrls");
		QueryOptions.appendChild(IncludeAttachmentUrls);
		IncludeAttachmentUrls.setTextContent("TRUE");

		Element ViewAttributes = document.createElement("ViewAttributes");
		QueryOptions.appendChild(ViewAttributes);
		// Recursive scope also returns items that sit inside folders, not just items at the top
		// level.
		ViewAttributes.setAttribute("Scope", "Recursive");

		Element OptimizeFor = document.createElement("OptimizeFor");
		QueryOptions.appendChild(OptimizeFor);
		OptimizeFor.setTextContent("ItemIds");

		// Leaving out Paging when there is no position makes the service return the first page.
		if (positionNext != null) {
			Element Paging = document.createElement("Paging");
			QueryOptions.appendChild(Paging);

			Paging.setAttribute("ListItemCollectionPositionNext", positionNext);
		}

		final Element documentElement = document.getDocumentElement();
		return documentElement;
	}

	/**
	 * Builds the Query element selecting all items with an ID greater than 0.
	 * 
	 * @return
	 * @throws TransformerException
	 * @throws ParserConfigurationException
	 */
	private Element createQuery() throws TransformerException,
			ParserConfigurationException {

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory
				.newDocumentBuilder();
		Document document = documentBuilder.newDocument();

		Element rootElement = document.createElement("Query");
		document.appendChild(rootElement);

		Element Where = document.createElement("Where");
		rootElement.appendChild(Where);

		Element Gt = document.createElement("Gt");
		Where.appendChild(Gt);

		Element FieldRefID = document.createElement("FieldRef");
		// This builds the field name "ID". Together with Gt and 0 below, the query matches every
		// item with a positive ID.
		FieldRefID.setAttribute("Name", "id".toUpperCase());
		Gt.appendChild(FieldRefID);

		Element ValueCounter = document.createElement("Value");
		// This builds the attribute name "Type" with the value Counter, so 0 is compared as an ID
		// counter.
		ValueCounter.setAttribute(WordUtils.capitalize("type"), "Counter");
		ValueCounter.setTextContent("0");
		Gt.appendChild(ValueCounter);

		final Element documentElement = document.getDocumentElement();
		return documentElement;
	}

	/**
	 * This method is responsible to generate ViewFields section of the xml
	 * with a FieldRef for each of the required fields, in the format:
	 * <ViewFields Properties="TRUE"> <FieldRef Name="ID" /> ... </ViewFields>
	 * 
	 * Fields within the ViewFields have to be proper internal sharepoint field
	 * names.
	 * 
	 * @return
	 * @throws TransformerException
	 * @throws ParserConfigurationException
	 */
	private Element createViewFields() throws ParserConfigurationException,
			TransformerException {

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory
				.newDocumentBuilder();
		Document document = documentBuilder.newDocument();

		Element viewFields = document.createElement("ViewFields");
		document.appendChild(viewFields);

		for (String field : requiredFields) {
			Element elementField = document.createElement("FieldRef");
			elementField.setAttribute("Name", field);
			viewFields.appendChild(elementField);
		}

		// Properties is set on the ViewFields element itself, not on the individual FieldRefs.
		viewFields.setAttribute("Properties", "TRUE");

		final Element documentElement = document.getDocumentElement();
		return documentElement;

	}

}
