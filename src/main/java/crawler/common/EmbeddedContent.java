/*
 * Wraps a Content built with a last-modified value of 0L and forwards every field, raw-content and
 * dedupe call to it unchanged. Its only state of its own is the integer-ID flag, which starts
 * false and can only ever be set to true. toContent is package-private and hands out the wrapped
 * object itself, which EmbeddedFetchItem attaches to its crawl item. Equality and hash code depend
 * on the ID alone, so field values and the flag play no part in them.
 */
package crawler.common;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * <p>
 * This class delegates to an inner {@link Content} and additionally records
 * whether its ID is an integer ID.
 * </p>
 */
public class EmbeddedContent {

	public static final String SEP = "#";
	/**
	 * Derived from SEP, so the char form always matches the first character of the string form.
	 */
	public static final char SEP_CHAR = SEP.charAt(0);

	private final Content c;
	/**
	 * One-way flag: it defaults to false, markAsIntegerID sets it, and no method clears it.
	 */
	private boolean isIntegerID;

	public EmbeddedContent(String id) {
		// Supplies a null byte array, so the content starts with no raw bytes given.
		this(id, null);
	}

	public EmbeddedContent(String id, byte[] rawContent) {
		// The Content's own last-modified is fixed at 0L here; EmbeddedFetchItem carries the
		// container's timestamp as a "lastModified" field and on the CrawlItem instead.
		this.c = new Content(id, 0L, rawContent);
	}

	Content toContent() {
		// Returns the live wrapped object rather than a copy, so changes through either reference
		// are seen by both.
		return this.c;
	}

	public boolean isIntegerID() {
		return this.isIntegerID;
	}

	public void markAsIntegerID() {
		this.isIntegerID = true;
	}

	public String getID() {
		return this.c.getID();
	}

	public boolean hasRawContent() {
		return this.c.hasRawContent();
	}

	public byte[] getRawContent() {
		return this.c.getRawContent();
	}

	public void nullifyRawContent() {
		this.c.nullifyRawContent();
	}

	public boolean isDedupeable() {
		return this.c.isDedupeable();
	}

	public void setDedupeable(boolean dedupeable) {
		this.c.setDedupeable(dedupeable);
	}

	public boolean hasField(String fieldName) {
		return this.c.hasField(fieldName);
	}

	public Collection<String> getFieldNames() {
		return this.c.getFieldNames();
	}

	public Collection<Content.Field<?>> getFields() {
		return this.c.getFields();
	}

	public void setField(Content.Field<?> field) {
		this.c.setField(field);
	}

	/**
	 * A List passed here with static type Object does not reach the List overload below; it
	 * becomes a single element of the values array.
	 */
	public void set(String name, Object... values) {
		this.c.set(name, values);
	}

	public void set(String name, List values) {
		// Reached only when the argument's static type is List, which is why EmbeddedFetchItem
		// casts metadata values before calling set.
		this.c.set(name, values);
	}

	public void setString(String name, String value) {
		this.c.setString(name, value);
	}

	public void setStrings(String name, String... values) {
		this.c.setStrings(name, values);
	}

	public void setStrings(String name, List<String> values) {
		this.c.setStrings(name, values);
	}

	public void setNumber(String name, Number value) {
		this.c.setNumber(name, value);
	}

	public void setNumbers(String name, Number... values) {
		this.c.setNumbers(name, values);
	}

	public void setNumbers(String name, List<Number> values) {
		this.c.setNumbers(name, values);
	}

	public void setInt(String name, Integer value) {
		this.c.setInt(name, value);
	}

	public void setInts(String name, Integer... values) {
		this.c.setInts(name, values);
	}

	public void setInts(String name, List<Integer> values) {
		this.c.setInts(name, values);
	}

	public void setLong(String name, Long value) {
		this.c.setLong(name, value);
	}

	public void setLongs(String name, Long... values) {
		this.c.setLongs(name, values);
	}

	public void setLongs(String name, List<Long> values) {
		this.c.setLongs(name, values);
	}

	public void setFloat(String name, Float value) {
		this.c.setFloat(name, value);
	}

	public void setFloats(String name, Float... values) {
		this.c.setFloats(name, values);
	}

	public void setFloats(String name, List<Float> values) {
		this.c.setFloats(name, values);
	}

	public void setDouble(String name, Double value) {
		this.c.setDouble(name, value);
	}

	public void setDoubles(String name, Double... values) {
		this.c.setDoubles(name, values);
	}

	public void setDoubles(String name, List<Double> values) {
		this.c.setDoubles(name, values);
	}

	public boolean isStringField(String fieldName) {
		return this.c.isStringField(fieldName);
	}

	public boolean isNumberField(String fieldName) {
		return this.c.isNumberField(fieldName);
	}

	public boolean isIntField(String fieldName) {
		return this.c.isIntField(fieldName);
	}

	public boolean isLongField(String fieldName) {
		return this.c.isLongField(fieldName);
	}

	public boolean isFloatField(String fieldName) {
		return this.c.isFloatField(fieldName);
	}

	public boolean isDoubleField(String fieldName) {
		return this.c.isDoubleField(fieldName);
	}

	public boolean isFieldOfType(String fieldName, Class<?> requestedType) {
		return this.c.isFieldOfType(fieldName, requestedType);
	}

	public boolean isFieldCastableTo(String fieldName, Class<?> requestedType) {
		return this.c.isFieldCastableTo(fieldName, requestedType);
	}

	public boolean isInsertable(String fieldName, Object o) {
		return this.c.isInsertable(fieldName, o);
	}

	public boolean isInsertableType(String fieldName, Class<?> requestedType) {
		return this.c.isInsertableType(fieldName, requestedType);
	}

	public void addFieldValue(String fieldName, Object value) {
		this.c.addFieldValue(fieldName, value);
	}

	public void removeField(String fieldName) {
		this.c.removeField(fieldName);
	}

	public void clearAllFields() {
		this.c.clearAllFields();
	}

	public Content.Field<?> getField(String fieldName) {
		return this.c.getField(fieldName);
	}

	@SuppressWarnings("unchecked")
	public <T> Content.Field<T> getFieldAs(String fieldName, Class<T> requestedType) {
		return this.c.getFieldAs(fieldName, requestedType);
	}

	public List<?> getFieldValue(String fieldName) {
		return this.c.getFieldValue(fieldName);
	}

	public Object getFirstFieldValue(String fieldName) {
		return this.c.getFirstFieldValue(fieldName);
	}

	public <T> List<T> getFieldValueAs(String fieldName, Class<T> requestedType) {
		return this.c.getFieldValueAs(fieldName, requestedType);
	}

	public <T> T getFirstFieldValueAs(String fieldName, Class<T> requestedType) {
		return this.c.getFirstFieldValueAs(fieldName, requestedType);
	}

	public String getFirstString(String fieldName) {
		return this.c.getFirstString(fieldName);
	}

	public List<String> getStrings(String fieldName) {
		return this.c.getStrings(fieldName);
	}

	public Number getFirstNumber(String fieldName) {
		return this.c.getFirstNumber(fieldName);
	}

	public List<Number> getNumbers(String fieldName) {
		return this.c.getNumbers(fieldName);
	}

	public Integer getFirstInt(String fieldName) {
		return this.c.getFirstInt(fieldName);
	}

	public List<Integer> getInts(String fieldName) {
		return this.c.getInts(fieldName);
	}

	public Long getFirstLong(String fieldName) {
		return this.c.getFirstLong(fieldName);
	}

	public List<Long> getLongs(String fieldName) {
		return this.c.getLongs(fieldName);
	}

	public Float getFirstFloat(String fieldName) {
		return this.c.getFirstFloat(fieldName);
	}

	public List<Float> getFloats(String fieldName) {
		return this.c.getFloats(fieldName);
	}

	public Double getFirstDouble(String fieldName) {
		return this.c.getFirstDouble(fieldName);
	}

	public List<Double> getDoubles(String fieldName) {
		return this.c.getDoubles(fieldName);
	}

	public LinkedHashMap<String, Object> toSimpleMap() {
		return this.c.toSimpleMap();
	}

	@Override
	public String toString() {
		// Output comes entirely from the wrapped Content, so the integer-ID flag never shows in
		// it.
		return this.c.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Two wrappers with the same ID are equal even if their fields or integer flags differ.
		return (this == o) || (o instanceof EmbeddedContent && ((EmbeddedContent) o).getID().equals(getID()));
	}

	@Override
	public int hashCode() {
		// Uses the same ID as equals, so equal wrappers always share a hash code.
		return getID().hashCode();
	}

}
