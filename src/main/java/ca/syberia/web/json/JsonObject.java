package ca.syberia.web.json;

import java.text.ParseException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object: named values that are strings, numbers, booleans, JsonObjects or JsonArrays.
 * Parsing and writing are done by the org.json library. A JsonObject or JsonArray put into
 * another one is held, not copied, so what is added to it later is part of the outer one too.
 */
public class JsonObject {

	private final JSONObject m_object;

	public JsonObject() {
		this(new JSONObject());
	}

	/**
	 * Parses the text of a JSON object.
	 *
	 * @throws ParseException if the text is not a JSON object
	 */
	public JsonObject(String text) throws ParseException {
		this(parse(text));
	}

	JsonObject(JSONObject object) {
		m_object = object;
	}

	private static JSONObject parse(String text) throws ParseException {
		if (text == null) {
			throw new ParseException("No JSON text", 0);
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}

	/**
	 * Sets a value. A null value removes the name.
	 */
	public JsonObject put(String name, Object value) {
		m_object.put(name, unwrap(value));
		return this;
	}

	/**
	 * @return the value, a JsonObject or JsonArray for a nested one, or null if there is no such
	 *         name
	 */
	public Object get(String name) {
		return wrap(m_object.opt(name));
	}

	/**
	 * @return the value as a string
	 * @throws ParseException if there is no such name, or its value is not a string
	 */
	public String getString(String name) throws ParseException {
		Object value = m_object.opt(name);
		if (!(value instanceof String)) {
			throw new ParseException("No string value for '" + name + "'", 0);
		}
		return (String) value;
	}

	/**
	 * @return an iterator over the names, as Strings
	 */
	public Iterator keys() {
		return m_object.keys();
	}

	/**
	 * @return the object as JSON text
	 */
	public String toString() {
		return m_object.toString();
	}

	static Object unwrap(Object value) {
		if (value instanceof JsonObject) {
			return ((JsonObject) value).m_object;
		}
		if (value instanceof JsonArray) {
			return ((JsonArray) value).getJSONArray();
		}
		return value;
	}

	static Object wrap(Object value) {
		if (value instanceof JSONObject) {
			return new JsonObject((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return new JsonArray((JSONArray) value);
		}
		if (value == JSONObject.NULL) {
			return null;
		}
		return value;
	}
}
