package ca.syberia.web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The query part of a URL, built term by term. toString gives "?name=value&name2=value2", with
 * names and values URL-encoded, ready to append to a path; with no terms it gives "". Terms keep
 * the order they were added in, and a name may be added more than once.
 */
public class QueryString {

	private static final String ENCODING = "UTF-8";

	private final List m_terms = new ArrayList();

	public QueryString() {
	}

	public QueryString(String name, String value) {
		addTerm(name, value);
	}

	public void addTerm(String name, String value) {
		m_terms.add(new String[] {name, value});
	}

	public void addTerm(String name, long value) {
		addTerm(name, Long.toString(value));
	}

	public void addTerm(String name, boolean value) {
		addTerm(name, Boolean.toString(value));
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < m_terms.size(); i++) {
			String[] term = (String[]) m_terms.get(i);
			buffer.append(i == 0 ? '?' : '&');
			buffer.append(encode(term[0]));
			buffer.append('=');
			buffer.append(encode(term[1]));
		}
		return buffer.toString();
	}

	/**
	 * A null value is sent as an empty one.
	 */
	private static String encode(String text) {
		if (text == null) {
			return "";
		}
		try {
			return URLEncoder.encode(text, ENCODING);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8.
			throw new IllegalStateException(e.toString());
		}
	}
}
