package app.metadata;

/**
 * One metadata frame of the playing item, as the queue is asked to load it: its frame type (such
 * as PRIV), its key (the frame's owner) and its data.
 */
public final class ItemData {
	private final String type;
	private final String key;
	private final byte[] data;

	public ItemData(String type, String key, byte[] data) {
		this.type = type;
		this.key = key;
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public byte[] getData() {
		return data;
	}
}
