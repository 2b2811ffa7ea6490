/*
 * Wraps a Gson object without copying it. The plain getters need the member to be present, and the
 * getOpt forms test it with isAbsent first.
 */
package util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Typed access to a Gson JsonObject; the getOpt* members give the default for a missing or null value.
 */
public class JsonObjectWrapper {
	private final JsonObject json;

	public JsonObjectWrapper(JsonObject json) {
		this.json = json;
	}

	public int getInt(String name) {
		// json.get returns null for a missing name, so this throws a NullPointerException; a JSON
		// null throws from Gson instead.
		return json.get(name).getAsInt();
	}

	public double getDouble(String name) {
		return json.get(name).getAsDouble();
	}

	public String getString(String name) {
		return json.get(name).getAsString();
	}

	public JsonArrayWrapper getArray(String name) {
		return new JsonArrayWrapper(json.get(name).getAsJsonArray());
	}

	public int getOptInt(String name, int defaultValue) {
		JsonElement value = json.get(name);
		return isAbsent(value) ? defaultValue : value.getAsInt();
	}

	public double getOptDouble(String name, double defaultValue) {
		JsonElement value = json.get(name);
		return isAbsent(value) ? defaultValue : value.getAsDouble();
	}

	public String getOptString(String name, String defaultValue) {
		JsonElement value = json.get(name);
		return isAbsent(value) ? defaultValue : value.getAsString();
	}

	/**
	 * The array under the name, or null.
	 */
	public JsonArrayWrapper getOptArray(String name) {
		JsonElement value = json.get(name);
		// Callers must check for null; a present value that is not an array throws
		// IllegalStateException.
		return isAbsent(value) ? null : new JsonArrayWrapper(value.getAsJsonArray());
	}

	@Override
	public String toString() {
		return json.toString();
	}

	private static boolean isAbsent(JsonElement value) {
		// A missing member and an explicit JSON null count the same.
		return value == null || value.isJsonNull();
	}
}
