/*
 * Holds the state of a two-list picker page. It keeps an available array, an ordered selected list
 * and the "chosen" arrays of items highlighted in each list. Form values are bound through the
 * setters, then an action method uses the chosen arrays and returns the stored page name for
 * navigation. The remove and move actions clear the selected-chosen array afterwards. An empty
 * available list is shown as the NOTHING_AVAILABLE placeholder.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Used to combine values from lists in a webpage. Shows a list of
 * available values. Lets user choose values and add them to the selected list.
 * Lets user choose values from the selected list and remove or move them. 
 */
public class ListBuilderBean {
	
	/** The list of available stdcml choices. */
	private String[] m_available;
	/** The list of user selected stdcml choices. */
	private List<String> m_selected = new ArrayList<String>();
	/** The list of chosen available stdcmls. */
	private String[] m_availableChosen;
	/** The list of chosen selected stdcmls. */
	private String[] m_selectedChosen;
	/** The name of the JSP page to display. */
	private String m_page;

	
	/** This string is put into the available list when nothing is available. */
	public static final String NOTHING_AVAILABLE = "[Nothing Available]";
	
	public ListBuilderBean() {  }	

	public ListBuilderBean(String[] available) {
		setAvailable(available);
	}


	/**
	 * Resets every field, including the page, so a reused bean starts empty.
	 */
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
	
	/**
	 * The placeholder array is stored, not just returned, so later calls see it as a real
	 * available entry.
	 */
	public String[] getAvailable() {
		if (m_available == null || m_available.length == 0) {
			String[] strs = new String[1];
			strs[0] = NOTHING_AVAILABLE;
			m_available = strs;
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
	 * Appends instead of replacing and does not filter duplicates; call clearSelected first to
	 * replace the list.
	 */
	public void setSelected(String[] selected) {
		if (selected != null) {
			m_selected.addAll(Arrays.asList(selected));
		}
	}
	public String[] getSelected() {
		if (m_selected == null) {
			return new String[0];
		}
		String[] result = new String[m_selected.size()];
		for (int i = 0; i < result.length; i++) {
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
	 * Moves highlighted selected items back to the end of the available array. For example,
	 * available {"A"}, selected [B,C] and chosen {"C"} give selected [B] and available {"A","C"}.
	 */
	public String remove() {
		if (m_selected == null || m_selectedChosen == null) {
			return getPage();
		}
		
		ArrayList<String> addBackToAvailable = new ArrayList<String>();
		for (String element : m_selectedChosen) {
			addBackToAvailable.add(element);
			m_selected.remove(element);
		}
		clearSelectedChosen();
		
		if (addBackToAvailable.size() > 0) {
			if (m_available != null) {
				// Existing entries go first, so returned items end up after them.
				addBackToAvailable.addAll(0, Arrays.asList(m_available));
			}
			String[] available = new String[addBackToAvailable.size()];
			for (int i = 0; i < available.length; i++)  {
				available[i] = addBackToAvailable.get(i);
			}
			m_available = available;
			// Drops the placeholder, e.g. {"[Nothing Available]","C"} becomes {"C"}.
			m_available = removeNothingAvailableString(m_available);
		}
		
		return getPage();
	}
	
	/**
	 * Appends each chosen value not already selected, in chosen order, and leaves the available
	 * array untouched.
	 */
	public String add() {
		if (m_availableChosen == null) {
			return getPage();
		}
		
		if (m_selected == null) {
			m_selected = new ArrayList<String>();
		}
		for (int i = 0; i < m_availableChosen.length; i++) {
			if (!m_selected.contains(m_availableChosen[i])) {
				m_selected.add(m_availableChosen[i]);
			}
		}
		return getPage();
	}

	/**
	 * m_available must be non-null here because it is iterated directly. After adding, the array
	 * is rebuilt without any value that is now selected.
	 */
	public String addThenRemoveFromAvailable() {
		add();
		ArrayList<String> list = new ArrayList<String>();
		for (String element : m_available) {
			if (m_selected.contains(element)) {
				list.add(element);
			}
		}
		if (list.size() == 0) {
			return getPage();
		}
		
		// Example: available {"A","B"} with both selected becomes the lone placeholder.
		if (list.size() == m_available.length) {
			String[] available = new String[1];
			available[0] = NOTHING_AVAILABLE;
			m_available = available;
			return getPage();
		}
		
		// Example: {"A","B","C"} with "B" selected gives a two-slot array {"A","C"}.
		String[] available = new String[m_available.length - list.size()];
		int j = 0;
		for (String element : m_available) {
			if (!m_selected.contains(element)) {
				available[j++] = element;
			}
		}
		m_available = available;
		
		return getPage();
	}
	
	/**
	 * A one-element array is returned as is, so a lone placeholder stays; nulls are dropped along
	 * with the placeholder.
	 */
	private String[] removeNothingAvailableString(String[] strings) {
		if (strings.length == 1) {
			return strings;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (String string : strings) {
			if (!NOTHING_AVAILABLE.equals(string) && string != null) {
				list.add(string);
			}
		}
		if (list.size() == strings.length) {
			return strings;
		}
		String[] retArray = new String[list.size()];
		for (int i = 0; i < retArray.length; i++) { 
			retArray[i] = list.get(i);
		}
		return retArray;
	}

	/**
	 * Each chosen item moves up one slot unless it would pass the top or the item just handled.
	 * For example, [A,B,C,D] with {B,D} gives [B,A,D,C], while {A,B} leaves the list unchanged.
	 */
	public String moveUp() {
		if (m_selectedChosen == null || m_selected == null) {
			return getPage();
		}
		int lastProcessedIndex = -1;
		for (String element : m_selectedChosen) {
			int index = m_selected.indexOf(element);
			int newIndex = index - 1;
			if (newIndex > lastProcessedIndex) {
				m_selected.remove(index);
				m_selected.add(newIndex, element);
				lastProcessedIndex = newIndex;
			} else {
				lastProcessedIndex = index;
			}
		}
		
		clearSelectedChosen();
		return getPage();
	}

	/**
	 * Mirror of moveUp: walks the chosen items from last to first, using the list size as the
	 * lower-side limit.
	 */
	public String moveDown() {
		if (m_selectedChosen == null || m_selected == null) {
			return getPage();
		}
		int lastProcessedIndex = m_selected.size();
		for (int i = m_selectedChosen.length - 1; i >= 0; i--) {
			int index = m_selected.indexOf(m_selectedChosen[i]);
			int newIndex = index + 1;
			if (newIndex < lastProcessedIndex) {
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
		if (m_selectedChosen == null || m_selected == null) {
			return getPage();
		}
		// Walking backwards leaves the first chosen item on top, e.g. [A,B,C,D] with {C,D} gives
		// [C,D,A,B].
		for (int i = m_selectedChosen.length - 1; i >= 0; i--) {
			m_selected.remove(m_selectedChosen[i]);
			m_selected.add(0, m_selectedChosen[i]);
		}
		clearSelectedChosen();
		return getPage();
	}
	
	public String moveToBottom() {
		if (m_selectedChosen == null || m_selected == null) {
			return getPage();
		}
		// Walking forwards keeps the chosen items in their given order at the bottom.
		for (String element : m_selectedChosen) {
			m_selected.remove(element);
			m_selected.add(element);
		}
		clearSelectedChosen();
		return getPage();
	}
}
