/*
 * Backs a two-list picker: an array of available strings, an ordered list of selected ones, and
 * the entries highlighted in each list. add copies highlighted available items into the selection,
 * and remove moves highlighted selected items back to available. The move methods reorder
 * highlighted selected items. Each action returns the stored page name. When the available list is
 * empty or null, getAvailable puts the single NOTHING_AVAILABLE placeholder in it.
 */
package ca.syberia.apollo.core.store.retrieval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListBuilderBean {

	private String m_available[];
	/**
	 * Ordered selection; add skips duplicates, but setSelected does not.
	 */
	protected List m_selected = new ArrayList();
	private String m_availableChosen[];
	private String m_selectedChosen[];
	private String m_page;
	
	public static final String NOTHING_AVAILABLE="[Nothing Available]";

	public ListBuilderBean() {
		super();
	}

	public ListBuilderBean(String[] available) {
		setAvailable(available);
	}
	
	public void clear() {
		m_available = null;
		m_availableChosen = null;
		m_selected.clear();
		m_selectedChosen = null;
		m_page = null;
	}
	
	public String getPage() {
		return m_page;
	}

	public void setPage(String page) {
		m_page = page;
	}

	public String[] getAvailable() {
		// A null or empty array is replaced in place by the placeholder, so calling this getter
		// changes the bean's state.
		if(m_available == null || m_available.length == 0){
			String strs[] = new String[1];
			strs[0] = NOTHING_AVAILABLE;
			m_available =  strs;
		}
		return m_available;
	}
	
	public void setAvailable(String[] available) {
		m_available = available;
	}

	public void setAvailableChosen(String[] chosen) {
		m_availableChosen = chosen;
	}

	public String[] getAvailableChosen() {
		return m_availableChosen;
	}

	/**
	 * Appends to the current selection instead of replacing it; a null argument is ignored.
	 */
	public void setSelected(String[] selected) {		
		if(selected != null) {
			m_selected.addAll(Arrays.asList(selected));
		}
	}

	public String[] getSelected() {
		if(m_selected == null) {
			 return new String[0];
		}
		String result[] = new String[m_selected.size()];
		for(int i=0; i<result.length; i++) {
			result[i] = m_selected.get(i).toString();
		}
		return result;
	}
	
	public void clearSelected() {
		m_selected.clear();
	}
	
	public void clearSelectedChosen() {
		m_selectedChosen = null;
	}

	public String[] getSelectedChosen() {
		return m_selectedChosen;
	}

	public void setSelectedChosen(String[] selectedChosen) {
		m_selectedChosen = selectedChosen;
	}

	/**
	 * Moves highlighted selected items to the end of the available list and clears the highlight.
	 * The placeholder is then stripped, e.g. available ["[Nothing Available]"] with "a" removed
	 * becomes ["a"].
	 */
	public String remove() {
		if(m_selected == null || m_selectedChosen == null) {
			return getPage();
		}
		ArrayList addBackToAvailable = new ArrayList();
		for(int i=0; i<m_selectedChosen.length; i++) {
			addBackToAvailable.add(m_selectedChosen[i]);
			m_selected.remove(m_selectedChosen[i]);
		}
		clearSelectedChosen();
		if(addBackToAvailable.size() > 0) {
			if(m_available != null) {
				ArrayList list = addBackToAvailable;
				addBackToAvailable = new ArrayList();
				addBackToAvailable.addAll(Arrays.asList(m_available));
				addBackToAvailable.addAll(list);
			}
			String available[] = new String[addBackToAvailable.size()];
			for(int i=0; i<available.length; i++) {
				available[i] = (String)addBackToAvailable.get(i);
			}
			m_available = available;
			m_available = removeNothingAvailableString(m_available);
		}
		return getPage();
	}

	public String add() {
		if(m_availableChosen == null) {
			return getPage();
		}
		if(m_selected == null) {
			m_selected = new ArrayList();
		}
		for(int i=0; i<m_availableChosen.length; i++) {
			if(!m_selected.contains(m_availableChosen[i])) {
				m_selected.add(m_availableChosen[i]);
			}
		}
		return getPage();
	}

	/**
	 * After add, drops from available every entry now in the selection. If every entry would go,
	 * the list becomes the placeholder alone.
	 */
	public String addThenRemoveFromAvailable() {
		add();
		ArrayList list = new ArrayList();
		for(int i=0; i < m_available.length; i++) {
			if(m_selected.contains(m_available[i])) {
				list.add(m_available[i]);
			}
		}
		if(list.size() == 0) {
			return getPage();
		}
		if(list.size() == m_available.length) {
			String available[] = new String[1];
			available[0] = NOTHING_AVAILABLE;
			m_available = available;
			return getPage();
		}
		
		// Example: available [a,b,c] with b selected gives a two-slot array filled with a and c in
		// order.
		String available[] = new String[m_available.length - list.size()];
		int j = 0;
		for(int i=0; i<m_available.length; i++) {
			if(!m_selected.contains(m_available[i])) {
				available[j++] = m_available[i];
			}
		}
		m_available = available;
		return getPage();
		
	}
	
	/**
	 * Drops the placeholder and nulls, but an array of length one is returned as it is.
	 */
	private String[] removeNothingAvailableString(String strings[]) {
		if(strings.length == 1) {
			return strings;
		}
		
		ArrayList list = new ArrayList();
		for(int i=0; i<strings.length; i++) {
			if(!NOTHING_AVAILABLE.equals(strings[i]) && strings[i] != null) {
				list.add(strings[i]);
			} 
		}
		if(list.size() == strings.length) {
			return strings;
		}
		String retArray[] = new String[list.size()];
		for(int i=0; i<retArray.length; i++) {
			retArray[i] =(String) list.get(i);
		}
		return retArray;
	}

	/**
	 * Shifts each highlighted item up one place, in the order the highlights are given.
	 * lastProcessedIndex keeps an item from moving past one just handled. So with selected
	 * [a,b,c], highlights [a,b] leave the list as is, while highlights [b,c] give [b,c,a].
	 */
	public String moveUp() {
		if(m_selectedChosen == null || m_selected == null) {
			return getPage();
		}
		int lastProcessedIndex = -1; 
		for(int i=0; i<m_selectedChosen.length; i++) {
			int index = m_selected.indexOf(m_selectedChosen[i]);
			int newIndex = index - 1;
			if(newIndex > lastProcessedIndex) {
				m_selected.remove(index);
				m_selected.add(newIndex, m_selectedChosen[i]);
				lastProcessedIndex = newIndex;
			} else {
				lastProcessedIndex = index;
			}
		}
		clearSelectedChosen();
		return getPage();
	}

	/**
	 * Mirror of moveUp, working from the last highlight, so a highlighted block already at the
	 * bottom stays where it is.
	 */
	public String moveDown() {
		if(m_selectedChosen == null || m_selected == null) {
			return getPage();
		}
		int lastProcessedIndex = m_selected.size(); 
		for(int i= m_selectedChosen.length - 1; i>=0; i--) {
			int index = m_selected.indexOf(m_selectedChosen[i]);
			int newIndex = index + 1;
			if(newIndex < lastProcessedIndex) {
				m_selected.remove(index);
				m_selected.add(newIndex, m_selectedChosen[i]);
				lastProcessedIndex = newIndex;
			} else {
				lastProcessedIndex = index;
			}
		}
		clearSelectedChosen();
		return getPage();
	}

	public String moveToTop() {
		if(m_selectedChosen == null || m_selected == null) {
			return getPage();
		}
		// Going from the last highlight to the first and inserting each at index 0 keeps their
		// relative order: highlights [b,c] on [a,b,c] give [b,c,a].
		for(int i= m_selectedChosen.length - 1; i>=0; i--) {
			m_selected.remove(m_selectedChosen[i]);
			m_selected.add(0, m_selectedChosen[i]);
		}
		clearSelectedChosen();
		return getPage();
	}

	public String moveToBottom() {
		if(m_selectedChosen == null || m_selected == null) {
			return getPage();
		}
		// Appends each highlight in order, so highlights [a,b] on [a,b,c] give [c,a,b].
		for(int i=0; i<m_selectedChosen.length; i++) {
			m_selected.remove(m_selectedChosen[i]);
			m_selected.add(m_selectedChosen[i]);
		}
		clearSelectedChosen();
		return getPage();
	}

}
