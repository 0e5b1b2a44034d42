/*
 * Builds HTML select elements as strings, and every public method funnels into the private select.
 * Options come from a flat array of single keys, a flat array of key/value pairs, or map entries.
 * Each key is the visible text and each value is the option's value attribute. Attribute values
 * and option text are HTML-escaped, and attributes with a null value are left out.
 */
package ca.syberia.apollo.retrieval.ui;

import java.util.Map;

public class HtmlHelper
{
	private HtmlHelper()
	{
	}
	
	/**
	 * If no key matches, the first option is selected; if keys repeat, the last match wins.
	 */
	public static String selectWithKeys(String id, String name, String[] options, String selectedKey, String onChange)
	{
		int selected = 0;
		for (int i = 0; i < options.length; i += 1)
			if (options[i].equals(selectedKey))
				selected = i;

		return select(id, name, options, null, selected, onChange, false);
	}
	
	public static String selectWithKeyValues(String id, String name, String[] options, int selected, String onChange)
	{
		return select(id, name, options, null, selected, onChange, true);
	}

	/**
	 * Options alternate key, value, so the array needs an even length. For {"A","1","B","2"} with
	 * key "B", the match is at i=2, which gives selected 1.
	 */
	public static String selectWithKeyValues(String id, String name, String[] options, String selectedKey, String onChange)
	{
		int selected = 0;
		for (int i = 0; i < options.length; i += 2)
			if (options[i].equals(selectedKey))
				selected = i / 2;

		return select(id, name, options, null, selected, onChange, true);
	}
	
	public static String selectWithEntries(String id, String name, Map.Entry<String, String>[] entries, String selectedKey, String onChange)
	{
		int selected = 0;
		for (int i = 0; i < entries.length; i += 1)
			if (entries[i].getKey().equals(selectedKey))
				selected = i;

		return select(id, name, null, entries, selected, onChange, false);
	}
	
	private static String select(String id, String name, String[] options, Map.Entry<String, String>[] entries, int selected, String onChange, boolean isPairs)
	{
		StringBuilder html = new StringBuilder("<select");

		appendAttribute(html, "id", id);
		
		appendAttribute(html, "name", name);
		
		appendAttribute(html, "onChange", onChange);

		html.append('>');
		
		if (options != null)
		{
			// In pair mode, options[i] is the text and options[i+1] the value, and pair 1 sits at
			// index 2. In single mode, both are the same element.
			int optionSize = isPairs ? 2 : 1;
			for (int i = 0; i < options.length; i += optionSize)
				appendOption(html, options[i], options[i + optionSize - 1], i == selected * optionSize);
		}
		else
		{
			for (int i = 0; i < entries.length; i += 1)
				appendOption(html, entries[i].getKey(), entries[i].getValue(), i == selected);
		}
		html.append("</select>");

		return html.toString();
	}

	private static void appendOption(StringBuilder html, String key, String value, boolean isSelected)
	{
		html.append("<option");
		appendAttribute(html, "value", value);
		// Passing null leaves the selected attribute out of options that are not chosen.
		appendAttribute(html, "selected", isSelected ? "selected" : null);
		html.append('>').append(escape(key)).append("</option>");
	}
	
	private static void appendAttribute(StringBuilder tag, String name, String value)
	{
		if (value != null)
			tag.append(" ").append(name).append("=\"").append(escape(value)).append("\"");
	}	

	private static String escape(String text)
	{
		// Returns null for null input; appendAttribute already skips null values.
		if (text == null)
			return null;
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
