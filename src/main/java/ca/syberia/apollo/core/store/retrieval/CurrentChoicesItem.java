/*
 * Holds one entry of a choices display: a label, a body page and a link label. Alongside these it
 * carries one of three things: a single summary string, a list of summaries, or a plain list of
 * fields loaded from strings. The isPlainList and isSummaryList checks tell a caller which list
 * form was set. Each iterator getter needs its check to be true, since the unset list is null.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.field.NmxFieldFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CurrentChoicesItem {
	private String m_label;
	private String m_dataSummary;
	private List m_dataSummaryList;
	private List m_plainList;
	private String m_bodyPage;
	private String m_linkLabel;

	public CurrentChoicesItem(String label, String dataSummary,
			String bodyPage, String linkLabel) {
		this(label, bodyPage, linkLabel);
		m_dataSummary = dataSummary;
	}
	
	public CurrentChoicesItem(String label, List dataSummaryList,
			String bodyPage, String linkLabel) {
		this(label, bodyPage, linkLabel);
		m_dataSummaryList = dataSummaryList;
	}
	
	/**
	 * Every element must be a String, and each is loaded as a field. Label, body page and link
	 * label stay null.
	 */
	public CurrentChoicesItem(List itemList) {
		m_plainList = new ArrayList();
		Iterator iter = itemList.iterator();
		while(iter.hasNext()) {
			m_plainList.add(NmxFieldFactory.load((String)iter.next()));
		}
	}
	
	private CurrentChoicesItem(String label, String bodyPage,
			String linkLabel) {
		super();
		m_label = label;
		m_bodyPage = bodyPage;
		m_linkLabel = linkLabel;
	}

	public String getLabel() {
		return m_label;
	}

	public String getDataSummary() {
		return m_dataSummary;
	}

	/**
	 * A null or blank name gives "", and a name ending in .jsp or .page is returned unchanged. Any
	 * other name gets ".page" appended, e.g. "summary" becomes "summary.page".
	 */
	public String getBodyPage() {
		if (m_bodyPage == null || m_bodyPage.trim().length() == 0) {
			return "";
		}
		
		if (m_bodyPage.endsWith(".jsp") || m_bodyPage.endsWith(".page")) {
			return m_bodyPage;
		}
		
		return m_bodyPage + ".page";
	}

	public String getLinkLabel() {
		return m_linkLabel;
	}

	public boolean isPlainList() {
		if(m_plainList != null) {
			return true;
		}
		return false;
	}
	public Iterator getPlainList() {
		return m_plainList.iterator();
	}
	public boolean isSummaryList() {
		if(m_dataSummaryList != null) {
			return true;
		}
		return false;
	}
	public Iterator getSummaryList() {
		return m_dataSummaryList.iterator();
	}
}
