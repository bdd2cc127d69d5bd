package crawler.common.jira.util;

import com.ixsadex.connectors.anda.wrapper.CustomFieldWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the field list of GET /rest/api/2/field into the custom field wrappers, keyed by field id
 * (for instance customfield_10100), that JiraMetadataUtil uses to index an issue's custom fields.
 */
public class JiraCustomFieldUtil {

  private Logger logger = LoggerFactory.getLogger(JiraCustomFieldUtil.class);

  private boolean diagnosticMode;

  public JiraCustomFieldUtil(boolean diagnosticMode) {
    this.diagnosticMode = diagnosticMode;
  }

  /**
   * Only custom fields are kept; fields without a schema or of a type CustomFieldType does not
   * know are skipped. Never returns null.
   */
  @SuppressWarnings("unchecked")
  public Map<String, CustomFieldWrapper> processFields(List<Map<String, Object>> fields) {
    Map<String, CustomFieldWrapper> wrappersById = new HashMap<String, CustomFieldWrapper>();
    if (fields == null) {
      return wrappersById;
    }
    for (Map<String, Object> field : fields) {
      String id = (String) field.get(JiraConstants.ID);
      String name = (String) field.get(JiraConstants.NAME);
      Map<String, Object> schema = (Map<String, Object>) field.get(JiraConstants.SCHEMA);
      if (id == null || name == null || schema == null || !Boolean.TRUE.equals(field.get(JiraConstants.CUSTOM))) {
        continue;
      }
      String type = (String) schema.get(JiraConstants.TYPE);
      String items = (String) schema.get("items");
      String custom = (String) schema.get(JiraConstants.CUSTOM);
      CustomFieldWrapper wrapper;
      if (custom != null && custom.endsWith(":cascadingselect")) {
        // The value is a parent option with an optional child option
        wrapper = new CustomFieldWrapper(name, CustomFieldType.array, JiraConstants.VALUE, ValueType.LIST_CASCADING);
      } else {
        CustomFieldType customFieldType;
        try {
          customFieldType = CustomFieldType.valueOf(type);
        } catch (RuntimeException e) {
          if (diagnosticMode) {
            logger.info("Custom field {} ({}) of unsupported type {} skipped", id, name, type);
          }
          continue;
        }
        switch (customFieldType) {
        case array:
          if ("string".equals(items)) {
            wrapper = new CustomFieldWrapper(name, customFieldType, null, ValueType.LABEL);
          } else {
            // Options carry their text in "value", users, groups and versions in "name"
            wrapper = new CustomFieldWrapper(name, customFieldType, "option".equals(items) ? JiraConstants.VALUE : JiraConstants.NAME, ValueType.ARRAY);
          }
          break;
        case user:
        case group:
        case version:
        case project:
          wrapper = new CustomFieldWrapper(name, customFieldType, JiraConstants.NAME, ValueType.OBJECT);
          break;
        default:
          wrapper = new CustomFieldWrapper(name, customFieldType, null, ValueType.PRIMITIVE);
        }
      }
      if (diagnosticMode) {
        logger.info("Custom field {}: {}", id, wrapper);
      }
      wrappersById.put(id, wrapper);
    }
    return wrappersById;
  }
}
