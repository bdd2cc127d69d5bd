/*
 * Builds the configuration schema, default values and field-mapping rules for a crawler-backed
 * data source type, and checks a data source's settings against the crawler's own validation.
 * Subclasses supply the fetcher class and property lists through overridable getters.
 * initConfiguration copies these into fields and merges them with @Property metadata and defaults
 * that PropertyUtil reads from Crawler and the fetcher class. addConnectorSpecificSchema then adds
 * properties and ordered groups to the inherited schema. Fetcher properties use the "f." prefix
 * throughout. getAndaPropertyNames and getInitialFieldMapping read fields that initConfiguration
 * fills, so they throw until it has run.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.NumberType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.connectors.anda.type.FSAndaType;

import crawler.Crawler;
import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.PropertyException;
import crawler.common.config.PropertyUtil;
import crawler.common.config.annotations.Property;
import crawler.fetch.Fetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AndaType extends DataSourceType {

  private static final Logger LOG = LoggerFactory.getLogger(AndaType.class);

  /**
   * Fetcher property names are stored unprefixed and get "f." added in schema keys and default
   * maps; validate also uses "f.fs." to match validation errors to keys in the data source.
   */
  public static final String FETCHER_PREFIX = "f.";
  public static final String FS_PREFIX = "fs.";
  public static final String FETCHER_FS_PREFIX = FETCHER_PREFIX + FS_PREFIX;

  /**
   * These two names are skipped by the generic default and group loops and are added to the schema
   * as hand-built entries at the end of addPropertiesToSchema.
   */
  public static final String CRAWLDB_TYPE_PROP = "crawlDBType";
  public static final String INDEX_CRAWLDB_TO_SOLR_PROP = "indexCrawlDBToSolr";
  /**
   * These values match the group keys that initConfiguration puts into allGroups and that
   * getGroupsOrder lists.
   */
  public static final String GLOBAL_DEDUPE_GROUP = "Dedupe";
  public static final String GLOBAL_RECRAWL_RULES_GROUP = "Recrawl Rules";

  /**
   * Title and description for the two hand-built crawl database schema entries.
   */
  public static final String TITLE_FOR_INDEX_CRAWLDB_TO_SOLR_PROP = "Index crawl database to Solr";
  public static final String DESC_FOR_INDEX_CRAWLDB_TO_SOLR_PROP = "EXPERIMENTAL: Set to true to index the crawl-database into a 'crawldb_<datasource-ID>' collection in Solr.";
  public static final String TITLE_FOR_CRAWL_DATABASE_TYPE = "Crawl database type";
  public static final String DESC_FOR_CRAWLDB_TYPE_PROP = "The type of crawl database to use, in-memory or on-disk.";

  /**
   * getType() gives the strings offered as allowed values for crawlDBType; IN_MEMORY's string is
   * the schema default.
   */
  public static enum CrawlDBType {
    ON_DISK("on-disk"),IN_MEMORY("in-memory");
    private final String type;
    private CrawlDBType(String type) {
      this.type = type;
    }
    public String getType() { return type; };
  }

  // ----- Simple constructor ------
  protected AndaType(String category, String typeDescription, String title) {
    super(category, typeDescription, title);
  }

  // ----- All of these methods are designed to be overridden -----

  protected boolean enableSecurityTrimming(){ return false; }

  // This get method must be overridden
  public abstract Class<? extends Fetcher> getFetcherClass();

  // These get methods can be overridden
  public String[] getFetcherProperties() { return new String[]{}; }
  protected String[] getFSProperties() { return new String[]{}; }
  /**
   * Only the keys are read here: any property named as a key is left out of the defaults and the
   * schema.
   */
  public Map<String, Object> getGlobalStaticProperties() { return Collections.emptyMap(); }
  /**
   * Keyed by unprefixed name; getPropertyDefaults uses these values in place of PropertyUtil's
   * defaults.
   */
  public Map<String, Object> getGlobalOverriddenPropertyDefaults() { return Collections.emptyMap(); }
  /**
   * Keyed by the prefixed schema name (for example "f.x"); replaces Property.desc() in
   * addObjectProperty.
   */
  public Map<String, String> getGlobalOverwrittenDescriptions() { return Collections.emptyMap(); }
  /**
   * Group name mapped to unprefixed fetcher property names; a group is shown only if its name also
   * appears in getGroupsOrder.
   */
  public Map<String, String[]> getFetcherPropertyGroups() { return Collections.emptyMap(); }
  public Map<String, Object> getFetcherStaticProperties() { return Collections.emptyMap(); }
  public Map<String, Object> getFetcherOverriddenPropertyDefaults() { return Collections.emptyMap(); }
  /**
   * Placed after defaultInitialMapping and before the superclass mappings in
   * getInitialFieldMapping.
   */
  public FieldMappingRule[] getAdditionalFieldMappingRules() { return new FieldMappingRule[]{}; }

  /**
   * These properties head the schema, in this order unless getMainPropertiesOrder says otherwise.
   */
  protected List<String> getGlobalMainProperties() {
    return new ArrayList<String>() {{
      add("startLinks");
    }};
  }

  /**
   * Each key names an OBJECT property whose listed children are nested inside it by
   * addPropertiesToObject rather than added at the top level; here "splitCSV" holds the CSV
   * options.
   */
  private LinkedHashMap<String, String[]> getGlobalObjectProperties() {
    return new LinkedHashMap<String, String[]>() {{
      put("splitCSV", new String[]{"csvFormat", "csvWithHeader", "csvIDColumn",
                                   "csvDelimeterOverride", "csvCommentOverride",
                                   "csvCharacterSetOverride"});
    }};
  }

  /**
   * Same shape as the global object properties, with keys and children given without "f.".
   */
  public LinkedHashMap<String, String[]> getFetcherObjectProperties() { return new LinkedHashMap(); }

  /**
   * Sets the order in which groups are added to the schema; a name with no entry in allGroups adds
   * no group.
   */
  protected String[] getGroupsOrder() {
    return new String[]{"Security Trimming", "Link Discovery", "Limit Documents", "Complex Documents", "Crawl Performance", "Dedupe", "Recrawl Rules", "Crawl History"};
  }

  // Methods for collecting default property values
  private LinkedHashMap<String, Object> getGlobalPropertyDefaults() {
    // Collects unprefixed Crawler defaults for every grouped, main, object and other property,
    // then drops statics and applies overrides; names missing from PropertyUtil's map are stored
    // with a null value, which later marks the property as required.
    LinkedHashMap<String, Object> globalPropDefaults = new LinkedHashMap();
    // props from groups
    for (Entry<String, String[]> groups : allGroups.entrySet()) {
      for (String globalProperty : groups.getValue()) {
        if (globalProperty.equals(CRAWLDB_TYPE_PROP) || globalProperty.equals(INDEX_CRAWLDB_TO_SOLR_PROP)) {
          continue;
        }
        // Properties also listed as fetcher properties get their defaults under an "f." key from
        // getFetcherPropertyDefaults instead.
        if (!fetcherProperties.contains(globalProperty)) {
          globalPropDefaults.put(globalProperty, allGlobalPropDefaults.get(globalProperty));
        }
      }
    }
    // main props
    for (String property : globalMainProperties) {
      globalPropDefaults.put(property, allGlobalPropDefaults.get(property));
    }
    // object props
    for (Entry<String, String[]> objectProperty : globalObjectProperties.entrySet()) {
      globalPropDefaults.put(objectProperty.getKey(), allGlobalPropDefaults.get(objectProperty.getKey()));
      for (String property : objectProperty.getValue()) {
        globalPropDefaults.put(property, allGlobalPropDefaults.get(property));
      }
    }
    // Other
    for (String property : otherProperties) {
      globalPropDefaults.put(property, allGlobalPropDefaults.get(property));
    }
    LinkedHashMap<String, Object> response = getPropertyDefaults("", globalPropDefaults, globalStaticProperties, globalOverriddenPropertyDefaults);
    return response;
  }

  /**
   * Same pattern for the fetcher class: main, grouped and object-child fetcher properties read
   * from allFetcherPropDefaults, then prefixed with "f.".
   */
  private LinkedHashMap<String, Object> getFetcherPropertyDefaults() throws PropertyException {
    // regular fetcher props
    LinkedHashMap<String, Object> fetcherPropDefaults = new LinkedHashMap();
    for (String property : fetcherProperties) {
      fetcherPropDefaults.put(property, allFetcherPropDefaults.get(property));
    }
    // fetcher group props
    for (Entry<String, String[]> fetcherGroup : fetcherPropertyGroups.entrySet()) {
      String[] properties = fetcherGroup.getValue();
      for (String property : properties) {
        fetcherPropDefaults.put(property, allFetcherPropDefaults.get(property));
      }
    }
    // object props
    for (String[] properties : fetcherObjectProperties.values()) {
      for (String property : properties) {
        fetcherPropDefaults.put(property, allFetcherPropDefaults.get(property));
      }
    }
    LinkedHashMap<String, Object> response = getPropertyDefaults(FETCHER_PREFIX, fetcherPropDefaults, fetcherStaticProperties, fetcherOverriddenPropertyDefaults);
    return response;
  }

  /**
   * Copies defaults under prefix + name, skipping static names and taking an override, looked up
   * by unprefixed name, when one exists. Example with prefix "f.": defaults {x=1}, overrides
   * {x=2}, statics {} gives {"f.x"=2}; if x were static the result would be empty.
   */
  private static LinkedHashMap<String, Object> getPropertyDefaults(String prefix, LinkedHashMap<String, Object> propertyDefaults, Map<String, Object> staticProps, Map<String, Object> overridenPropDefaults) {
    LinkedHashMap<String, Object> prefixedPropDefaults = new LinkedHashMap(propertyDefaults.size());
    for (Entry<String, Object> propertyDefault : propertyDefaults.entrySet()) {
      String property = propertyDefault.getKey();
      if (staticProps.containsKey(property)) {continue;}
      prefixedPropDefaults.put(prefix + property,
                               overridenPropDefaults.containsKey(property) ? overridenPropDefaults.get(property) : propertyDefault.getValue());
    }
    return prefixedPropDefaults;
  }

  /**
   * Keyed by prefixed schema name; replaces Property.uiHints() in addObjectProperty.
   */
  protected Map<String, String[]> getGlobalOverwrittenUiHints() { return Collections.EMPTY_MAP; }

  /**
   * Lists names in this order: grouped globals (unprefixed, including crawlDBType and
   * indexCrawlDBToSolr), main fetcher properties with "f.", fetcher group properties with "f.",
   * main globals, then others. The list keeps duplicates, so a name both grouped and listed as a
   * fetcher property appears once bare and once with "f.". Object children are not listed.
   */
  public final Collection<String> getAndaPropertyNames() {
    ensureNonNullReturnValues();
    Collection<String> properties = new ArrayList();
    // add global properties
    for (Entry<String, String[]> groups : allGroups.entrySet()) {
      for (String p : groups.getValue()) {
        properties.add(p);
      }
    }
    // add fetcher properties
    for (String fetcherProperty : fetcherProperties) {
      properties.add(FETCHER_PREFIX + fetcherProperty);
    }
    // add fetcher group properties
    for (Entry<String, String[]> fetcherGroup : fetcherPropertyGroups.entrySet()) {
      // This local shadows the fetcherProperties field only inside this loop.
      String[] fetcherProperties = fetcherGroup.getValue();
      for (String property : fetcherProperties) {
        properties.add(FETCHER_PREFIX + property);
      }
    }
    for (String property : globalMainProperties) {
      properties.add(property);
    }
    for (String property : otherProperties) {
      properties.add(property);
    }
    return properties;

  }

  /**
   * An empty array keeps the default main order; a non-empty one replaces it, and main properties
   * not named in it are left out of the main section.
   */
  protected String[] getMainPropertiesOrder(){
    return new String[0];
  }

  // Rules for default mappings that every connector contains
  public static List<FieldMappingRule> defaultInitialMapping = Arrays.asList(
      new FieldMappingRule("charSet","charSet_s", FieldMappingRule.Operation.MOVE),
      new FieldMappingRule("fetchedDate","fetchedDate_dt", FieldMappingRule.Operation.MOVE),
      new FieldMappingRule("lastModified","lastModified_dt", FieldMappingRule.Operation.MOVE),
      new FieldMappingRule("signature","dedupeSignature_s", FieldMappingRule.Operation.MOVE),
      new FieldMappingRule("contentSignature","signature_s", FieldMappingRule.Operation.MOVE),
      new FieldMappingRule("length","length_l", FieldMappingRule.Operation.MOVE),
      new FieldMappingRule("mimeType","mimeType_s", FieldMappingRule.Operation.MOVE),
      new FieldMappingRule("parent","parent_s", FieldMappingRule.Operation.MOVE),
      new FieldMappingRule("owner","owner_s", FieldMappingRule.Operation.MOVE),
      new FieldMappingRule("group","group_s", FieldMappingRule.Operation.MOVE)
  );

  /**
   * Rule order is defaults, then subclass rules, then the superclass's mappings; the result is
   * named "Anda" and keeps the superclass's unmapped setting.
   */
  @Override
  public final FieldMappingConfig getInitialFieldMapping() {
    ensureNonNullReturnValues();
    FieldMappingConfig initial = super.getInitialFieldMapping();
    List<FieldMappingRule> rules = new ArrayList();
    rules.addAll(defaultInitialMapping);
    rules.addAll(Arrays.asList(additionalFieldMappingRules));
    rules.addAll(initial.getMappings());
    return new FieldMappingConfig("Anda", rules, initial.getUnmapped());
  }

  /**
   * This and the following getters each list the unprefixed Crawler property names of one group; a
   * name that is also a fetcher property is shown in the group with "f.".
   */
  protected String[] getLinkDiscoveryProps() {
    return new String[]{"restrictToTreeAllowSubdomains", "restrictToTreeUseHostAndPath",
                        "restrictToTreeIgnoredHostPrefixes"};
  }

  protected String[] getLimitDocumentsProps() {
    return new String[]{"restrictToTree", "depth", "maxItems",
                        "includeExtensions", "includeRegexes", "excludeExtensions", "excludeRegexes",
                        "delete", "deleteErrorsAfter"};
  }

  protected String[] getComplexDocumentsProps() {
    return new String[]{"splitCSV", "splitArchives"};
  }

  protected String[] getCrawlPerformanceProps() {
    return new String[]{"chunkSize", "fetchThreads", "fetchDelayMS", "fetchDelayMSPerHost",
                        "emitThreads", "retryEmit", "failFastOnStartLinkFailure"};
  }

  protected String[] getDedupeProps() {
    return new String[]{"dedupe", "dedupeSaveSignature", "dedupeField", "dedupeScript"};
  }

  protected String[] getRecrawlRulesProps() {
    return new String[]{"refreshAll", "refreshStartLinks", "refreshErrors", "refreshOlderThan",
                        "refreshIDPrefixes", "refreshIDRegexes", "refreshScript",
                        "forceRefresh"};
  }

  /**
   * crawlDBType and indexCrawlDBToSolr are skipped in the generic loops but still listed here, so
   * the group points at their hand-built schema entries.
   */
  protected String[] getCrawlHistoryProps() {
    return new String[]{"retainOutlinks", "aliasExpiration", CRAWLDB_TYPE_PROP, INDEX_CRAWLDB_TO_SOLR_PROP, "reevaluateCrawlDBOnStart"};
  }

  protected String[] getSecurityTrimmingProps() {
    return new String[]{"enable_security_trimming"};
  }

  /**
   * Added after all groups by addOtherProperties, without belonging to any group.
   */
  protected List<String> getOtherProperties() {
    return new ArrayList() {{
      add("rewriteLinkScript");
      add("diagnosticMode");
      add("legalURISchemes");
      add("trackEmbeddedIDs");
    }};
  }

  // Fields set in initConfiguration
  private Map<String, Object> globalStaticProperties;
  /**
   * These fields stay null until initConfiguration runs; ensureNonNullReturnValues checks several
   * of them.
   */
  private Map<String, Object> globalOverriddenPropertyDefaults;
  private Map<String, String[]> fetcherPropertyGroups;
  private Map<String, Object> fetcherStaticProperties;
  private Map<String, Object> fetcherOverriddenPropertyDefaults;
  private Map<String, String[]> globalObjectProperties;
  private Map<String, String[]> fetcherObjectProperties;
  private Map<String, Object> globalPropertyDefaults;
  private Map<String, Object> fetcherPropertyDefaults;
  /**
   * Group name mapped to property names; holds only global groups until addConnectorSpecificSchema
   * merges fetcher groups in.
   */
  private Map<String, String[]> allGroups;
  /**
   * Unprefixed default values read by PropertyUtil from Crawler and from the fetcher class.
   */
  private Map<String, Object> allGlobalPropDefaults;
  private Map<String, Object> allFetcherPropDefaults;
  private Map<String, String> globalOverwrittenDescriptions;
  private Map<String, String[]> globalOverriddenPropertyUiHints;
  /**
   * Unprefixed name mapped to its Property annotation, gathered from Crawler, then the fetcher
   * class, then any FS class; a later class replaces an entry of the same name.
   */
  private Map<String, Property> propertyObjects;
  /**
   * Defaults keyed as they appear in the schema, "f." for fetcher properties, plus the FS class's
   * defaults as PropertyUtil returns them.
   */
  private Map<String, Object> allDefaultValues;

  // More fields set in initConfiguration
  private List<String> globalMainProperties;
  private List<String> otherProperties;
  private List<String> fetcherProperties;
  /**
   * Key view of fetcherPropertyGroups, used to choose fetcher-style prefixing for a group.
   */
  private Set<String> fetcherGroups;
  private String[] groupsOrder;
  private String[] mainPropertiesOrder;
  private FieldMappingRule[] additionalFieldMappingRules;

  /**
   *
   * This method is used to fill in the configuration fields from the overridable getters
   *
   * @throws PropertyException
   */
  protected void initConfiguration() throws PropertyException {
    // Insertion order of this map sets the order in which group properties are added to the
    // schema.
    allGroups = new LinkedHashMap() {{
      put("Link Discovery", getLinkDiscoveryProps());
      put("Limit Documents", getLimitDocumentsProps());
      put("Complex Documents", getComplexDocumentsProps());
      put("Crawl Performance", getCrawlPerformanceProps());
      put("Dedupe", getDedupeProps());
      put("Recrawl Rules", getRecrawlRulesProps());
      put("Crawl History", getCrawlHistoryProps());
    }};
    if (enableSecurityTrimming()) {
      allGroups.put("Security Trimming", getSecurityTrimmingProps());
    }
    globalStaticProperties = getGlobalStaticProperties();
    globalOverriddenPropertyDefaults = getGlobalOverriddenPropertyDefaults();
    fetcherProperties = Arrays.asList(getFetcherProperties());
    fetcherPropertyGroups = getFetcherPropertyGroups();
    fetcherStaticProperties = getFetcherStaticProperties();
    fetcherOverriddenPropertyDefaults = getFetcherOverriddenPropertyDefaults();
    additionalFieldMappingRules = getAdditionalFieldMappingRules();
    globalMainProperties = getGlobalMainProperties();
    globalObjectProperties = getGlobalObjectProperties();
    fetcherObjectProperties = getFetcherObjectProperties();
    groupsOrder = getGroupsOrder();
    allGlobalPropDefaults = PropertyUtil.getAllPropertyDefaults(Crawler.class);
    otherProperties = getOtherProperties();
    // Must follow the assignments above it, because getGlobalPropertyDefaults reads allGroups,
    // fetcherProperties, main, object and other lists, statics, overrides and
    // allGlobalPropDefaults.
    globalPropertyDefaults = getGlobalPropertyDefaults();
    allFetcherPropDefaults = PropertyUtil.getAllPropertyDefaults(getFetcherClass());
    // Needs allFetcherPropDefaults, the fetcher groups, the object map, statics and overrides, all
    // set above.
    fetcherPropertyDefaults = getFetcherPropertyDefaults();
    fetcherGroups = fetcherPropertyGroups.keySet();
    globalOverwrittenDescriptions = getGlobalOverwrittenDescriptions();
    globalOverriddenPropertyUiHints = getGlobalOverwrittenUiHints();
    mainPropertiesOrder = getMainPropertiesOrder();
    propertyObjects = PropertyUtil.getAllProperties(Crawler.class);
    // Same-named fetcher properties replace the Crawler entries.
    propertyObjects.putAll(PropertyUtil.getAllProperties(getFetcherClass()));
    // Fetcher defaults are keyed with "f.", so they do not collide with global defaults when both
    // are merged.
    allDefaultValues = new HashMap();
    allDefaultValues.putAll(globalPropertyDefaults);
    allDefaultValues.putAll(fetcherPropertyDefaults);
    // Only FSAndaType subclasses add the properties and defaults of their FS class.
    boolean hasFS = (this instanceof FSAndaType);
    if (hasFS) {
      Map<String, Property> fsFetcherAllProperties = PropertyUtil.getAllProperties(((FSAndaType)this).getFSClass());
      propertyObjects.putAll(fsFetcherAllProperties);
      Map<String, Object> fsFetcherPropertyDefaults = PropertyUtil.getAllPropertyDefaults(((FSAndaType)this).getFSClass());
      allDefaultValues.putAll(fsFetcherPropertyDefaults);
    }
  }

  /**
   * Adds top-level schema properties in this order: main (global then fetcher), fetcher groups,
   * global groups, the two crawl database entries, then other properties.
   */
  private void addPropertiesToSchema(Map<String, Property> properties, Map<String, Object> defaults) throws PropertyException {
    Set<String> staticProps = globalStaticProperties.keySet();

    // Each listed name is added as a global main property if it is one and not static, and as an
    // "f." fetcher property if it is a fetcher property; names in neither list are ignored.
    if (mainPropertiesOrder.length > 0) {
      for (String property : mainPropertiesOrder) {
        if (globalMainProperties.contains(property) && !staticProps.contains(property)) {
          addSchemaProperty(property, properties.get(property), defaults.get(property));
        }
        if (fetcherProperties.contains(property)) {
          addSchemaProperty(FETCHER_PREFIX + property, properties.get(property), defaults.get(FETCHER_PREFIX + property));
        }
      }
    } else {
      for (String property : globalMainProperties) {
        if (!staticProps.contains(property)) {
          addSchemaProperty(property, properties.get(property), defaults.get(property));
        }
      }
      addMainFetcherProperties(fetcherProperties, properties, defaults);
    }

    // Fetcher Property Groups
    for (Entry<String, String[]> fetcherGroup : fetcherPropertyGroups.entrySet()) {
      for (String fetcherProperty : fetcherGroup.getValue()) {
        addSchemaProperty(FETCHER_PREFIX + fetcherProperty, properties.get(fetcherProperty), defaults.get(FETCHER_PREFIX + fetcherProperty));
      }
    }

    // Groups
    for (Entry<String, String[]> group : allGroups.entrySet()) {
      for (String property : group.getValue()) {
        if (globalStaticProperties.containsKey(property) ||
            fetcherProperties.contains(property) ||
            property.equals(CRAWLDB_TYPE_PROP) ||
            property.equals(INDEX_CRAWLDB_TO_SOLR_PROP)) { continue; }
        addSchemaProperty(property, properties.get(property), defaults.get(property));
      }
    }

    // Crawldb type
    StringType crawlDBType = StringType.create().withTitle(TITLE_FOR_CRAWL_DATABASE_TYPE)
                                            .withDescription(DESC_FOR_CRAWLDB_TYPE_PROP)
                                            .withDefaultValue(CrawlDBType.IN_MEMORY.getType())
                                            .withAllowedValues(new String[]{CrawlDBType.IN_MEMORY.getType(), CrawlDBType.ON_DISK.getType()})
                                            .withHints("advanced");
    schema.withProperty(CRAWLDB_TYPE_PROP, crawlDBType);
    // Index CrawlDB to Solr?
    BooleanType indexCrawlDBToSolr = BooleanType.create().withTitle(TITLE_FOR_INDEX_CRAWLDB_TO_SOLR_PROP)
                                                         .withDefaultValue(false)
                                                         .withDescription(DESC_FOR_INDEX_CRAWLDB_TO_SOLR_PROP)
                                                         .withHints("advanced");
    schema.withProperty(INDEX_CRAWLDB_TO_SOLR_PROP, indexCrawlDBToSolr);
    // Other/Unlisted
    addOtherProperties(properties, defaults);
  }

  /**
   * Rebuilds all configuration fields, fills the schema, then adds groups; a PropertyException
   * from either step is rethrown unchecked.
   */
  protected final void addConnectorSpecificSchema() {
    try {
      initConfiguration();
      ensureNonNullReturnValues();
      addPropertiesToSchema(propertyObjects, allDefaultValues);
      // The merge must come after addPropertiesToSchema; otherwise its global group loop would
      // also add fetcher group members without the "f." prefix.
      allGroups.putAll(fetcherPropertyGroups);
      // Only groups named in groupsOrder become schema groups; a fetcher group left out of it
      // still has its properties added, but in no group.
      for (String group : groupsOrder) {
        // If Fetcher Group:
        if (fetcherGroups.contains(group)) {
          addFetcherSchemaGroup(group, allGroups.get(group));
        } else {
          addGlobalSchemaGroup(group, allGroups.get(group));
        }
      }
    } catch (PropertyException e) {
      throw new RuntimeException("Failed to retrieve configuration properties or property defaults", e);
    }
  }

  // Add main fetcher properties
  private void addMainFetcherProperties(List<String> properties, Map<String, Property> fetcherProps, Map<String, Object> fetcherDefaultValues) {
    for (String stringProperty : properties) {
      String fixedProperty = stringProperty;
      if (fixedProperty.startsWith(FS_PREFIX)) {fixedProperty = fixedProperty.replace(FS_PREFIX, "");}
      Property property = fetcherProps.get(fixedProperty);
      Object defaultValue = fetcherDefaultValues.get(FETCHER_PREFIX + stringProperty);

      if (property == null) {
        LOG.error("Property " + stringProperty + " does not exist");
        continue;
      }
      addSchemaProperty(FETCHER_PREFIX + stringProperty, property, defaultValue);
    }
  }

  /**
   * The defaults argument passed in is allDefaultValues; the parameter names shadow fields of the
   * same name.
   */
  private void addOtherProperties(Map<String, Property> globalProps, Map<String, Object> allGlobalPropDefaults) {
    Set<String> staticProps = globalStaticProperties.keySet();
    for (String property : otherProperties) {
      if (!staticProps.contains(property)) {
        addSchemaProperty(property, globalProps.get(property), allGlobalPropDefaults.get(property));
      }
    }
  }

  /**
   * Resolves the children of an OBJECT property: an "f." name uses the fetcher map with the prefix
   * removed; otherwise the global map, falling back to the fetcher map with an "f." prefix.
   * Example: "splitCSV" finds the global CSV list with prefix "", so "csvFormat" reads its default
   * under "csvFormat".
   */
  private void addPropertiesToObject(String propertyName, ObjectType objectType) {
    String prefix = "";
    String[] properties;

    if (propertyName.startsWith(FETCHER_PREFIX)) {
      properties = fetcherObjectProperties.get(propertyName.replace(FETCHER_PREFIX, ""));
      prefix = FETCHER_PREFIX;
    } else {
      properties = globalObjectProperties.get(propertyName);
      if (properties == null) {
        properties = fetcherObjectProperties.get(propertyName);
        prefix = FETCHER_PREFIX;
      }
    }

    // A name with no child list leaves the object without properties.
    if (properties == null) {return;}

    for (String stringChild : properties) {
      Property childProperty = propertyObjects.get(stringChild);
      if (childProperty == null) {
        LOG.error("Property " + stringChild + " does not exist");
        continue;
      }
      // The Property is read by bare name above, but the default and the child's key use the
      // prefixed name.
      stringChild = prefix+stringChild;
      Object defaultValue = allDefaultValues.get(stringChild);
      addObjectProperty(stringChild, childProperty, defaultValue, objectType, false);
    }
  }

  /**
   * Builds a typed schema entry from a Property and adds it to objectType, or to the top-level
   * schema when objectType is null and addToSchema is true. A property with a null default is
   * marked required.
   */
  private void addObjectProperty(String prefixedPropName, Property property, Object defaultValue, ObjectType objectType, boolean addToSchema) {
    boolean required = null == defaultValue;
    // Checked after required is set, so this marker yields a property with no default that is not
    // required; == compares references, so only the identical String object matches.
    if (defaultValue == "__EMPTY__") {
      defaultValue = null;
    }
    String description = property.desc();
    // Overrides are looked up by the prefixed name, so a fetcher override must be keyed like
    // "f.x".
    if (globalOverwrittenDescriptions.containsKey(prefixedPropName)) {
      description = globalOverwrittenDescriptions.get(prefixedPropName);
    }
    String[] uiHints = property.uiHints();
    if (globalOverriddenPropertyUiHints.containsKey(prefixedPropName)) {
      uiHints = globalOverriddenPropertyUiHints.get(prefixedPropName);
    }

    AnyType anyType = null;
    // Casts assume the default's runtime type fits the declared type; INTEGER defaults become
    // long, STRING_ARRAY expects a String[], and OBJECT gets no default but recurses into its
    // children. A type not listed leaves anyType null and adds nothing.
    switch (property.type()) {
      case SECRET:
      case SCRIPT:
      case STRING:
        anyType = StringType.create().withTitle(property.title())
            .withDefaultValue((defaultValue != null) ? String.valueOf(defaultValue) : null)
            .withDescription(description)
            .withAllowedValues(property.allowedValues())
            .withHints(uiHints);

      // Adds extra hints for SECRET ("secret") and SCRIPT ("code", "javascript"); STRING gets
      // none.
      switch (property.type()) {
          case SECRET:
            anyType.withHints("secret");
            break;
          case SCRIPT:
            anyType.withHints("code");
            anyType.withHints("javascript");
            break;
      }
      break;
      case BOOLEAN:
        anyType = BooleanType.create().withTitle(property.title())
            .withDefaultValue((Boolean) defaultValue)
            .withDescription(description)
            .withHints(uiHints);
        break;
      case INTEGER:
        anyType = IntegerType.create()
            .withTitle(property.title())
            .withDefaultValue((null != defaultValue) ? ((Integer) defaultValue).longValue() : null)
            .withDescription(description)
            .withHints(uiHints);
        break;
      case FLOAT:
        anyType = NumberType.create()
            .withTitle(property.title())
            .withDefaultValue((Double)defaultValue)
            .withDescription(description)
            .withHints(uiHints);
        break;
      case LONG:
        anyType = IntegerType.create()
            .withTitle(property.title())
            .withDefaultValue((Long)defaultValue)
            .withDescription(description)
            .withHints(uiHints);
        break;
      case STRING_ARRAY:
        anyType = ArrayType.createStringArray(StringType.create())
            .withTitle(property.title())
            .withDefaultValue((null == defaultValue) ? null : Arrays.asList((String[])defaultValue))
            .withDescription(description)
            .withHints(uiHints);
        break;
      case OBJECT:
        anyType = ObjectType.create().withTitle(property.title()).withDescription(description).withHints(uiHints);
        addPropertiesToObject(prefixedPropName, (ObjectType) anyType);
        break;
    }
    // With no target object and addToSchema false nothing is added; otherwise required is recorded
    // on the same container that receives the property.
    if (anyType != null) {
      if (objectType == null && addToSchema) {
        objectType = schema;
      }
      if (objectType != null) {
        objectType.withProperty(prefixedPropName, anyType);
        if (required) {
          objectType.withRequired(prefixedPropName);
        }
      }
    }
  }

  /**
   * Top-level variant: no parent object, so the property goes into the schema.
   */
  private void addSchemaProperty(String prefixedPropName, Property prop, Object defaultValue) {
    addObjectProperty(prefixedPropName, prop, defaultValue, null, true);
  }

  /**
   * Global groups keep names unprefixed and drop global statics.
   */
  private void addGlobalSchemaGroup(String groupName, String[] properties) {
    addSchemaGroup(groupName, properties, "", globalStaticProperties.keySet());
  }

  /**
   * Fetcher groups prefix every member with "f." and drop fetcher statics.
   */
  private void addFetcherSchemaGroup(String groupName, String[] properties) {
    addSchemaGroup(groupName, properties, FETCHER_PREFIX, fetcherStaticProperties.keySet());
  }

  /**
   * A null or empty property list adds no group. A fetcher-listed name always gets "f.", other
   * names get the group's prefix, and names in the given static set are dropped. Example: a global
   * group holding "x", where x is a fetcher property, lists "f.x"; if every member is dropped no
   * group is added.
   */
  private void addSchemaGroup(String groupName, String[] properties, String prefix, Set<String> staticProps) {
    if (groupName == null || properties == null || properties.length <= 0) {return;}
    List<String> prefixedProps = new ArrayList(properties.length);

    for (String property : properties) {
      // If Fetcher Property
      if (fetcherProperties.contains(property) && !staticProps.contains(property)) {
        prefixedProps.add(FETCHER_PREFIX+property);
      } else
        // Ignore static properties
        if (!staticProps.contains(property)) {
        prefixedProps.add(prefix+property);
      }
    }

      if (!prefixedProps.isEmpty()) {
        schema.withPropertyGroup(groupName, prefixedProps.toArray(new String[prefixedProps.size()]));
    }
  }

  /**
   * Stops at the superclass's errors; otherwise builds the crawler configuration from the data
   * source and maps its validation errors onto the data source's property keys.
   */
  @Override
  public List<ValidationError> validate(final DataSource ds) {
    // start with layered validation
    List<ValidationError> errors = super.validate(ds);
    if (!errors.isEmpty()) {
      return errors;
    }

    try {

      AndaUtils.initConfig(ds, this).validateAllConfig();

    } catch (CrawlConfigException ex1) {
      // check to see whether these properties are prefixed...
      Map<String, String> errorMap = new TreeMap(ex1.getPropertyToMessageMap());
      Map<String, String> prefixedErrorMap = new HashMap<>();
      // Errors come back under bare names; when the data source has no such key but has "f." or
      // "f.fs." plus the name, the error moves to that key. Example: an error for "x" with only
      // "f.x" set is reported as "f.x". Removing through the iterator and collecting into a
      // separate map avoids changing errorMap directly while iterating over it.
      for (Iterator<Map.Entry<String, String>> itr = errorMap.entrySet().iterator(); itr.hasNext();) {
        Map.Entry<String, String> e = itr.next();
        String property = e.getKey();
        String error = e.getValue();
        if (!ds.getProperties().containsKey(property)) {
          if (ds.getProperties().containsKey(FETCHER_PREFIX + property)) {
            prefixedErrorMap.put(FETCHER_PREFIX + property, error);
            itr.remove(); // remove the old entry...
          } else if (ds.getProperties().containsKey(FETCHER_FS_PREFIX + property)) {
            prefixedErrorMap.put(FETCHER_FS_PREFIX + property, error);
            itr.remove(); // remove the old entry...
          }
        }
      }
      // merge the new fixed errors
      errorMap.putAll(prefixedErrorMap);
      // parse out the property-specific errors and create individual ValidationError objects
      for (Entry<String, String> errorEntry : errorMap.entrySet()) {
        String property = errorEntry.getKey();
        // errors for these properties are not reported
        if (property.equals("directory") || property.equals(FETCHER_PREFIX+"credentialsFile")) {
          continue;
        }
        Object value = ds.getProperty(property);
        String error = errorEntry.getValue();
        // The exception's cause, when present, is attached to every property error.
        if (null != ex1.getCause()) {
          errors.add(new ValidationError(property, value, error, ex1.getCause()));
          LOG.info("Validation error: {}", error, ex1.getCause());
        } else {
          errors.add(new ValidationError(property, value, error));
        }
      }
    } catch (ComponentInitException ex2) {
      // An initialization failure yields one generic error under the name "validation".
      errors.add(new ValidationError("validation", "", "Configuration initialization error", ex2));
      LOG.info("Configuration initialization error", ex2);
    }
    return errors;
  }

  /**
   * Fields are null before initConfiguration runs, and a subclass getter may return null, so
   * callers fail here with a named message instead of later with a NullPointerException.
   */
  private void ensureNonNullReturnValues() {
    if (null == getFetcherClass()) {throw new RuntimeException("Null fetcher class");}
    if (null == fetcherProperties) {throw new RuntimeException("Null fetcher properties");}
    if (null == globalStaticProperties) {throw new RuntimeException("Null global static-properties");}
    if (null == globalOverriddenPropertyDefaults) {throw new RuntimeException("Null global overridden-property-defaults");}
    if (null == fetcherPropertyGroups) {throw new RuntimeException("Null fetcher property-groups");}
    if (null == fetcherStaticProperties) {throw new RuntimeException("Null fetcher static-properties");}
    if (null == fetcherOverriddenPropertyDefaults) {throw new RuntimeException("Null fetcher overridden-property-defaults");}
    if (null == additionalFieldMappingRules) {throw new RuntimeException("Null additional field-mapping-rules");}
  }

}
