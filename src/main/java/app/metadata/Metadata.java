package app.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

/**
 * A collection of metadata entries.
 */
public final class Metadata implements Parcelable {

	/**
	 * A metadata entry.
	 */
	public interface Entry extends Parcelable {
	}

	private final Entry[] entries;

	/**
	 * @param entries The metadata entries.
	 */
	public Metadata(Entry... entries) {
		// A null varargs array becomes an empty array, so size() is 0 instead of failing. A
		// non-null array is stored as passed, not copied.
		this.entries = (entries == null) ? (new Entry[0]) : entries;
	}

	/**
	 * @param entries The metadata entries.
	 */
	public Metadata(List<? extends Entry> entries) {
		if (entries != null) {
			this.entries = new Entry[entries.size()];
			entries.toArray(this.entries);
		}
		else {
			this.entries = new Entry[0];
		}
	}

	/* package */ Metadata(Parcel in) {
		// Reads the count that writeToParcel writes first, then that many entries in the same
		// order.
		entries = new Entry[in.readInt()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = (Entry) in.readParcelable(Entry.class.getClassLoader());
		}
	}

	/**
	 * Returns the number of metadata entries.
	 */
	public int size() {
		return entries.length;
	}

	/**
	 * Returns the metadata entry at position {@code index}.
	 *
	 * @param index The index of the entry to retrieve.
	 * @return The metadata entry at the position specified by {@code index}.
	 */
	public Entry get(int index) {
		return entries[index];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || Metadata.class != obj.getClass()) {
			return false;
		}
		Metadata other = (Metadata) obj;
		// Equality and hash compare entries element by element, so two Metadata with the same
		// entries in a different order are not equal.
		return Arrays.equals(entries, other.entries);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(entries);
	}

	/**
	 * Parcelable implementation.
	 */
	public static final Parcelable.Creator<Metadata> CREATOR = new Parcelable.Creator<Metadata>() {

		@Override
		public Metadata createFromParcel(Parcel in) {
			return new Metadata(in);
		}

		@Override
		public Metadata[] newArray(int size) {
			return new Metadata[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel layout is the count followed by each entry. The Parcel constructor must read
		// it back in exactly this order.
		dest.writeInt(entries.length);
		for (Entry entry : entries) {
			dest.writeParcelable(entry, 0);
		}
	}
}
