/*
 * Turns Jira REST data, already parsed into nested maps and lists, into typed index fields on a
 * Content object, and pulls out id maps for an issue's comments, worklogs and attachments.
 * setContentFromMetadata is the entry point. It drops a few top-level keys and passes the map to a
 * type-specific handler, then stores every key still left as a primitive property. Handlers
 * consume what they index by removing keys from the shared maps, so the final pass only sees
 * leftovers. setCustomFieldMap must run before any issue is processed, because the issue handler
 * looks up every remaining field in that map.
 */
package crawler.common.jira.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.connectors.anda.wrapper.CustomFieldWrapper;
import com.ixsadex.connectors.anda.wrapper.FieldWrapper;

import crawler.common.Content;
import crawler.common.Content.Field;
import crawler.fetch.impl.jira.JiraFetcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraMetadataUtil {
  
  /**
   * One logger per instance. Most info-level messages are only written when diagnosticMode is on.
   */
  private Logger logger = LoggerFactory.getLogger(JiraMetadataUtil.class);
  
  /**
   * Gates the verbose info logging throughout the class, including the JSON dump of custom fields
   * and the per-content property listing.
   */
  private boolean diagnosticMode;
  
  /**
   * Parses String values of the fields listed in isDateField into Dates. With Joda, a string that
   * does not match the format throws IllegalArgumentException out of setPrimitiveProperty.
   */
  private DateTimeFormatter dateFormatter;
  
  /**
   * A pretty-printing Gson instance. It is used for the diagnostic dump of custom fields and as
   * the fallback that serializes values of unsupported types into "_t" text fields.
   */
  private Gson objectMapper;
  
  /**
   * Custom field id to wrapper, giving the value type, source property and target name. It stays
   * null until setCustomFieldMap is called.
   */
  private Map<String, CustomFieldWrapper> wrappersByCustomFieldId;
  
  /**
   * Only stores settings and builds the Gson instance. The custom field map is supplied
   * separately.
   */
  public JiraMetadataUtil(boolean diagnosticMode, DateTimeFormatter dateFormatter) {
    this.dateFormatter = dateFormatter;
    this.diagnosticMode = diagnosticMode;
    GsonBuilder gsonbuilder=new GsonBuilder();
    this.objectMapper=gsonbuilder.setPrettyPrinting().create();
  }
  
  public static String issueKeyFromJiraURL(String urlStr) throws MalformedURLException {
    String result = null;
    if (urlStr != null && !urlStr.isEmpty()) {
      URL url = new URL(urlStr);
      
      result = url.getPath();
      
      int lastIndex = result.lastIndexOf("/");
      if (lastIndex != -1) {
        result = result.substring(lastIndex+1);
      }
      
      if (result.isEmpty()) {
        result = null;
      }
    }
    return result;
  }
  
  /**
   * Maps each project's "self" URL to its "key". Projects missing either value are skipped, and a
   * repeated self URL keeps the last key seen.
   */
  public Map<String, String> getProjectsKeys(List<Map<String, Object>> data) {
    Map<String, String> projectKeys = new HashMap<String, String>();
    for (Map<String, Object> currentProject: data) {
      String selfURL = (String) currentProject.get("self");
      String key = (String) currentProject.get("key");
      if (selfURL != null && key != null) {
        projectKeys.put(selfURL, key);
      }
    }
    return projectKeys;
  }
  
  /**
   * Returns the raw "updated" string from the issue's fields, without any date parsing.
   */
  public String getIssueLastModified(Map<String, Object> data) {
    Map<String, Object> fieldsMap = (Map<String, Object>) data.get("fields");
    return (String) fieldsMap.get("updated");
  }
  
  public String getProjectDecription(Map<String, Object> data) {
    Map<String, Object> fieldsMap = (Map<String, Object>) data.get("fields");
    return (String) fieldsMap.get("updated");
  }
  
  /**
   * Matches exact, case-sensitive raw names before normalization. It is consulted only for String
   * values, which then go to a "_dt" date field instead of "_s".
   */
  private boolean isDateField(String fieldName) {
    return fieldName.equals("created") || 
           fieldName.equals("updated") || 
           fieldName.equals("started") ||           
           fieldName.equals("resolution_date") ||
           fieldName.equals("due_date") ||
           fieldName.equals("lastViewed");
  }
  
  /**
   * Must be called before setContentFromMetadata handles an ISSUE, because setIssueMetadata calls
   * containsKey on this map. The map is held by reference, not copied.
   */
  public void setCustomFieldMap (Map<String, CustomFieldWrapper> wrappersByCustomFieldId) {
    this.wrappersByCustomFieldId = wrappersByCustomFieldId;
    if (diagnosticMode) {
      logger.info("Custom fields found ({}):\n{}", wrappersByCustomFieldId.size(), objectMapper.toJson(wrappersByCustomFieldId));
    }
  }
  
  /**
   * Maps each attachment's filename to its id. The "attachment" list is removed from the issue's
   * fields map, so calling this before setContentFromMetadata keeps attachment data out of the
   * indexed properties. Two attachments with the same filename leave only the later id.
   */
  public Map<String, String> getIssueAttachmentLinks(Map<String, Object> issueData) {
    Map<String, Object> fieldsMap = (Map<String, Object>) issueData.get("fields");
    if (fieldsMap == null) {
      if (diagnosticMode) {
        logger.info("Issue without fields field");
      }
      return Collections.emptyMap();
    }

    List<Map<String, Object>> attachmentList = (List<Map<String, Object>>) fieldsMap.remove("attachment");
    if (attachmentList == null) {
      if (diagnosticMode) {
        logger.info("Issue without attachments");
      }
      return Collections.emptyMap();
    }

    Map<String, String> linksMap = new HashMap<String, String>();
    for (Map<String, Object> currentAdditional: attachmentList) {
      String filename = (String) currentAdditional.get("filename");
      String id = (String) currentAdditional.get("id");
      if ((filename != null) && (id != null)) {
        linksMap.put(filename, id);
      } else {
        logger.info("Attachment does not have self or od fields");
      }


    }

    return linksMap;
  }

  
  /**
   * Maps each comment's self URL to its id from fields.comment.comments. Unlike the attachment
   * variant this only reads, so the comment object stays in the fields map and is later stored as
   * JSON text by the fallback in setPrimitiveProperty.
   */
  public Map<String, String> getIssueCommentLinks(Map<String, Object> issueData) {
    Map<String, Object> fieldsMap = (Map<String, Object>) issueData.get("fields");
    if (fieldsMap == null) {
      if (diagnosticMode) {
        logger.info("Issue without fields field");
      }
      return Collections.emptyMap();
    }

    Map<String, Object> commentObj = (Map<String, Object>) fieldsMap.get("comment");
    if (commentObj == null) {
      if (diagnosticMode) {
        logger.info("Issue without comments");
      }
      return Collections.emptyMap();
    }

    List<Map<String, String>> commentsList = (List<Map<String, String>>) commentObj.get("comments");
    if (commentsList == null) {
      if (diagnosticMode) {
        logger.info("Issue without comments");
      }
      return Collections.emptyMap();
    }

    Map<String, String> issueCommentsMap = new HashMap<String, String>();
    for (Map<String, String> currentContent: commentsList) {
      String selfURL = currentContent.get("self");
      String id = currentContent.get("id");
      if ((selfURL != null) && (id != null)) {
        issueCommentsMap.put(selfURL, id);
      } else {
        if (diagnosticMode) {
          logger.info("Issue entry does not have self or id/key fields");
        }
      }
    }

    return issueCommentsMap;
  }
  
  /**
   * Same shape as the comment variant, reading fields.worklog.worklogs into self URL to id.
   * Entries lacking either value are skipped, and the worklog object is left in place.
   */
  public Map<String, String> getIssueWorklogLinks(Map<String, Object> issueData) {
    Map<String, Object> fieldsMap = (Map<String, Object>) issueData.get("fields");
    if (fieldsMap == null) {
      if (diagnosticMode) {
        logger.info("Issue without fields field");
      }
      return Collections.emptyMap();
    }

    Map<String, Object> worklogObj = (Map<String, Object>) fieldsMap.get("worklog");
    if (worklogObj == null) {
      if (diagnosticMode) {
        logger.info("Issue without worklogs");
      }
      return Collections.emptyMap();
    }

    List<Map<String, String>> worklogsList = (List<Map<String, String>>) worklogObj.get("worklogs");
    if (worklogsList == null) {
      if (diagnosticMode) {
        logger.info("Issue without comments");
      }
      return Collections.emptyMap();
    }

    Map<String, String> issueWorklogsMap = new HashMap<String, String>();
    for (Map<String, String> currentContent: worklogsList) {
      String selfURL =  currentContent.get("self");
      String id = currentContent.get("id");
      if ((selfURL != null) && (id != null)) {
        issueWorklogsMap.put(selfURL, id);
      } else {
        if (diagnosticMode) {
          logger.info("Issue entry does not have self or id/key fields");
        }
      }
    }
    return issueWorklogsMap;
  }
  
  /**
   * Order matters here. Removing "expand", "self" and "avatarUrls" first keeps them out of the
   * final copy loop. The handler then removes what it indexes, so the loop stores only untouched
   * top-level keys. For an ISSUE that means keys such as "key" become "key_s", since "fields" was
   * already removed.
   */
  public void setContentFromMetadata(Map<String, Object> data, Content content, JiraFetcher.TYPE contentType) throws Exception {
    if (diagnosticMode) {
      logger.info("Processing {} data", contentType.name());
    }
    data.remove("expand");
    data.remove("self");
    data.remove("avatarUrls");
    
    setPrimitiveProperty(content, "jira_content_type", contentType.toString());
    
    switch (contentType) {
    case PROJECT:
      setProjectMetadata(data, content);
      break;
    case ISSUE:
      setIssueMetadata(data, content);
      break;
    case COMMENT:
      setAuthorAndUpdateAuthorMetadata(data, content, JiraFetcher.TYPE.COMMENT);
      break;
    case WORKLOG:
      setAuthorAndUpdateAuthorMetadata(data, content, JiraFetcher.TYPE.WORKLOG);
      break;
    case ATTACHMENT:
      setAuthorMetadata(data, content, JiraFetcher.TYPE.ATTACHMENT);
      break;
    default:
      break;
    }
    
    for (Entry<String, Object> currentEntry:data.entrySet()) {
      setPrimitiveProperty(content, currentEntry.getKey(), currentEntry.getValue());
    }
    
    if (diagnosticMode) {
      StringBuilder builder = new StringBuilder();
      builder.append("\n").append(contentType.name()).append(" properties:\n\n").append(content.toString());
      logger.info(builder.toString());
    }
  }
  
  /**
   * The caller only passes ids present in the map and non-null data, so the wrapper lookup always
   * finds an entry. The wrapper's valueType decides how fieldData is cast, and a mismatched shape
   * fails with ClassCastException.
   */
  private void setCustomField(Content content, String fieldName, Object fieldData) {
    CustomFieldWrapper wrapper = wrappersByCustomFieldId.get(fieldName);
    switch (wrapper.valueType) {
    case ARRAY:
      // array fields are added to multivalued metadata fields in Solr
      List<Map<String, Object>> listData = (List<Map<String, Object>>)fieldData;
      // Each list element contributes its propertyName value to one multivalued "<name>_ss" field.
      // Elements without that property are skipped.
      fillPropertiesList(content, listData, new FieldWrapper(wrapper.propertyName, wrapper.name+"_ss"));
      break;
    case OBJECT:
      Map<String, Object> mapData = (Map<String, Object>)fieldData;
      // Only the wrapper's propertyName is read from the object. The suffix is chosen by
      // setPrimitiveProperty from that value's type.
      fillProperty(content, mapData, new FieldWrapper(wrapper.propertyName, wrapper.name));
      break;
    case PRIMITIVE:
      setPrimitiveProperty(content, wrapper.name, fieldData);
      break;
    case LABEL:
      // fieldData contains the list of labels
      List<String> labels = (List<String>) fieldData;
      // An empty or null label list creates no field.
      if ((labels != null) && (labels.size() > 0)) {
        content.setField(new Field (normalizeName(wrapper.name)+"_ss", labels, List.class));
      }
      break;
    case LIST_CASCADING:
      // it is a list of two values. For instance: Product=Google, Customer=Ubuntu, etc
      // it has two values: value and child contained in children
      Map<String, Object> mainMap = (Map<String, Object>)fieldData;
      Map<String, Object> childMap = (Map<String, Object>) mainMap.get("child");
      
      // With no child the list holds just the parent value, and with neither value no field is
      // set.
      List<String> valuesList = new ArrayList<>();
      Object value1 = mainMap.get("value");
      if (value1 != null) {
        valuesList.add(value1.toString());
      }
      Object value2 = (childMap != null) ? childMap.get("value") : null;
      if (value2 != null) {
        valuesList.add(value2.toString());
      }
      if (valuesList.size() > 0) {
        content.setField(new Field (normalizeName(wrapper.name)+"_ss", valuesList, List.class));
      } else {
        if (diagnosticMode) {
          logger.info("Custom field: {}, does not have values", wrapper.name);
        }
      }
      break;
    default:
      break;
    }
  }
  
  /**
   * Used for comments and worklogs, which carry both an "author" and an "updateAuthor" object.
   * Each becomes one field per wrapper.
   */
  private void setAuthorAndUpdateAuthorMetadata(Map<String, Object> data, Content content, JiraFetcher.TYPE type) {
    setAuthorMetadata(data, content, type);
    setProperties(content, data, "updateAuthor", JiraConstants.UPDATE_AUTHOR_WRAPPER, JiraConstants.UPDATE_AUTHOR_DISPLAYNAME_WRAPPER);
  }
  
  /**
   * Every supported type maps to the same author wrapper. Any other type logs a warning and
   * returns without removing "author", so that object would reach the final copy loop instead.
   */
  private void setAuthorMetadata(Map<String, Object> data, Content content, JiraFetcher.TYPE type) {
    FieldWrapper authorFieldWrapper = null;
    switch(type) {
    case COMMENT:
      authorFieldWrapper = JiraConstants.AUTHOR_WRAPPER;
      break;
    case WORKLOG:
      authorFieldWrapper = JiraConstants.AUTHOR_WRAPPER;
      break;
    case ATTACHMENT:
      authorFieldWrapper = JiraConstants.AUTHOR_WRAPPER;
      break;
    default:
      logger.warn("Author field is allowed for comments, worklogs and attachments");
      return;
    }
    setProperties(content, data, "author", authorFieldWrapper, JiraConstants.AUTHOR_DISPLAYNAME_WRAPPER);
  }
  
  /**
   * Each setProperties call removes its key, so these objects do not reach the final copy loop in
   * setContentFromMetadata.
   */
  private void setProjectMetadata(Map<String, Object> data, Content content) {
    setProperties(content, data, "lead", JiraConstants.LEAD_FIELD_WRAPPER, JiraConstants.LEAD_DISPLAYNAME_FIELD_WRAPPER);
    setProperties(content, data, "components", JiraConstants.COMPONENTS_WRAPPER);
    setProperties(content, data, "issueTypes", JiraConstants.ISSUE_TYPES_WRAPPER);
    setProperties(content, data, "versions", JiraConstants.VERSIONS_WRAPPER);
    
    // Only the role names, which are the map keys, are indexed. The map's values are dropped.
    Map<String, String> rolesMap = (Map<String, String>) data.remove("roles");
    content.setField(new Field("roles_ss", rolesMap.keySet(), Set.class));
    setProperties(content, data, "projectCategory", JiraConstants.PROJECT_CATEGORY_WRAPPER);
  }
    
  /**
   * Every consumed entry is removed from fieldsData, so the closing loop sees only fields not
   * handled above: custom fields and plain values.
   */
  private void setIssueMetadata(final Map<String, Object> data, Content content) {
    Map<String, Object> fieldsData = (Map<String, Object>) data.remove("fields");
    if (fieldsData == null) {
      logger.info("No fields were found for Issue");
    }
    setProperties(content, fieldsData, "versions", JiraConstants.VERSIONS_WRAPPER);
    setProperties(content, fieldsData, "fixVersions", JiraConstants.FIX_VERSIONS_WRAPPER);
    setProperties(content, fieldsData, "issuetype", JiraConstants.ISSUE_TYPE_WRAPPER);
    setProperties(content, fieldsData, "priority", JiraConstants.PRIORITY_WRAPPER);
    setProperties(content, fieldsData, "project", JiraConstants.PROJECT_WRAPPER);
    setProperties(content, fieldsData, "components", JiraConstants.COMPONENTS_WRAPPER);
    setProperties(content, fieldsData, "status", JiraConstants.STATUS_WRAPPER);
    setProperties(content, fieldsData, "creator", JiraConstants.CREATOR_WRAPPER, JiraConstants.CREATOR_DISPLAYNAME_WRAPPER);
    // the reporter is copied into the author field
    fieldsData.put("author", fieldsData.get("reporter"));
    setProperties(content, fieldsData, "author", JiraConstants.AUTHOR_WRAPPER, JiraConstants.AUTHOR_DISPLAYNAME_WRAPPER);    
    setProperties(content, fieldsData, "reporter", JiraConstants.REPORTER_WRAPPER, JiraConstants.REPORTER_DISPLAYNAME_WRAPPER);
    setProperties(content, fieldsData, "reporter", JiraConstants.REPORTER_WRAPPER, JiraConstants.REPORTER_DISPLAYNAME_WRAPPER);
    setProperties(content, fieldsData, "assignee", JiraConstants.ASSIGNEE_WRAPPER, JiraConstants.ASSIGNEE_DISPLAYNAME_WRAPPER);
    setProperties(content, fieldsData, "watches", JiraConstants.WATCHES_WRAPPER);
    setProperties(content, fieldsData, "votes", JiraConstants.VOTES_WRAPPER);
    setProperties(content, fieldsData, "resolution", JiraConstants.RESOLUTION_WRAPPER);
    setProperties(content, fieldsData, "aggregateprogress", JiraConstants.AGGREGATE_PROGRESS_PROGRESS_WRAPPER, JiraConstants.AGGREGATE_PROGRESS_TOTAL_WRAPPER);
    
    // Labels become a multivalued "labels_ss" field only when the list is non-empty.
    List<String> labels = (List<String>) fieldsData.remove("labels");
    if ( (labels != null) && (labels.size() > 0) ) {
      content.setField(new Field ("labels_ss", labels, List.class));
    }
    
    // These are removed first so the closing loop does not see them again, and they are stored by
    // value type, for example "timeoriginalestimate_i" for an Integer.
    Object timeoriginalestimate = fieldsData.remove("timeoriginalestimate");
    setPrimitiveProperty(content, "timeoriginalestimate", timeoriginalestimate);
    
    Object aggregatetimespent = fieldsData.remove("aggregatetimespent");
    setPrimitiveProperty(content, "aggregatetimespent", aggregatetimespent);
    
    // Removed here so the raw link list is not stored again by the closing loop.
    List<Map<String, Object>> issueLinkData = (List<Map<String, Object>>) fieldsData.remove("issuelinks");
    setIssueLinks(content, issueLinkData);
    
    // remaining fields are custom fields or plain values
    for(Entry<String, Object> currentEntry: fieldsData.entrySet()) {
      String fieldName = currentEntry.getKey();
      Object fieldData = currentEntry.getValue();
      // A custom field id whose value is null falls through to setPrimitiveProperty, which logs
      // and skips it.
      if (wrappersByCustomFieldId.containsKey(fieldName) && (fieldData != null)) {
        setCustomField(content, fieldName, fieldData);
      } else {
        setPrimitiveProperty(content, currentEntry.getKey(), currentEntry.getValue());
      }
    }
  }
  
  /**
   * Groups linked issue keys by their relation name, then writes one multivalued field per
   * relation. Two links described as "relates to" pointing at ABC-2 and ABC-3 give
   * "issuelink_relates_to_ss" = [ABC-2, ABC-3].
   */
  private void setIssueLinks(Content content, List<Map<String, Object>> issueLinkData) {
    Map<String, List<String>> issueKeysByRelationName = new HashMap<String, List<String>> ();
    
    // first iteration - info gathering and field values assignment
    for (Map<String, Object> currentLink: issueLinkData) {
      Entry<String, String> relationNameByIssueKey = getIssueLinkKey(currentLink);
      // Links with neither an outward nor an inward issue are skipped.
      if (relationNameByIssueKey == null) {
        continue;
      }
      
      String relationName = getIssueLinkRelatioName(currentLink, relationNameByIssueKey.getValue());
      
      List<String> values = issueKeysByRelationName.get(relationName);
      
      // the first time this relation is found a new list is created
      if (values == null) {
        issueKeysByRelationName.put(relationName, values = new ArrayList<String>());
      }
      
      // the issue key value is added to the list of values associated
      // with the proper field name
      values.add(relationNameByIssueKey.getKey());
    }
    
    if (diagnosticMode) {
      logger.info("Relations: {}", issueKeysByRelationName);
    }
    
    // second iteration - field creation
    for (Entry<String, List<String>> currentEntry: issueKeysByRelationName.entrySet()) {
      // one field is created per type: relates, duplicates, etc
      String fieldName = "issuelink_" + currentEntry.getKey().replaceAll("\\s+", "_") + "_ss";
      if (diagnosticMode) {
        logger.info("Adding field: {}, with values: {}", fieldName, currentEntry.getValue());
      }
      // The whitespace was already replaced when the name was built, so normalizeName changes
      // nothing more here.
      content.setField(new Field (normalizeName(fieldName), currentEntry.getValue(), List.class));
    }
  }
  
  /**
   * An outward issue wins over an inward one. The entry value, "outward" or "inward", is the key
   * that getIssueLinkRelatioName later reads from the link's "type" map to get the wording for
   * that direction.
   */
  private Entry<String, String> getIssueLinkKey(Map<String, Object> issueLinkData) {
    Map<String, Object> outwardIssue = (Map<String, Object>)issueLinkData.get("outwardIssue");
    if (outwardIssue != null) {
      return new AbstractMap.SimpleEntry<String, String> ((String)outwardIssue.get("key"), "outward");
    } else {
      Map<String, Object> inwardIssue = (Map<String, Object>)issueLinkData.get("inwardIssue");
      if (inwardIssue != null) {
        return new AbstractMap.SimpleEntry<String, String> ((String)inwardIssue.get("key"), "inward");
      } else {
        logger.warn("No outward or inward relation found in issue link data: {}", issueLinkData);
        return null;
      }
    }
  }
  
  /**
   * Returns the type's wording for the given direction, or null after logging a warning when it is
   * absent.
   */
  private String getIssueLinkRelatioName(Map<String, Object> issueLinkData, String relation) {
     // it could by outward or inward
    Map<String, Object> type = (Map<String, Object>)issueLinkData.get("type");
    String relationName = (String)type.get(relation);
    if (relationName == null) {
      logger.warn("Relation name not found in issue link data: {}", issueLinkData);
    }
    return relationName;
  }
  
  /**
   * Removes fieldName from fieldsData and indexes it by shape. A list yields one multivalued field
   * per wrapper, and a map yields one scalar field per wrapper, each reading that wrapper's
   * propertyName. Missing data is a no-op, and data of any other type is removed without being
   * indexed.
   */
  private void setProperties(Content content, Map<String, Object> fieldsData, String fieldName, FieldWrapper... fieldWarppersList) {
    if (diagnosticMode) {
      logger.info("Getting properties from field data [{}]", fieldName);
    }
    Object currentFieldData = fieldsData.remove(fieldName);
    
    if (currentFieldData == null) {
      if (diagnosticMode) {
        logger.info("No data for field: {}", fieldName);
      }
      return;
    }
    
    if (currentFieldData instanceof List) {
      if (diagnosticMode) {
        logger.info("Found list in {} data", fieldName);
      }
      List<Map<String, Object>> itemsList = (List<Map<String, Object>>) currentFieldData;
      fillPropertiesList(content, itemsList, fieldWarppersList);
    } else if (currentFieldData instanceof Map) {
      if (diagnosticMode) {
        logger.info("Found Map in {} data", fieldName);
      }
      Map<String, Object> itemsMap = (Map<String, Object>) currentFieldData;
      fillProperty(content, itemsMap, fieldWarppersList);
    } else {
      if (diagnosticMode) {
        logger.info("Invalid field data type: {}", currentFieldData.getClass().getName());
      }
    }
  }
  
  /**
   * A field is set for every wrapper even when no element has the property, which gives an empty
   * list value.
   */
  private void fillPropertiesList(Content content, 
                                  List<Map<String, Object>> listData, 
                                  FieldWrapper... fieldWarppersList) {
    for (FieldWrapper fieldWrapper: fieldWarppersList) {
      if (diagnosticMode) {
        logger.info("processing property: {}", fieldWrapper.propertyName);
      }
      List<String> values = getPropertyValuesList(listData, fieldWrapper.propertyName);
      content.setField(new Field (normalizeName(fieldWrapper.solrFieldName), values, List.class));
    }
  }
 
  /**
   * Each value is converted with toString, so numbers are stored as text in the resulting list.
   */
  private List<String> getPropertyValuesList (List<Map<String, Object>> listData, String propertyName) {
    List<String> list = new ArrayList<String>();
    for(Map<String, Object> currentEntry: listData) {
      Object value = currentEntry.get(propertyName);
      if (value != null) {
        list.add(value.toString());
      }
    }
    return list;
  }
  
  /**
   * One scalar per wrapper is read from the same map. A missing property is null and gets skipped
   * by setPrimitiveProperty.
   */
  private void fillProperty(Content content, Map<String, Object> mapData, FieldWrapper... fieldWarppersList) {
    for (FieldWrapper fieldWrapper: fieldWarppersList) {
      if (diagnosticMode) {
        logger.info("processing property: {}", fieldWrapper.propertyName);
      }
      Object value = mapData.get(fieldWrapper.propertyName);
      setPrimitiveProperty(content, fieldWrapper.solrFieldName, value);
    }
  }
  
  /**
   * Chooses the field suffix from the value's Java type: "_dt" for listed date names, "_s" or "_t"
   * for strings, "_i", "_l" and "_d" for numbers, and JSON text "_t" for anything else. Null
   * values are skipped.
   */
  private void setPrimitiveProperty(Content content, String propertyName, Object value) {
    if (diagnosticMode) {
      logger.info("Setting key: {}, value:{}", propertyName, value);
    }
    // acl_ss values from the metadata are not copied
    if (propertyName.equals("acl_ss")) {
      if (diagnosticMode) {
        logger.info("acl_ss field is added");
      }
      return;
    }
    // temporal fields are converted into acl
    else if (propertyName.equals("temporal_acl_ss")) {
      if (diagnosticMode) {
        logger.info("Adding ACLs to content");
      }
      Set<String> authorizedUsers = (Set<String>)value;
      content.setField(new Field ("acl_ss", authorizedUsers, Set.class));
      return;
    }
    if (value instanceof String) {
      if (isDateField(propertyName)) {
        content.setField(new Field (normalizeName(propertyName)+"_dt", dateFormatter.parseDateTime((String)value).toDate(), Date.class));
      } else {
        String valueString = value.toString();
        // long values are stored in a text field, shorter ones in a string field
        if (valueString.length() > 32768) {
          content.setString(normalizeName(propertyName)+"_t", valueString);
        } else {
          content.setString(normalizeName(propertyName)+"_s", valueString);
        }
      }
    } else if (value instanceof Integer) {
      content.setInt(normalizeName(propertyName)+"_i", (Integer)value);
    } else if (value instanceof Long) {
      content.setLong(normalizeName(propertyName)+"_l", (Long)value);
    } else if (value instanceof Double) {
      content.setDouble(normalizeName(propertyName)+"_d", (Double)value);
    } else if (value == null) {
      if (diagnosticMode) {
        logger.info("Null value for property [{}], it won't be added", propertyName);
      }
    } else {
      // other value types are stored as JSON text
      logger.warn("Found invalid value type for property {}: {}", propertyName, value.getClass().getName());
      // Maps, lists and booleans land here and are stored as pretty-printed JSON.
      content.setString(normalizeName(propertyName)+"_t", objectMapper.toJson(value));
    }
  }
  
  /**
   * Each run of whitespace becomes a single underscore, so "Story  Points" becomes "Story_Points".
   * Other characters and case are left unchanged.
   */
  public static String normalizeName(final String name) {
    return name.replaceAll("\\s+", "_");
  }
}
