/*
 * Builds named CrawlConfig objects from a JSON document whose top level maps each configuration
 * name to an object of settings. parseJSON reads the whole stream and hands each top-level entry
 * to makeCrawlConfig. makeCrawlConfig pulls out the recognised component sections, registers each
 * component's class on the CrawlConfig to obtain a Key, and stores that section's remaining
 * properties under the Key. Whatever is left after those sections are removed is stored under the
 * global crawler key. Property values are checked, and some are converted in place, before they
 * are stored.
 */
package crawler.common.config;

import com.google.common.reflect.TypeToken;

import crawler.common.Component;
import crawler.common.config.CrawlConfig.Key;
import crawler.common.util.JsonUtil;
import crawler.common.util.Utils;
import crawler.control.CrawlController;
import crawler.crawldb.Store;
import crawler.emit.Emitter;
import crawler.fetch.Fetcher;
import crawler.parse.Parser;
import crawler.transform.Transformer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;

@SuppressWarnings("RedundantThrows")
public class CrawlConfigJSON {

	/**
	 * Used only as the component name in error messages about the leftover global properties.
	 */
	public static final String CRAWLER_KEY = "crawler";
	public static final String CRAWL_CONTROLLER_KEY = "crawlController";
	public static final String CRAWLDB_STORE_KEY = "crawlDBStore";
	public static final String FETCHER_KEY = "fetcher";
	public static final String PARSER_KEY = "parser";
	public static final String TRANSFORMERS_KEY = "transformers";
	/**
	 * Each key inside the "transformers" object must start with this prefix, e.g. "transformer1"
	 * or "transformerA".
	 */
	public static final String TRANSFORMER_KEY_PREFIX = "transformer";
	public static final String EMITTERS_KEY = "emitters";
	public static final String EMITTER_KEY_PREFIX = "emitter";

	/**
	 * Matched case-insensitively, so "Class" or "CLASS" also name the component class.
	 */
	public static final String CLASS_PROP = "class";

	/**
	 * Returns one CrawlConfig per top-level JSON key; the result's keys are the configuration
	 * names.
	 */
	public static Map<String, CrawlConfig> parseJSON(InputStream in) throws IOException {

		Map<String, CrawlConfig> configs = new HashMap<>();

		StringBuilder json = new StringBuilder();
		String jsonLine;
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		// readLine strips line terminators, so the lines are joined with no separator; the parsed
		// JSON is unaffected unless a string literal spans lines.
		while (null != (jsonLine = br.readLine())) { json.append(jsonLine); }

		Map<String, Map<String, Object>> ccjo = JsonUtil.fromJson(json.toString(), new TypeToken<Map<String, Map<String, Object>>>() {}.getType());

		for (Entry<String, Map<String, Object>> ccje : ccjo.entrySet()) {
			// Top-level names are JSON object keys, so put never overwrites an earlier
			// configuration.
			Entry<String, CrawlConfig> config = makeCrawlConfig(ccje);
			configs.put(config.getKey(), config.getValue());
		}

		return configs;

	}

	private static Entry<String, CrawlConfig> makeCrawlConfig(Entry<String, Map<String, Object>> ccme) {
		final String configName = ccme.getKey();
		final Map<String, Object> configMap = ccme.getValue();

		final CrawlConfig config = new CrawlConfig(configName);

		// Each section is removed after it is handled so that only the global crawler properties
		// remain for the validation and insertion at the end.
		if (configMap.containsKey("crawlController")) {
			Object crawlControllerConfigMap = configMap.get(CRAWL_CONTROLLER_KEY);
			// The anonymous callable defers the setter until addComponent has found the class
			// name; getConfigKey fills className before invoking call.
			addComponent(config, crawlControllerConfigMap, CRAWL_CONTROLLER_KEY, new GetConfigKeyCallable<CrawlController>() {
				@Override public CrawlConfig.Key<CrawlController> call() throws CrawlConfigException { return config.setCrawlController(className); }
			});
			configMap.remove("crawlController");
		}

		if (configMap.containsKey("crawlDBStore")) {
			Object crawlDBStoreConfigMap = configMap.get(CRAWLDB_STORE_KEY);
			addComponent(config, crawlDBStoreConfigMap, CRAWLDB_STORE_KEY, new GetConfigKeyCallable<Store>() {
				@Override public Key<Store> call() throws CrawlConfigException { return config.setCrawlDBStore(className); }
			});
			configMap.remove("crawlDBStore");
		}

		if (configMap.containsKey("fetcher")) {
			Object fetcherConfigMap = configMap.get(FETCHER_KEY);
			addComponent(config, fetcherConfigMap, FETCHER_KEY, new GetConfigKeyCallable<Fetcher>() {
				@Override public Key<Fetcher> call() throws CrawlConfigException { return config.setFetcher(className); }
			});
			configMap.remove("fetcher");
		}

		if (configMap.containsKey("parser")) {
			Object parserConfigMap = configMap.get(PARSER_KEY);
			addComponent(config, parserConfigMap, PARSER_KEY, new GetConfigKeyCallable<Parser>() {
				@Override public Key<Parser> call() throws CrawlConfigException { return config.setParser(className); }
			});
			configMap.remove("parser");
		}

		if (configMap.containsKey("transformers")) {
			Object transformersConfigMap = configMap.get(TRANSFORMERS_KEY);
			// Multi-valued sections register all classes in one setter call, which returns one Key
			// per class.
			addMultiValuedComponent(config, transformersConfigMap, TRANSFORMER_KEY_PREFIX, new GetConfigKeysCallable<Transformer>() {
				@Override public List<Key<Transformer>> call() throws CrawlConfigException { return config.setTransformers(classNames); }
			});
			configMap.remove("transformers");
		}

		if (configMap.containsKey("emitters")) {
			Object emittersConfigMap = configMap.get(EMITTERS_KEY);
			addMultiValuedComponent(config, emittersConfigMap, EMITTER_KEY_PREFIX, new GetConfigKeysCallable<Emitter>() {
				@Override public List<Key<Emitter>> call() throws CrawlConfigException { return config.setEmitters(classNames); }
			});
			configMap.remove("emitters");
		}

		// Runs only after every component section has been removed; otherwise those sections would
		// be treated as nested maps of global properties.
		validateMapValues(configMap, CRAWLER_KEY);
		insertConfigEntries(config, config.getGlobalConfigKey(), configMap);

		return new SimpleEntry<>(configName, config);
	}

	/**
	 * The className field is a hand-off slot: getConfigKey must assign it before call runs, or the
	 * setter receives null.
	 */
	private static abstract class GetConfigKeyCallable<T extends Component> implements Callable<Key<T>> {
		String className;
	}

	private static abstract class GetConfigKeysCallable<T extends Component> implements Callable<List<Key<T>>> {
		String[] classNames;
	}

	/**
	 * Validates one component section, reads its required class name, registers it through the
	 * callable and stores the remaining properties under the returned Key.
	 */
	private static <T extends Component> void addComponent(CrawlConfig config, Object configObject, String componentType, GetConfigKeyCallable<T> configKeyCallable) {
		Map<?, ?> configMap;
		String className;

		if (!(configObject instanceof Map)) { throw new RuntimeException("Unable to configure component '" + componentType + "', expected a " + Map.class.getName() + " but found a " + configObject.getClass().getName()); }
		configMap = (Map<?, ?>) configObject;
		validateMapKeys(configMap, componentType);
		// Validation comes before insertion because validatePropValue can replace values, turning
		// whole Doubles into Integers and Lists into String arrays.
		validateMapValues(configMap, componentType);

		className = getClassFromConfigMap(configMap, componentType);
		insertConfigEntries(config, getConfigKey(configKeyCallable, className, componentType), configMap);

		return;
	}

	/**
	 * Expects an object of named sub-objects, each a full component section with its own class.
	 * Class names are collected in the map's iteration order and registered together.
	 */
	private static <T extends Component> void addMultiValuedComponent(CrawlConfig config, Object configObject, String componentType, GetConfigKeysCallable<T> c) {
		Map<?, ?> configMap;
		Map<?, ?> componentConfigMap;
		String key;
		String className;
		List<String> componentClassNames;
		List<Map<?, ?>> componentConfigs;

		if (!(configObject instanceof Map)) { throw new RuntimeException("Unable to configure component '" + componentType + "', expected a " + Map.class.getName() + " but found a " + configObject.getClass().getName()); }
		configMap = (Map<?, ?>) configObject;
		validateMapKeys(configMap, componentType);

		componentClassNames = new ArrayList<>();
		componentConfigs = new ArrayList<>();
		for (Entry<?, ?> cme : configMap.entrySet()) {

			key = (String) cme.getKey();
			// With the "transformer" prefix, a key such as "filter1" is rejected, but
			// "transformers2" passes.
			if (!key.startsWith(componentType)) { throw new RuntimeException("Illegal key encountered: '" + key + "', expected it to start with '" + componentType + "'"); }

			if (!(cme.getValue() instanceof Map)) { throw new RuntimeException("Unable to configure component '" + componentType + "', expected a " + Map.class.getName() + " but found a " + cme.getValue().getClass().getName()); }
			componentConfigMap = (Map<?, ?>) cme.getValue();
			validateMapKeys(componentConfigMap, componentType);
			validateMapValues(componentConfigMap, componentType);
			className = getClassFromConfigMap(componentConfigMap, componentType);
			componentClassNames.add(className);
			componentConfigs.add(componentConfigMap);
		}
		// configKeys is paired with componentConfigs by position. The properties land on the
		// correct component only if the setter returns keys in the same order as classNames.
		List<Key<T>> configKeys = getConfigKeys(c, componentClassNames, componentType);

		for (int i=0; i<configKeys.size(); ++i) {
			insertConfigEntries(config, configKeys.get(i), componentConfigs.get(i));
		}

		return;
	}

	/**
	 * Scans every entry, not just an exact "class" key, so duplicates that differ only in case are
	 * detected. For example, having both "class" and "Class" throws.
	 */
	private static String getClassFromConfigMap(Map<?, ?> configMap, String componentName) {
		String className = null;
		String key;
		Object value;

		for (Entry<?, ?> cme : configMap.entrySet()) {
			key = (String) cme.getKey();
			if (key.equalsIgnoreCase(CLASS_PROP)) {
				if (null != className) { throw new RuntimeException("Multiple 'class' values encountered for component '" + componentName + "'"); }
				value = cme.getValue();
				if (!(value instanceof String)) { throw new RuntimeException("Non-string 'class' value encountered for component '" + componentName + "'"); }
				className = (String) value;
			}
		}

		if (null == className) { throw new RuntimeException("No 'class' value found for component '" + componentName + "'"); }

		return className;
	}

	/**
	 * Any exception from the setter, checked or not, is rethrown as a RuntimeException that names
	 * the component.
	 */
	private static <T extends Component> Key<T> getConfigKey(GetConfigKeyCallable<T> c, String className, String componentName) {
		c.className = className;
		Key<T> configKey = null;
		try { configKey = c.call(); } catch (Exception e) {
			throw new RuntimeException("Failed to set config-key for component: '" + componentName + "'", e);
		}
		return configKey;
	}
	private static <T extends Component> List<Key<T>> getConfigKeys(GetConfigKeysCallable<T> c, List<String> classNames, String componentName) {
		// The list is copied to an array because the setters take String[].
		c.classNames = classNames.toArray(new String[classNames.size()]);
		try { List<Key<T>> configKeys = c.call(); return configKeys; } catch (Exception e) {
			throw new RuntimeException("Failed to set config-key for component(s): '" + componentName + "'", e);
		}
	}

	/**
	 * configMap keys must already be Strings. validateMapKeys ensures this for component sections,
	 * and the top-level map is typed with String keys.
	 */
	private static void insertConfigEntries(CrawlConfig config, Key<? extends Component> configKey, Map<?, ?> configMap) {
		for (Entry<?, ?> cme : configMap.entrySet()) {
			if (((String) cme.getKey()).equalsIgnoreCase(CLASS_PROP)) { continue; }  // skip pre-set 'class' property
			config.set(configKey, (String) cme.getKey(), cme.getValue());
		}
	}

	private static void validateMapKeys(Map<?, ?> configMap, String componentName) {
		for (Entry<?,?> cme : configMap.entrySet()) {
			if (!(cme.getKey() instanceof String)) { throw new RuntimeException("Non-string key encountered in configuration for component '" + componentName + "'"); }
		}
	}
	/**
	 * The componentName argument is not used in any error message produced here.
	 */
	private static void validateMapValues(Map<?, ?> configMap, String componentName) {
		for (Entry<?,?> cme : configMap.entrySet()) { validatePropValue(cme, true); }
	}
	/**
	 * Checks one property value, replacing it in place through Entry.setValue where a conversion
	 * is needed. The Entry must come from a map whose entry set supports setValue. When allowMaps
	 * is true, one level of nested map is accepted.
	 */
	private static void validatePropValue(Entry<?, ?> entry, boolean allowMaps) {
		Object o = entry.getValue();

		if (o instanceof Boolean) { return; }
		if (o instanceof String) { return; }

		// JSON numbers arriving as Double are narrowed. For example, 3.0 becomes Integer 3 and 2.5
		// becomes Float 2.5f, while 3e10 exceeds Integer.MAX_VALUE and throws. Other Number types
		// pass unchanged.
		if (o instanceof Number) {
			if (o instanceof Double) {
				Double d = (Double) o;
				if (d > Integer.MAX_VALUE) { throw new RuntimeException("Number " + d + " is too large, max=" + Integer.MAX_VALUE); }
				@SuppressWarnings("unchecked")
				Entry<?, Object> entryO = (Entry<?, Object>) entry;
				// whole numbers become Integer, others Float
				entryO.setValue(d % 1 == 0 ? (Object) Integer.valueOf(d.intValue()) : Float.valueOf(d.floatValue()));
			}
			return;
		}

		// String arrays are accepted as-is, which also lets values that were already converted
		// from a List pass a second check.
		if (o.getClass().isArray() && o.getClass().getComponentType().equals(String.class)) { return; }

		// A list such as ["a","b"] becomes String[]{"a","b"}. An empty list becomes an empty
		// array, and any non-string element, including null, throws.
		if (o instanceof List) {
			for (Object l : (List<?>) o) {
				if (!(l instanceof String)) {
					String v = null == l ? "null" : l.toString();
					String t = null == l ? "null" : l.getClass().getName();
					throw new RuntimeException("Non-string value in List, value='" + v + "', type=" + t);
				}
			}
			@SuppressWarnings("unchecked")
			Entry<?, Object> entryO = (Entry<?, Object>) entry;
			entryO.setValue(((List<?>) o).toArray(new String[((List<?>) o).size()]));
			return;
		}
		if (o instanceof Map) {
			// Nested entries are checked with allowMaps false, so a map inside a nested map is
			// rejected; only two levels of property maps are allowed.
			if (!allowMaps) { throw new RuntimeException("Illegal nested map encountered"); }
			Map<?, ?> objMap = (Map<?, ?>) o;
			for (Entry<?,?> ome : objMap.entrySet()) {
				if (!(ome.getKey() instanceof String)) {
					throw new RuntimeException("Non-string key in Map: value='" + ome.getKey().toString() + "', type=" + ome.getKey().getClass().getName());
				}
				validatePropValue(ome, false);
			}
			return;
		}

		// Reached for any other JSON value type.
		throw new RuntimeException("Illegal property-value type encountered: value='" + o.toString() + "', type=" + o.getClass().getName());
	}

	/**
	 * Command-line entry point that parses the file named by the first argument and prints each
	 * configuration's ID followed by its contents indented one tab.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("usage: java " + CrawlConfigJSON.class.getName() + " <crawlconfig.json path>");
			// Exits with status 1 when no path is given; without this, args[0] below would throw.
			System.exit(1);
		}

		try (FileInputStream fis = new FileInputStream(args[0])) {
			Map<String, CrawlConfig> configMap = parseJSON(fis);
			for (CrawlConfig config : configMap.values()) {
				System.out.println(config.getID());
				System.out.println(Utils.tab(config.toString(), 1));
			}
		}

		return;
	}
}
