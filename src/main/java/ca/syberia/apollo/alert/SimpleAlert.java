/*
 * Base for alerts whose triples are collected one at a time with addTriple; the list is created on
 * the first call, so getTriples returns null until then.
 */
package ca.syberia.apollo.alert;

import ca.syberia.np.tokens.NPTriple;

import java.util.ArrayList;
import java.util.Collection;

public abstract class SimpleAlert extends Alert {
	private Collection m_triples;

	public SimpleAlert(long timeInMillis, Collection triples) {
		super(timeInMillis, triples);
	}

	/**
	 * Uses the no-argument Alert constructor and sets only the time.
	 */
	public SimpleAlert(long timeInMillis) {
		super();
		setTimeInMillis(timeInMillis);
	}

	public Collection getTriples() {
		return m_triples;
	}

	public void addTriple(NPTriple triple) {
		if (m_triples == null) {
			m_triples = new ArrayList();
		}
		m_triples.add(triple);
	}
}
