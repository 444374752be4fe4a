/*
 * Stores strings, JSON and serialized objects as files and reads them back. Every put and get goes
 * through file(key), which names the file by the key's hashCode, so a get must pass the same key
 * string used to store. String and JSON puts both write UTF-8 text, so getAsString also reads what
 * a JSON put wrote. Write failures are printed and dropped; read and parse failures return null,
 * just as a missing key does.
 */
package com.tx.extras;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file cache: each key is one file in the "ACache" folder under FileUtils.getStorageDirectory(),
 * so entries outlive the app until the cache is cleared. A missing key gives null.
 */
public class ACache {

	/**
	 * The folder is created by each put rather than here, because FileUtils.deleteFile may remove
	 * it between calls.
	 */
	private File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	/**
	 * Each call returns a new instance over the same folder, so every instance sees the same
	 * entries.
	 */
	public static ACache get(Context context) {
		return new ACache(new File(FileUtils.getStorageDirectory(), "ACache"));
	}

	public void put(String key, String value) {
		try {
			// mkdirs does nothing when the folder already exists and recreates it after the cache
			// was cleared.
			dir.mkdirs();
			// Files.write replaces any earlier file for this key.
			Files.write(file(key).toPath(), value.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stored as text, so getAsJSONObject parses it back and getAsString returns the raw JSON.
	 */
	public void put(String key, JSONObject value) {
		put(key, value.toString());
	}

	public void put(String key, JSONArray value) {
		put(key, value.toString());
	}

	/**
	 * Java serialization, for lists and maps such as ArrayList<HashMap<String, String>>.
	 */
	public void put(String key, Serializable value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			// Closing flushes the object stream's buffered data before the bytes are taken.
			out.close();
			dir.mkdirs();
			Files.write(file(key).toPath(), bytes.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getAsString(String key) {
		byte[] bytes = read(key);
		try {
			return bytes == null ? null : new String(bytes, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public JSONObject getAsJSONObject(String key) {
		String s = getAsString(key);
		try {
			// Text that is not a JSON object, for example one stored by put(key, JSONArray), gives
			// null.
			return s == null ? null : new JSONObject(s);
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONArray getAsJSONArray(String key) {
		String s = getAsString(key);
		try {
			return s == null ? null : new JSONArray(s);
		} catch (JSONException e) {
			return null;
		}
	}

	public Object getAsObject(String key) {
		byte[] bytes = read(key);
		if (bytes == null) return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			Object o = in.readObject();
			in.close();
			return o;
		} catch (Exception e) {
			// Catches Exception, so an unknown class or corrupt bytes give null instead of a
			// crash.
			return null;
		}
	}

	private File file(String key) {
		// The file name is the decimal hashCode of key, for example "a" maps to file 97.
		return new File(dir, String.valueOf(key.hashCode()));
	}

	private byte[] read(String key) {
		File f = file(key);
		try {
			// The exists check turns a missing key into null without going through an exception.
			return f.exists() ? Files.readAllBytes(f.toPath()) : null;
		} catch (IOException e) {
			return null;
		}
	}
}
