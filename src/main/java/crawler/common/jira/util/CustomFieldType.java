package crawler.common.jira.util;

/**
 * Field type of a JIRA custom field.
 *
 */
public enum CustomFieldType {

    /**
     * Constant names are lowercase so that valueOf can match the schema type text as written, with
     * no case conversion.
     */
    string,
    date,
    datetime,
    array,
    group,
    number,
    project,
    user,
    version
}
