/*
 * For each configured field name whose values are Long, rewrites every value as the ISO-8601 UTC
 * text that Instant.toString gives, keeping the order and the field name; other fields are left as
 * they are.
 */
package crawler.transform.impl;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.annotations.Property;
import crawler.transform.Transformer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the epoch-millisecond Long fields it is given into Solr date strings
 * (yyyy-MM-dd'T'HH:mm:ss.SSS'Z').
 */
public class EpochToSolrDateTransformer implements Transformer {

  @Property(type = Property.Type.STRING_ARRAY, title = "Field names", desc = "The epoch fields to convert.")
  public static final String FIELD_NAMES = "fieldNames";

  private String[] fieldNames;

  @Override
  public void init(CrawlConfig.View<Transformer> config) {
    fieldNames = config.getStringArray(FIELD_NAMES);
  }

  @Override
  public void shutdown() {
  }

  @Override
  public void validateConfig(CrawlConfig.View config) {
  }

  @Override
  public Content transform(Content c) {
    for (String name : fieldNames) {
      // Only Long-valued fields are converted, so a field already turned into strings is not
      // touched again.
      if (c.isFieldOfType(name, Long.class)) {
        List<String> dates = new ArrayList<>();
        for (Long epoch : c.getLongs(name)) {
          // Each value is read as milliseconds since the epoch, in UTC.
          dates.add(Instant.ofEpochMilli(epoch).toString());
        }
        c.setStrings(name, dates);
      }
    }
    return c;
  }
}
