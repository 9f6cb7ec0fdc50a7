/*
 * Holds the per-uri audio registry in a HashMap and turns it into bytes, both for the registry
 * file and for Parcel transport. Reads through getItem never add entries, but every setter goes
 * through item(), which creates the entry on first use. Of the setters, only setStatus notifies
 * the listener. write and read share one field order, and writeToParcel and CREATOR reuse them, so
 * a change to one must be made in the other.
 */
package com.prisazo;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The registry: one CacheItem per uri. Getters on an unknown uri answer the empty defaults;
 * setters create the entry. The listener is neither parcelled nor saved.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * Package-private so that read can fill it and the tests can count entries; a uri maps to at
	 * most one CacheItem.
	 */
	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	private CacheListener listener;

	public AudioCacheMap() {
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// For an unknown uri a fresh CacheItem is returned but not stored, so changes to it are
		// lost. For a known uri the stored item itself comes back, and changes through it reach no
		// listener.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Finds or creates the stored entry. read goes through it too, so a uri that appears twice in
	 * the input reuses one entry and the later values win.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	/**
	 * The hex SHA-256 digest of the uri, so that two uris never share a file.
	 */
	@Override
	public String getFileName(String uri) {
		if (uri == null)
			return "";
		try {
			StringBuilder name = new StringBuilder();
			// SHA-256 yields 32 bytes and %02x prints each as two lowercase hex digits, a negative
			// byte such as -1 as ff, so every non-null uri gets a 64-character name.
			for (byte b : MessageDigest.getInstance("SHA-256").digest(uri.getBytes(StandardCharsets.UTF_8)))
				name.append(String.format("%02x", b));
			return name.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void setPath(String uri, String path) {
		item(uri).path = path;
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "com.prisazo").getAbsolutePath();
	}

	@Override
	public String getTempPath(String uri) {
		return new File(getCacheDirectory(), getFileName(uri)).getAbsolutePath();
	}

	@Override
	public void setCached(String uri, boolean cached) {
		item(uri).cached = cached;
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		item(uri).status = status;
		// Fires on every call, even when the status is unchanged.
		if (listener != null)
			listener.onStatusChange(uri, status);
	}

	@Override
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setStatus(String uri, int progress, CacheStatus status) {
		// Progress is stored first so that a listener reacting to the status change already sees
		// the new progress.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	/**
	 * Writes every entry: uri, path, cached, status and progress.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.cached);
			// The status is stored by enum name, so renaming or removing a CacheStatus constant
			// makes existing files fail in read.
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less yields an empty map. A stream shorter than its records throws
		// EOFException, and an unknown status name makes valueOf throw IllegalArgumentException.
		for (int i = in.readInt(); i > 0; i--) {
			CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			item.cached = in.readBoolean();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The entries travel in the same form as in the file that AudioCacheSaver writes.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				// CREATOR cannot throw checked exceptions, so an IOException from read becomes
				// IllegalStateException.
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
