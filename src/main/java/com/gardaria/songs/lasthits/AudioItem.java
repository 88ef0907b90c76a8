/*
 * Holds one playlist track as public fields and gives the player its comparisons: isSame matches
 * tracks by uri alone, while equals and hashCode weigh all seven fields. ItemType maps the
 * playlist's type names onto the four sources. The Parcelable pair writes and reads the fields in
 * one fixed order, so an item can travel in an Intent or Bundle.
 */
package com.gardaria.songs.lasthits;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its uri, texts and the kind of source it plays from.
 */
public class AudioItem implements Parcelable {
	public enum ItemType {
		ASSET, REMOTE_FILE, STREAM, PLAYLIST;

		public boolean isStream() {
			return this == STREAM;
		}

		/**
		 * Parses an entry of the track_types array: "asset", "remote", "stream" or "m3u".
		 * Anything else is a remote file.
		 */
		public static ItemType fromName(final String name) {
			// A null name counts as blank, so it ends at the default, like any unknown name and
			// "remote"; " Stream " becomes "stream" and maps to STREAM.
			final String n = name == null ? "" : name.trim().toLowerCase(Locale.US);
			switch (n) {
			case "asset":
				return ASSET;
			case "stream":
				return STREAM;
			case "m3u":
				return PLAYLIST;
			default:
				return REMOTE_FILE;
			}
		}
	}

	/**
	 * Every caller of empty() gets this same instance, so its fields are shared.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public ItemType type = ItemType.REMOTE_FILE;

	public AudioItem() {
	}

	public AudioItem(final String uri, final String title, final String description, final ItemType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == ItemType.ASSET;
	}

	public boolean isCacheable() {
		return type == ItemType.REMOTE_FILE;
	}

	public boolean hasShareableUri() {
		if (uri == null || isAsset())
			return false;
		final String u = uri.trim().toLowerCase(Locale.US);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	public static String normalizeUri(final String uri) {
		if (uri == null)
			return "";
		String u = uri.trim();
		while (u.endsWith("/"))
			u = u.substring(0, u.length() - 1);
		return u;
	}

	public static boolean isSame(final AudioItem a, final AudioItem b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	private static boolean eq(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		final AudioItem a = (AudioItem) o;
		return eq(uri, a.uri) && eq(title, a.title) && eq(description, a.description) && type == a.type
				&& eq(album, a.album) && eq(artist, a.artist) && eq(year, a.year);
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal items get equal hashes.
		return java.util.Arrays.hashCode(new Object[] { uri, title, description, type, album, artist, year });
	}

	@Override
	public String toString() {
		return title + " <" + uri + ">";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// The type travels as its enum name, with null kept as null; createFromParcel must read
		// the seven strings in this same order.
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			final AudioItem a = new AudioItem();
			a.uri = in.readString();
			a.title = in.readString();
			a.description = in.readString();
			a.album = in.readString();
			a.artist = in.readString();
			a.year = in.readString();
			final String t = in.readString();
			// valueOf throws IllegalArgumentException for a name that is not one of the constants.
			a.type = t == null ? null : ItemType.valueOf(t);
			return a;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
