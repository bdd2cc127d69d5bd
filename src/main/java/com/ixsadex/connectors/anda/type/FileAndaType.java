/*
 * Configures the connector type for a locally mounted filesystem, backed by LocalFS. It keeps the
 * parent's empty FS property list, so getFetcherProperties yields only maxSizeBytes, minSizeBytes
 * and addFileMetadata. It also supplies fixed global static properties, regroups which settings
 * appear under limit-documents and recrawl rules, and tags two deletion settings as advanced in
 * the UI.
 */
package com.ixsadex.connectors.anda.type;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.LocalFS;

import java.util.HashMap;
import java.util.Map;

public class FileAndaType extends FSAndaType {
    protected FileAndaType() {
        super("Filesystem", "Connector for filesystems locally mounted to the Fusion server.", "Local Filesystem");
    }

    @Override
    public Class<? extends FS> getFSClass() {
        return LocalFS.class;
    }

    @Override
    public Map<String, Object> getGlobalStaticProperties() {
        // Double-brace initialization builds a new anonymous HashMap subclass on each call.
        // Host-based tree restriction options are switched off and "*" is given as the only legal
        // URI scheme entry.
        return new HashMap<String, Object>() {{
            put("restrictToTreeAllowSubdomains", false);
            put("restrictToTreeUseHostAndPath", false);
            put("restrictToTreeIgnoredHostPrefixes", null);
            put("legalURISchemes", new String[]{"*"});
            put("fetchDelayMSPerHost", false);
            put("reevaluateCrawlDBOnStart", false);
        }};
    }

    @Override
    protected String[] getLimitDocumentsProps() {
        // Unlike the parent list, this one leaves out delete and deleteErrorsAfter, which appear
        // under the recrawl rules below instead.
        return new String[]{
                "restrictToTree",
                "depth",
                "maxSizeBytes",
                "minSizeBytes",
                "maxItems",
                "includeExtensions",
                "includeRegexes",
                "excludeExtensions",
                "excludeRegexes",
                "addFileMetadata"};
    }

    @Override
    protected String[] getRecrawlRulesProps() {
        return new String[]{
                "delete",
                "deleteErrorsAfter",
                "refreshAll",
                "refreshStartLinks",
                "refreshErrors",
                "refreshOlderThan",
                "refreshIDPrefixes",
                "refreshIDRegexes",
                "refreshScript",
                "forceRefresh"};
    }

    @Override
    protected Map<String, String[]> getGlobalOverwrittenUiHints() {
        // Only the two deletion settings receive the "advanced" hint.
        return new HashMap<String, String[]>() {{
            put("delete", new String[]{"advanced"});
            put("deleteErrorsAfter", new String[]{"advanced"});
        }};
    }
}
