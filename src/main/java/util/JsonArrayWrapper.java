/*
 * Wraps a Gson array without copying it, so put changes the caller's array as well.
 */
package util;

import com.google.gson.JsonArray;

/**
 * Typed access to a Gson JsonArray.
 */
public class JsonArrayWrapper {
	private final JsonArray json;

	public JsonArrayWrapper(JsonArray json) {
		this.json = json;
	}

	public int length() {
		return json.size();
	}

	public int getInt(int index) {
		// Gson throws for an index out of range or for an element of the wrong kind.
		return json.get(index).getAsInt();
	}

	public String getString(int index) {
		return json.get(index).getAsString();
	}

	public JsonObjectWrapper getObject(int index) {
		return new JsonObjectWrapper(json.get(index).getAsJsonObject());
	}

	public void put(String value) {
		json.add(value);
	}
}
