// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint Lists web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.lists;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"listName", "viewName", "query", "viewFields", "rowLimit", "queryOptions", "changeToken", "contains"})
@XmlRootElement(name = "GetListItemChangesSinceToken")
public class GetListItemChangesSinceToken {

    // Fields left null are omitted from the request element rather than sent empty.
    @XmlElement(name = "listName")
    protected String listName;

    @XmlElement(name = "viewName")
    protected String viewName;

    @XmlElement(name = "query")
    protected GetListItemChangesSinceToken.Query query;

    @XmlElement(name = "viewFields")
    protected GetListItemChangesSinceToken.ViewFields viewFields;

    // The row count is sent as text, for example "100"; nothing here checks that it is numeric.
    @XmlElement(name = "rowLimit")
    protected String rowLimit;

    @XmlElement(name = "queryOptions")
    protected GetListItemChangesSinceToken.QueryOptions queryOptions;

    // Sent as an opaque string; this class neither reads nor checks it.
    @XmlElement(name = "changeToken")
    protected String changeToken;

    @XmlElement(name = "contains")
    protected GetListItemChangesSinceToken.Contains contains;

    public String getListName() {
        return listName;
    }

    public void setListName(String value) {
        this.listName = value;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String value) {
        this.viewName = value;
    }

    public GetListItemChangesSinceToken.Query getQuery() {
        return query;
    }

    public void setQuery(GetListItemChangesSinceToken.Query value) {
        this.query = value;
    }

    public GetListItemChangesSinceToken.ViewFields getViewFields() {
        return viewFields;
    }

    public void setViewFields(GetListItemChangesSinceToken.ViewFields value) {
        this.viewFields = value;
    }

    public String getRowLimit() {
        return rowLimit;
    }

    public void setRowLimit(String value) {
        this.rowLimit = value;
    }

    public GetListItemChangesSinceToken.QueryOptions getQueryOptions() {
        return queryOptions;
    }

    public void setQueryOptions(GetListItemChangesSinceToken.QueryOptions value) {
        this.queryOptions = value;
    }

    public String getChangeToken() {
        return changeToken;
    }

    public void setChangeToken(String value) {
        this.changeToken = value;
    }

    public GetListItemChangesSinceToken.Contains getContains() {
        return contains;
    }

    public void setContains(GetListItemChangesSinceToken.Contains value) {
        this.contains = value;
    }

    // Holds caller-built markup as mixed content. Callers add DOM Element nodes, and any String
    // entries are written as text, all in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"content"})
    public static class Query {
        @XmlMixed
        @XmlAnyElement
        protected List<Object> content;

        // Created lazily and returned live; adding to the returned list is how the query gets
        // filled.
        public List<Object> getContent() {
            if (content == null) {
                content = new ArrayList<Object>();
            }
            return this.content;
        }
    }

    // Same mixed-content shape as Query, used for the field list element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"content"})
    public static class ViewFields {
        @XmlMixed
        @XmlAnyElement
        protected List<Object> content;

        public List<Object> getContent() {
            if (content == null) {
                content = new ArrayList<Object>();
            }
            return this.content;
        }
    }

    // Same shape as Query, used for the query options markup.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"content"})
    public static class QueryOptions {
        @XmlMixed
        @XmlAnyElement
        protected List<Object> content;

        public List<Object> getContent() {
            if (content == null) {
                content = new ArrayList<Object>();
            }
            return this.content;
        }
    }

    // Same shape, used for the contains element; if left null it is omitted from the request.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"content"})
    public static class Contains {
        @XmlMixed
        @XmlAnyElement
        protected List<Object> content;

        public List<Object> getContent() {
            if (content == null) {
                content = new ArrayList<Object>();
            }
            return this.content;
        }
    }
}
