/*
 * Checks the javascript type through a fresh HostRunner. Its schema holds connector-specific f.*
 * properties next to global crawl properties and groups, and validate reports an empty script as
 * one error keyed on the data-source property name.
 */
package com.ixsadex.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SchemaAndValidateTest {

  @Test
  public void javascriptSchemaHasItsScriptGroupsAndGlobalProperties() throws Exception {
    ObjectType schema = new HostRunner(System.out).type("javascript").getSchema();
    assertTrue(schema.getProperties().containsKey("f.script"));
    assertTrue(schema.getProperties().containsKey("refreshScript"));
    assertTrue(schema.getPropertyGroups().get("Recrawl Rules").contains("refreshAll"));
    // The default is compared through its string form: a one-element list holding the javascript
    // start id.
    assertEquals("[__js__]", String.valueOf(schema.getProperties().get("startLinks").getDefaultValue()));
  }

  @Test
  public void validateReportsAnEmptyScriptOnItsDataSourceKey() throws Exception {
    HostRunner runner = new HostRunner(System.out);
    Map<String, Object> props = new HashMap<>();
    // The script is present but empty, and that is enough to produce the single error.
    props.put("f.script", "");
    List<ValidationError> errors = runner.validate(new DataSource("js", "javascript", props));
    assertEquals(1, errors.size());
    assertEquals("f.script", errors.get(0).getProperty());
    assertEquals("No script provided", errors.get(0).getMessage());

    // Any non-empty script expression clears the error.
    props.put("f.script", "'a document'");
    assertTrue(runner.validate(new DataSource("js", "javascript", props)).isEmpty());
  }
}
