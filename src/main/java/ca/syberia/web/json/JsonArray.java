package ca.syberia.web.json;

import org.json.JSONArray;

/**
 * An ordered list of JSON values. Writing is done by the org.json library.
 */
public class JsonArray {

	private final JSONArray m_array;

	public JsonArray() {
		this(new JSONArray());
	}

	JsonArray(JSONArray array) {
		m_array = array;
	}

	/**
	 * Appends a value: a string, number, boolean, JsonObject or JsonArray.
	 */
	public JsonArray put(Object value) {
		m_array.put(JsonObject.unwrap(value));
		return this;
	}

	JSONArray getJSONArray() {
		return m_array;
	}

	/**
	 * @return the array as JSON text
	 */
	public String toString() {
		return m_array.toString();
	}
}
