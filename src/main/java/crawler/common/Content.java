/*
 * Holds one fetched item: its identity (id, last-modified time, signature), either raw bytes or a
 * discard message, outgoing links with an optional link-to-signature map, embedded content, and a
 * map of named multi-valued fields. Each field carries a type bound. Typed reads require an exact
 * class match with that bound, while inserts only require assignability. Non-discarded
 * construction seeds the id, lastModified and length fields, plus contentSignature when a
 * signature is given, and validate later checks the required fields. Equality and hashing use only
 * the id, and toSimpleMap and toString flatten the item for output.
 */
package crawler.common;

import com.ixsadex.apollo.common.util.SimpleStringInterner;

import crawler.common.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Content {

    public static final String ID_FIELD = "id";
    public static final String LAST_MODIFIED_FIELD = "lastModified";
    public static final String SIGNATURE_FIELD = "signature";
    public static final String CONTENT_SIGNATURE_FIELD = "contentSignature";
    public static final String MIME_TYPE_FIELD = "mimeType";
    public static final String CHAR_SET_FIELD = "charSet";
    public static final String BODY_FIELD = "body";
    public static final String FETCHED_DATE_FIELD = "fetchedDate";
    public static final String LENGTH_FIELD = "length";
    public static final String PARENT_FIELD = "parent";
    /**
     * The constructor seeds only id, lastModified and length, so validate reports body as missing
     * until a body field is set.
     */
    public static final String[] REQUIRED_FIELDS = new String[]{ID_FIELD, LAST_MODIFIED_FIELD, BODY_FIELD, LENGTH_FIELD};

    // Special content
    public static final Content DELETED = new Content("__DELETED__", 0L, (byte[]) null);

    // Content identity
    private String id;
    private long lastModified;
    private String signature;

    // Discarding
    private String discardMessage;

    // Core components
    private byte[] rawContent;
    private Set<String> links;
    /**
     * Kept separately from links; neither setter updates the other collection.
     */
    private Map<String, String> linksMap; // For links together with their signature


    /**
     * Keyed by field name, so setting a field with an existing name replaces the whole field,
     * including its type bound.
     */
    private Map<String, Field<?>> fields;
    /**
     * Set to true by the private constructor; the protected no-argument constructor leaves it
     * false and the field map null.
     */
    private boolean dedupeable;
    private EmbeddedContentContainer ecc;

    /**
     * Constructor for Content which does not require a signature and contains the raw content
     *
     * @param id           ID of the content
     * @param lastModified Last modified time of the content
     * @param rawContent   Raw content byte array
     */
    public Content(String id, long lastModified, byte[] rawContent) {
        this(id, lastModified, null, rawContent, null);
    }

    /**
     * Constructor for Content which has a signature and contains the raw content
     *
     * @param id           ID of the content
     * @param lastModified Last modified time of the content
     * @param signature    Signature of the content
     * @param rawContent   Raw content byte array
     */
    public Content(String id, long lastModified, String signature, byte[] rawContent) {
        this(id, lastModified, signature, rawContent, null);
    }

    /**
     * Constructor for Content which does not require a signature and is discarded
     *
     * @param id             ID of the content
     * @param lastModified   Last modified time of the content
     * @param discardMessage Discard message
     */
    public Content(String id, long lastModified, String discardMessage) {
        this(id, lastModified, null, null, discardMessage);
    }

    /**
     * Constructor for Content which has a signature and is discarded
     *
     * @param id             ID of the content
     * @param lastModified   Last modified time of the content
     * @param signature      Signature of the content
     * @param discardMessage Discard message
     */
    public Content(String id, long lastModified, String signature, String discardMessage) {
        this(id, lastModified, signature, null, discardMessage);
    }

    /**
     * Option constructor for contents that do not yet meet the signature requirements of the non-null constructor
     */
    protected Content() {
    }

    /**
     * The field map must exist before the setters below run, and discardMessage must be assigned
     * before isDiscarded is checked.
     */
    private Content(String id, long lastModified, String signature, byte[] rawContent, String discardMessage) {

        // Set identity traits
        this.id = id;
        this.lastModified = lastModified;
        this.signature = signature;

        // Set components
        this.rawContent = rawContent;
        this.discardMessage = discardMessage;

        // Initialize fields
        this.fields = new HashMap<>();
        this.dedupeable = true;

        // If this is not a discarded item, then insert initial required fields
        if (!isDiscarded()) {
            setString(ID_FIELD, id);
            setLong(LAST_MODIFIED_FIELD, lastModified);
            // Length is the byte count of the raw content, or 0 when there is none; 1024 bytes
            // give a length field of 1024.
            setInt(LENGTH_FIELD, null == this.rawContent ? 0 : this.rawContent.length);
            // An empty signature string counts as no signature, so no contentSignature field is
            // created for it.
            if (hasSignature()) {
                setString(CONTENT_SIGNATURE_FIELD, signature);
            }
        }
    }

    /* Identity accessors */

    public String getID() {
        return this.id;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public boolean hasSignature() {
        return null != this.signature && this.signature.length() > 0;
    }

    public String getSignature() {
        return this.signature;
    }

    /**
     * Updates the signature
     *
     * @param signature New signature
     */
    public void setSignature(String signature) {
        // The field is rewritten even for a null argument, leaving contentSignature holding a
        // single null value.
        this.signature = signature;
        setString(CONTENT_SIGNATURE_FIELD, this.signature);
    }

    /* Component accessors */

    public boolean hasRawContent() {
        return null != this.rawContent;
    }

    public byte[] getRawContent() {
        return this.rawContent;
    }

    public void nullifyRawContent() {
        // The length field keeps the value computed from the bytes at construction.
        this.rawContent = null;
    }

    /* Discard accessors */

    public boolean isDiscarded() {
        // Discarded status depends only on a non-null message; setting a message later does not
        // remove fields seeded at construction.
        return null != this.discardMessage;
    }

    public String getDiscardMessage() {
        return this.discardMessage;
    }

    public void setDiscardMessage(String discardMessage) {
        this.discardMessage = discardMessage;
    }

    /* Link accessors */

    public boolean hasLinks() {
        return null != this.links;
    }

    public Set<String> getLinks() {
        return this.links;
    }

    public void setLinks(String... links) {
        // Replaces any earlier set; duplicate links collapse into one entry.
        this.links = new HashSet<>(Arrays.asList(links));
    }

    public void setLinks(Collection<String> links) {
        this.links = new HashSet<>(links);
    }

    public void addLink(String link) {
        this.addLinks(Collections.singletonList(link));
    }

    public void addLinks(String... links) {
        this.addLinks(Arrays.asList(links));
    }

    public void addLinks(Collection<String> links) {
        // The set is created on first use, so hasLinks stays false until a link is added.
        if (null == this.getLinks()) {
            this.links = new HashSet<>();
        }
        this.links.addAll(links);
    }

    public void addLinkMap(String link, String signature) {
        if (linksMap == null)
            linksMap = new HashMap<>();
        // A repeated link overwrites its earlier signature.
        linksMap.put(link, signature);
    }

    public Map<String, String> getLinksMap() {
        return linksMap;
    }

    public void setLinksMap(Map<String, String> linksMap) {
        this.linksMap = linksMap;
    }

    public boolean hasMapLinks() {
        return linksMap != null;
    }

    /* Post-processing instruction accessors */

    public boolean isDedupeable() {
        return this.dedupeable;
    }

    public void setDedupeable(boolean dedupeable) {
        this.dedupeable = dedupeable;
    }

    /* Embedded content accessors */

    public boolean hasEmbeddedContent() {
        return null != ecc;
    }

    public void setEmbeddedContent(EmbeddedContent... ec) {
        this.ecc = new EmbeddedContentSet(ec);
    }

    public void setEmbeddedContent(Iterable<EmbeddedContent> ec) {
        this.ecc = new EmbeddedContentSet(ec);
    }

    public void setEmbeddedContent(Iterator<EmbeddedContent> ec) {
        this.ecc = new EmbeddedContentSet(ec);
    }

    public void setEmbeddedContent(EmbeddedContentContainer ecc) {
        this.ecc = ecc;
    }

    public EmbeddedContentContainer getEmbeddedContent() {
        return this.ecc;
    }

    /* Field accessors */

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public Collection<String> getFieldNames() {
        // Returns a copy, so changes to the returned collection do not touch the field map;
        // getFields likewise copies the collection but shares the Field objects.
        return new ArrayList<>(fields.keySet());
    }

    public Collection<Field<?>> getFields() {
        return new ArrayList<>(fields.values());
    }

    public void setField(Field<?> field) {
        fields.put(field.getName(), field);
    }

    public void set(String name, Object... values) {
        this.set(name, Arrays.asList(values));
    }

    public void set(String name, List values) {
        // The bound is Object, so any value passes the insert check when added to this field
        // later.
        setField(new Field<Object>(name, values, Object.class));
    }

    public void setString(String name, String value) {
        // The singleton list is copied into an ArrayList by Field, so values can still be added to
        // this field afterwards.
        this.setStrings(name, Collections.singletonList(value));
    }

    public void setStrings(String name, String... values) {
        this.setStrings(name, Arrays.asList(values));
    }

    public void setStrings(String name, List<String> values) {
        setField(new Field<>(name, values, String.class));
    }

    public void setNumber(String name, Number value) {
        this.setNumbers(name, Collections.singletonList(value));
    }

    public void setNumbers(String name, Number... values) {
        this.setNumbers(name, Arrays.asList(values));
    }

    public void setNumbers(String name, List<Number> values) {
        setField(new Field<>(name, values, Number.class));
    }

    public void setInt(String name, Integer value) {
        this.setInts(name, Collections.singletonList(value));
    }

    public void setInts(String name, Integer... values) {
        this.setInts(name, Arrays.asList(values));
    }

    public void setInts(String name, List<Integer> values) {
        setField(new Field<>(name, values, Integer.class));
    }

    public void setLong(String name, Long value) {
        this.setLongs(name, Collections.singletonList(value));
    }

    public void setLongs(String name, Long... values) {
        this.setLongs(name, Arrays.asList(values));
    }

    public void setLongs(String name, List<Long> values) {
        setField(new Field<>(name, values, Long.class));
    }

    public void setFloat(String name, Float value) {
        this.setFloats(name, Collections.singletonList(value));
    }

    public void setFloats(String name, Float... values) {
        this.setFloats(name, Arrays.asList(values));
    }

    public void setFloats(String name, List<Float> values) {
        setField(new Field<>(name, values, Float.class));
    }

    public void setDouble(String name, Double value) {
        this.setDoubles(name, Collections.singletonList(value));
    }

    public void setDoubles(String name, Double... values) {
        this.setDoubles(name, Arrays.asList(values));
    }

    public void setDoubles(String name, List<Double> values) {
        setField(new Field<>(name, values, Double.class));
    }

    public boolean isStringField(String fieldName) {
        return this.isFieldOfType(fieldName, String.class);
    }

    public boolean isNumberField(String fieldName) {
        return this.isFieldOfType(fieldName, Number.class);
    }

    public boolean isIntField(String fieldName) {
        return this.isFieldOfType(fieldName, Integer.class);
    }

    public boolean isLongField(String fieldName) {
        return this.isFieldOfType(fieldName, Long.class);
    }

    public boolean isFloatField(String fieldName) {
        return this.isFieldOfType(fieldName, Float.class);
    }

    public boolean isDoubleField(String fieldName) {
        return this.isFieldOfType(fieldName, Double.class);
    }

    /**
     * Requires an exact class match, so a field created by setInt is not a Number field;
     * isNumberField returns false for it.
     */
    public boolean isFieldOfType(String fieldName, Class<?> requestedType) {
        return this.hasField(fieldName) && this.getField(fieldName).isOfType(requestedType);
    }

    /**
     * True when the requested type is the bound or a supertype of it; an Integer field is castable
     * to Number.
     */
    public boolean isFieldCastableTo(String fieldName, Class<?> requestedType) {
        return this.hasField(fieldName) && this.getField(fieldName).isCastableTo(requestedType);
    }

    public boolean isInsertable(String fieldName, Object o) {
        return this.isInsertableType(fieldName, o.getClass());
    }

    public boolean isInsertableType(String fieldName, Class<?> requestedType) {
        // An absent field accepts any type because addFieldValue would create it with that type as
        // its bound.
        return !this.hasField(fieldName) || this.getField(fieldName).isInsertableType(requestedType);
    }

    public void addFieldValue(String fieldName, Object value) {
        if (!this.hasField(fieldName)) {
            // A new field takes the value's runtime class as its bound, or Object for null; a
            // first value "a" gives a String bound, and a later Integer is then rejected.
            this.setField(new Field<Object>(fieldName, value, (Class<Object>) (null == value ? Object.class : value.getClass())));
        } else {
            final Field field = this.getField(fieldName);
            // Uses assignability, so a field bound to Number accepts an Integer value.
            if (!field.isInsertableType(value.getClass())) {
                throw new IllegalArgumentException("Type mis-match for field '" + fieldName + "': cannot cast " + (value.getClass().getName()) + " to " + field.getTypeBound().getName());
            }
            field.addValue(value);
        }
    }

    public void removeField(String fieldName) {
        this.fields.remove(fieldName);
    }

    public void clearAllFields() {
        this.fields.clear();
    }

    public Field<?> getField(String fieldName) {
        return this.fields.get(fieldName);
    }

    public <T> Field<T> getFieldAs(String fieldName, Class<T> requestedType) {
        Field<T> fieldT = null;
        if (this.hasField(fieldName)) {
            final Field<?> field = this.getField(fieldName);
            // Exact match is required here, so getFirstNumber on a field set with setInt throws
            // rather than returning the value.
            if (!field.isOfType(requestedType)) {
                throw new IllegalArgumentException("Type mis-match for field '" + fieldName + "': expected " + requestedType.getName() + " but found " + field.getTypeBound().getName());
            }

            // Safe because the bound was just shown to equal requestedType.
            final Field<T> fieldT1 = (Field<T>) field; // Safe based on the above check
            fieldT = fieldT1;
        }
        // Null means the field is absent; a type mismatch throws instead.
        return fieldT;
    }

    public List<?> getFieldValue(String fieldName) {
        // Returns the field's live list, so changes made through it alter the stored values.
        return this.hasField(fieldName) ? this.getField(fieldName).getValues() : null;
    }

    public Object getFirstFieldValue(String fieldName) {
        Object value = null;
        if (this.hasField(fieldName)) {
            final List<?> values = this.getFieldValue(fieldName);
            // An empty value list gives null, the same result as a missing field.
            if (values.size() > 0) {
                value = values.get(0);
            }
        }
        return value;
    }

    public <T> List<T> getFieldValueAs(String fieldName, Class<T> requestedType) {
        List<T> valuesT = null;
        if (this.hasField(fieldName)) {
            // getFieldAs cannot return null here because presence was checked first.
            valuesT = this.getFieldAs(fieldName, requestedType).getValues();
        }
        return valuesT;
    }

    public <T> T getFirstFieldValueAs(String fieldName, Class<T> requestedType) {
        T value = null;
        if (this.hasField(fieldName)) {
            final List<T> values = this.getFieldValueAs(fieldName, requestedType);
            // A missing field and an empty field both return null, and a type mismatch throws from
            // getFieldAs.
            if (values.size() > 0) {
                value = values.get(0);
            }
        }
        return value;
    }

    public String getFirstString(String fieldName) {
        return this.getFirstFieldValueAs(fieldName, String.class);
    }

    public List<String> getStrings(String fieldName) {
        return this.getFieldValueAs(fieldName, String.class);
    }

    public Number getFirstNumber(String fieldName) {
        return this.getFirstFieldValueAs(fieldName, Number.class);
    }

    public List<Number> getNumbers(String fieldName) {
        return this.getFieldValueAs(fieldName, Number.class);
    }

    public Integer getFirstInt(String fieldName) {
        return this.getFirstFieldValueAs(fieldName, Integer.class);
    }

    public List<Integer> getInts(String fieldName) {
        return this.getFieldValueAs(fieldName, Integer.class);
    }

    public Long getFirstLong(String fieldName) {
        return this.getFirstFieldValueAs(fieldName, Long.class);
    }

    public List<Long> getLongs(String fieldName) {
        return this.getFieldValueAs(fieldName, Long.class);
    }

    public Float getFirstFloat(String fieldName) {
        return this.getFirstFieldValueAs(fieldName, Float.class);
    }

    public List<Float> getFloats(String fieldName) {
        return this.getFieldValueAs(fieldName, Float.class);
    }

    public Double getFirstDouble(String fieldName) {
        return this.getFirstFieldValueAs(fieldName, Double.class);
    }

    public List<Double> getDoubles(String fieldName) {
        return this.getFieldValueAs(fieldName, Double.class);
    }

    public void validate() {
        // Collects every missing required name into one message before throwing; with body and
        // length absent the message is "Content is missing the following mandatory fields: body
        // length;".
        boolean doThrow = false;
        StringBuilder sb = null;
        for (String field : REQUIRED_FIELDS) {
            if (!hasField(field)) {
                if (null == sb) {
                    sb = new StringBuilder("Content is missing the following mandatory fields:");
                    doThrow = true;
                }
                sb.append(" ").append(field);
            }
        }
        if (doThrow) {
            throw new IllegalStateException(sb.append(";").toString());
        }
    }

    /**
     * Builds an ordered map: id, lastModified and contentSignature come from the identity members,
     * then length, then the remaining non-empty fields, with body last.
     */
    public LinkedHashMap<String, Object> toSimpleMap() {
        final LinkedHashMap<String, Object> simpleMap = new LinkedHashMap<>();
        final List<String> requiredFields = Arrays.asList(REQUIRED_FIELDS);
        simpleMap.put(ID_FIELD, getID());
        simpleMap.put(LAST_MODIFIED_FIELD, getLastModified());
        simpleMap.put(CONTENT_SIGNATURE_FIELD, getSignature());
        if (hasField(LENGTH_FIELD)) {
            // Length and body are stored as whole value lists, unlike the other fields below.
            simpleMap.put(LENGTH_FIELD, getFieldValue(LENGTH_FIELD));
        }
        for (Field<?> f : getFields()) {
            final String fieldName = f.getName();
            final List<?> fieldValues = f.getValues();
            // Single-valued fields are unwrapped to their value, and multi-valued ones stay lists.
            // contentSignature is not a required field, so it is re-put here; its key keeps its
            // earlier position because the map keeps first insertion order.
            if (!requiredFields.contains(fieldName) && fieldValues.size() > 0) {
                simpleMap.put(fieldName, fieldValues.size() == 1 ? fieldValues.get(0) : fieldValues);
            }
        }
        if (hasField(BODY_FIELD)) {
            simpleMap.put(BODY_FIELD, getFieldValue(BODY_FIELD));
        }
        return simpleMap;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id: ").append(getID()).append(Utils.NEWLINE);
        // lastModified is treated as epoch milliseconds when formatted through Date.
        sb.append("lastModified: ").append(new Date(getLastModified()).toString()).append(Utils.NEWLINE);
        sb.append("signature: ").append(getSignature()).append(Utils.NEWLINE);
        if (hasLinks()) {
            sb.append("links:").append(Utils.NEWLINE);
            for (String link : getLinks()) {
                if (null != link) {
                    sb.append("\t").append(link).append(Utils.NEWLINE);
                }
            }
        }
        final List<String> requiredFields = Arrays.asList(REQUIRED_FIELDS);
        sb.append("fields:").append(Utils.NEWLINE);
        for (Field f : getFields()) {
            // contentSignature is skipped because its value was already printed as the signature
            // line.
            if (!requiredFields.contains(f.getName()) && !CONTENT_SIGNATURE_FIELD.equals(f.getName())) { // Some fields already printed/dealt with
                sb.append("\t").append(f.getName()).append(": ");
                for (Object v : f.getValues()) {
                    if (null != v) {
                        sb.append(v.toString()).append(Utils.NEWLINE);
                    }
                }
            }
        }
        // Length and body are printed last with only their first value, or "null" when absent.
        sb.append("\t").append(LENGTH_FIELD).append(": ").append(getFirstFieldValue(LENGTH_FIELD)).append(Utils.NEWLINE);
        sb.append("\t").append(BODY_FIELD).append(": ").append(getFirstFieldValue(BODY_FIELD)).append(Utils.NEWLINE);
        return sb.toString();
    }

    public boolean equals(Object o) {
        // Two contents with the same id are equal even if their bodies or fields differ, which is
        // consistent with hashCode.
        return this == o || o instanceof Content && ((Content) o).getID().equals(this.getID());
    }

    public int hashCode() {
        return getID().hashCode();
    }

    /**
     * A named field with a fixed type bound and a mutable value list; the bound drives the type
     * checks in the enclosing class.
     */
    public static final class Field<T> {
        private final String name;
        private final Class<T> typeBound;
        private final List<T> values;

        public Field(String name, T value, Class<T> typeBound) {
            this(name, Collections.singletonList(value), typeBound);
        }

        public Field(String name, Collection<T> values, Class<T> typeBound) {
            this.name = SimpleStringInterner.DEFAULT_INTERNER.intern(name);
            this.typeBound = typeBound;
            // Copies the input into an ArrayList, so singleton or fixed-size inputs still allow
            // later add, clear and addAll, and the caller's collection is not aliased.
            this.values = new ArrayList<>(values);
        }

        public String getName() {
            return name;
        }

        public Class<T> getTypeBound() {
            return typeBound;
        }

        public List<T> getValues() {
            return values;
        }

        public boolean isCastableTo(Class<?> type) {
            // The requested type must be the bound or a wider type than it, the opposite direction
            // to isInsertableType.
            return type.isAssignableFrom(this.getTypeBound());
        }

        public boolean isInsertableType(Class type) {
            // The given type must be the bound or a subtype of it.
            return this.getTypeBound().isAssignableFrom(type);
        }

        public boolean isOfType(Class type) {
            return this.getTypeBound().equals(type);
        }

        public void addValue(T value) {
            this.values.add(value);
        }

        public void setValue(T value) {
            // Replaces all values with just this one; the only check on the value is the
            // compile-time generic type.
            this.values.clear();
            this.values.add(value);
        }

        public void setValues(List<T> values) {
            this.values.clear();
            this.values.addAll(values);
        }
    }
}
