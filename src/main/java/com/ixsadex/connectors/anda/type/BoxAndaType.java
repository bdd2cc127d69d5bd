/*
 * Declares the Box.com variant of the filesystem Anda type. It links that type to the BoxFS
 * filesystem class, lists the property names configured for it, and supplies a fixed map of global
 * property values.
 */
package com.ixsadex.connectors.anda.type;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.BoxFS;

import java.util.HashMap;
import java.util.Map;

/**
 * Anda type definition for Box.com filesystems.
 */
public class BoxAndaType extends FSAndaType {
  protected BoxAndaType() {
    super("Filesystem", "Box.com file storage", "Box.com");
  }

  @Override
  public Class<? extends FS> getFSClass() {
    return BoxFS.class;
  }

  @Override
  public String[] getFSProperties() {
    // A new array is built on each call, so a caller that alters it cannot change what later calls
    // return.
    return new String[] { "apiKey", "apiSecret", "refreshToken", "refreshTokenFile", "appUserId", "publicKeyId", "privateKeyFile", "privateKeyPassword",
      "isGenerateSharedLinkWhenAbsent", "generatedSharedLinksExpireDays", "generatedSharedLinksAccess", 
      "isGenerateSharedLinkPermissionCanDownload", "isGenerateSharedLinkPermissionCanPreview" };
  }

  @Override
  @SuppressWarnings("serial")
  public Map<String, Object> getGlobalStaticProperties() {
    // Double-brace initialization creates an anonymous HashMap subclass, which is why the serial
    // warning is suppressed. A fresh map is returned on each call, and keys put with null stay
    // present as keys because HashMap accepts null values.
    return new HashMap<String, Object>() {
      {
        put("restrictToTree", false);
        put("restrictToTreeAllowSubdomains", false);
        put("restrictToTreeUseHostAndPath", false);
        put("restrictToTreeIgnoredHostPrefixes", null);
        put("legalURISchemes", new String[] { "*" });
        put("includeExtensions", null);
        put("excludeExtensions", null);
        put("includeRegexes", null);
        put("excludeRegexes", null);
        put("rewriteLinkScript", null);
        put("splitCSV", null);
        put("reevaluateCrawlDBOnStart", false);
        put("fetchDelayMSPerHost", false);
        put("trackEmbeddedIDs", false);
        put("splitArchives", false);
      }
    };
  }
}
