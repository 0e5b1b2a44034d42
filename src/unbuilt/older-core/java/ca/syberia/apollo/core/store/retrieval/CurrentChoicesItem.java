/*
 * Holds one entry for a choices display in one of three forms: a label with one summary string, a
 * label with a list of summaries, or a plain list of strings wrapped as NmxString. isPlainList and
 * isSummaryList tell which list form was built, and each list getter works only in its own form.
 * The labelled forms also carry a body page and a link label.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.field.NmxString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CurrentChoicesItem {

	private String m_label;
	private String m_dataSummary;
	private List   m_dataSummaryList;
	private List   m_plainList;
	private String m_bodyPage;
	private String m_linkLabel;


	public CurrentChoicesItem(String label, String dataSummary, String bodyPage, String linkLabel){
		this(label, bodyPage, linkLabel);
		m_dataSummary = dataSummary;
	}
	
	public CurrentChoicesItem(String label, List dataSummaryList, String bodyPage, String linkLabel){
		this(label, bodyPage, linkLabel);
		m_dataSummaryList = dataSummaryList;
	}

	/**
	 *  This form is for a plain list of String items.
	 */
	public CurrentChoicesItem(List itemList){
		// Each element must be a String, or the cast throws ClassCastException; label, page and
		// link stay null in this form.
		m_plainList = new ArrayList();
		Iterator iter = itemList.iterator();
		while (iter.hasNext()){
			m_plainList.add(new NmxString((String)iter.next()));
		}
	}

	private CurrentChoicesItem(String label, String bodyPage, String linkLabel) {
		m_label = label;
		m_bodyPage = bodyPage;
		m_linkLabel = linkLabel;
	}

	public String getLabel(){
		return m_label;
	}


	public String getDataSummary() {
		return m_dataSummary;
	}
	
	public String getBodyPage(){
		// Null or blank gives "". Names ending in ".jsp" or ".page" are kept, and others get
		// ".page", so "status" becomes "status.page".
		if ((m_bodyPage == null) || (m_bodyPage.trim().length() == 0)) {
			return "";
		} else if (m_bodyPage.endsWith(".jsp") || m_bodyPage.endsWith(".page")) {
			return m_bodyPage;
		} else {
			return m_bodyPage + ".page";
		}
	}
	
	public String getLinkLabel(){
		return m_linkLabel;
	}
	
	public boolean isPlainList(){
		if (m_plainList != null){
			return true;
		} else {
			return false;
		}
	}
	
	public Iterator getPlainList(){
		// Call only when isPlainList is true; otherwise the list is null and this throws
		// NullPointerException.
		return m_plainList.iterator();
	}	
	
	public boolean isSummaryList(){
		if (m_dataSummaryList != null){
			return true;
		} else {
			return false;
		}
	}
	
	public Iterator getSummaryList(){
		// Call only when isSummaryList is true; otherwise the list is null and this throws
		// NullPointerException.
		return m_dataSummaryList.iterator();
	}

}
