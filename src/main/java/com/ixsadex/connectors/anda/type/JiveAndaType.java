package com.ixsadex.connectors.anda.type;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.JiveFS;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes category, description and display name to FSAndaType, names JiveFS as the file system
 * implementation, and lists the JiveFS keys it exposes.
 */
public class JiveAndaType extends FSAndaType {

    protected JiveAndaType() {
        super("Social", "Jive content storage", "Jive");
    }

    @Override
    public Class<? extends FS> getFSClass() {
        return JiveFS.class;
    }

    @Override
    public String[] getFSProperties() {
        return new String[]{
                JiveFS.JIVE_USERNAME_PROP,
                JiveFS.JIVE_PASSWORD_PROP,
                JiveFS.USER_AGENT_NAME_PROP,
                JiveFS.USER_AGENT_EMAIL_PROP,
                JiveFS.USER_AGENT_WEB_ADDR_PROP,
                JiveFS.TIMEOUT_MS_PROP
        };
    }

    public Map<String, Object> getGlobalStaticProperties() {
        // A new map is built on each call; CSV and archive splitting are switched off and the CSV
        // override keys are present with null values.
        return new HashMap<String, Object>() {{
            put("splitCSV", false);
            put("csvFormat", null);
            put("csvWithHeader", false);
            put("csvDelimeterOverride", null);
            put("csvCommentOverride", null);
            put("csvCharacterSetOverride", null);
            put("splitArchives", false);
        }};
    }

}
