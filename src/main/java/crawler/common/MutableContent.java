/*
 * Overrides five Content properties with slots that start at a private UNSET sentinel; each getter
 * returns its slot once a setter has written it and otherwise defers to the Content value. The
 * sentinel lets null act as a real override: setSignature(null) makes getSignature return null
 * even when the base holds a signature.
 */
package crawler.common;

/**
 * <p>
 * {@link MutableContent} is a variant of {@link Content} that provides
 * setters overriding pertinent fields; unset fields fall back to the values
 * held by {@link Content}.
 * </p>
 * 
 * @see Content
 */
public class MutableContent extends Content {

	/**
	 * Compared by identity; being private and freshly allocated, no caller value can equal it.
	 */
	private static final Object UNSET = new Object();

	private Object id = UNSET;
	private Object lastModified = UNSET;
	private Object signature = UNSET;
	private Object discardMessage = UNSET;
	private Object rawContent = UNSET;

	public MutableContent(String id, long lastModified) {
		super(id, lastModified, (byte[]) null);
	}

	public MutableContent(String id, long lastModified, byte[] rawContent) {
		super(id, lastModified, rawContent);
	}

	public MutableContent(String id, long lastModified, String signature, byte[] rawContent) {
		super(id, lastModified, signature, rawContent);
	}

	public MutableContent(String id, long lastModified, String discardMessage) {
		super(id, lastModified, discardMessage);
	}

	public MutableContent(String id, long lastModified, String signature, String discardMessage) {
		super(id, lastModified, signature, discardMessage);
	}

	protected MutableContent() {
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLastModified(long lastModified) {
		// The long is boxed to Long here and unboxed by the cast in getLastModified.
		this.lastModified = lastModified;
	}

	@Override
	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public void setDiscardMessage(String discardMessage) {
		this.discardMessage = discardMessage;
	}

	public void setRawContent(byte[] rawContent) {
		this.rawContent = rawContent;
	}

	@Override
	public String getID() {
		if (this.id == UNSET) {
			return super.getID();
		}
		return (String) this.id;
	}

	@Override
	public long getLastModified() {
		if (this.lastModified == UNSET) {
			return super.getLastModified();
		}
		return (Long) this.lastModified;
	}

	@Override
	public String getSignature() {
		if (this.signature == UNSET) {
			return super.getSignature();
		}
		return (String) this.signature;
	}

	@Override
	public String getDiscardMessage() {
		if (this.discardMessage == UNSET) {
			return super.getDiscardMessage();
		}
		return (String) this.discardMessage;
	}

	@Override
	public byte[] getRawContent() {
		if (this.rawContent == UNSET) {
			return super.getRawContent();
		}
		return (byte[]) this.rawContent;
	}

	@Override
	public void nullifyRawContent() {
		super.nullifyRawContent();
		// Resetting to UNSET after clearing the base means getRawContent then reads the base value
		// instead of a stale override.
		this.rawContent = UNSET;
	}

}
