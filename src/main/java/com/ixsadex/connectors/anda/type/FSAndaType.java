/*
 * Adapts a filesystem-backed connector type to the generic fetcher configuration. Subclasses name
 * an FS implementation and which of its properties to expose, and the fetcher is always FSFetcher.
 * Fetcher property names are the FS names prefixed with "fs." followed by three size and metadata
 * settings. The static property "fs.class" carries the FS class name, and defaults are read from
 * that class and re-keyed under the same prefix. Each of these methods first checks that the
 * subclass returns a non-null class and a non-null property list.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.AndaType;

import crawler.common.config.PropertyException;
import crawler.common.config.PropertyUtil;
import crawler.common.filesystem.FS;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.fs.FSFetcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class FSAndaType extends AndaType {
    protected FSAndaType(String category, String typeDescription, String title) {
        super(category, typeDescription, title);
    }

    public abstract Class<? extends FS> getFSClass();

    @Override
    public String[] getFSProperties() {
        return new String[]{};
    }

    @Override
    public Class<? extends Fetcher> getFetcherClass() {
        return FSFetcher.class;
    }

    @Override
    public String[] getFetcherProperties() {
        ensureNonNullReturnValues();
        final String[] fsProps = this.getFSProperties();
        // The extra three slots hold the fetcher-level keys appended after the prefixed FS keys;
        // FS properties {a, b} yield {fs.a, fs.b, maxSizeBytes, minSizeBytes, addFileMetadata}.
        final String[] fetcherProps = new String[fsProps.length + 3];
        int i = 0;
        for (; i < fsProps.length; i++) {
            fetcherProps[i] = "fs." + fsProps[i];
        }
        fetcherProps[i++] = "maxSizeBytes";
        fetcherProps[i++] = "minSizeBytes";
        // No increment here because this is the final slot of the array.
        fetcherProps[i] = "addFileMetadata";
        return fetcherProps;
    }

    @Override
    public final Map<String, Object> getFetcherStaticProperties() {
        ensureNonNullReturnValues();
        return Collections.singletonMap("fs.class", getFSClass().getName());
    }

    @Override
    public final Map<String, Object> getFetcherOverriddenPropertyDefaults() {
        ensureNonNullReturnValues();
        final Map<String, Object> fsPropDefaults = new HashMap<>();
        try {
            // Defaults are keyed by the bare FS property name, so each lookup uses propKey but the
            // result is stored under the "fs."-prefixed key; a property with no default is stored
            // as null.
            final Map<String, Object> allFSPropDefaults = PropertyUtil.getAllPropertyDefaults(getFSClass());
            for (String propKey : getFSProperties()) {
                fsPropDefaults.put("fs." + propKey, allFSPropDefaults.get(propKey));
            }
            return fsPropDefaults;
        } catch (PropertyException e) {
            // The checked PropertyException is rethrown unchecked with the original as its cause.
            throw new RuntimeException("Failed to retrieve configuration properties or property defaults", e);
        }
    }

    @Override
    protected String[] getLimitDocumentsProps() {
        return new String[]{"maxSizeBytes", "minSizeBytes", "addFileMetadata", "restrictToTree", "depth",
                "maxItems", "includeExtensions", "includeRegexes", "excludeExtensions", "excludeRegexes",
                "delete", "deleteErrorsAfter"};
    }

    /**
     * Guards the fetcher-property methods so that a subclass returning null for its FS class or
     * property list fails here with a named message.
     */
    private void ensureNonNullReturnValues() {
        if (null == getFSClass()) {
            throw new RuntimeException("Null FS class");
        }
        if (null == getFSProperties()) {
            throw new RuntimeException("Null FS properties");
        }
    }
}
