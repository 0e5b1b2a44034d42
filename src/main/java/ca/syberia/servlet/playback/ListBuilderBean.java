/*
 * Keeps the state of a two-list picker: an array of available entries, an ordered list of selected
 * entries, and the entries highlighted in each list. The add, remove and move actions read the
 * highlighted arrays and change the selected list. The move and remove actions then clear the
 * selected highlights, and each action returns the stored page value whatever happened. Entries
 * are matched with equals, so a selected entry is found by value, not by position.
 */
package ca.syberia.servlet.playback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manages a list of available entries and an ordered list of selected entries.
 */
public class ListBuilderBean {
private String[] m_available;
/**
 * Ordered selection; it stays null until something is added, and getSelected turns that case into
 * an empty array.
 */
private List m_selected;
private String[] m_availableChosen;
/**
 * Entries highlighted in the selected list; the move and remove actions consume them in array
 * order, so their order is expected to follow the list.
 */
private String[] m_selectedChosen;
private String m_page;

public ListBuilderBean() {}

public ListBuilderBean( String[] available ) {
	setAvailable( available );
}

public void clear() {
	m_available = null;
	m_availableChosen = null;
	m_selected = null;
	m_selectedChosen = null;
	m_page = null;
}

/**
 * Page which links to the listbuilder
 */
public String getPage() {
	return m_page;
}

public void setPage( String page ) {
	m_page = page;
}

/**
 * Available types list
 */
public String[] getAvailable() {
	return m_available;
}

public void setAvailable( String[] available ) {
	m_available = available;
}

public void setAvailableChosen( String[] chosen ) {
	m_availableChosen = chosen;
}

public String[] getAvailableChosen() {
	return m_availableChosen;
}

/**
 * Selected types list
 */
public void setSelected( String[] selected ) {
	if ( m_selected == null )
		m_selected = new ArrayList();
	// Appends rather than replaces and does not skip entries already present, so calling it twice
	// can leave duplicates.
	m_selected.addAll( Arrays.asList( selected ) );
}

public String[] getSelected() {
	if ( m_selected == null )
		return new String[0];
	String[] result = new String[ m_selected.size() ];
	for ( int i=0; i<result.length; i++ ) 
		result[i] = m_selected.get( i ).toString();
	return result;
}

public void clearSelectedChosen() {
	m_selectedChosen = null;
}

public String [] getSelectedChosen() {
	return m_selectedChosen;
}

public void setSelectedChosen( String[] selectedChosen ) {
	m_selectedChosen = selectedChosen;
}

/**
 * Remove selected entry
 */
public String remove() {
	if ( m_selected != null && m_selectedChosen != null ) {
		for ( int i=0; i<m_selectedChosen.length; i++ ) {
			// List.remove(Object) drops only the first equal entry.
			m_selected.remove( m_selectedChosen[i] );
		}
		clearSelectedChosen();
		return getPage();
	} else {
		return getPage();
	}
}

public String add() {
	if ( m_availableChosen == null )
		return getPage();
	if ( m_selected == null )
		m_selected = new ArrayList();
	for ( int i=0; i<m_availableChosen.length; i++ ) {
		// Skips entries already selected, so adding the same choice twice keeps a single copy.
		if ( !m_selected.contains( m_availableChosen[i] ) ) {
			m_selected.add( m_availableChosen[i] );
		}
	}
	return getPage();
}


/**
 * Move selected 1 level up
 */
public String moveUp() {
	if ( m_selectedChosen == null || m_selected == null ) {
		return getPage();
	}
	// Index of the last entry already placed; a chosen entry may not move into or above it, so a
	// block of chosen entries already at the top stays put instead of swapping among itself. For
	// example, with selected [A,B,C] and chosen [B,C], B moves to 0 giving [B,A,C], then C moves
	// to 1 giving [B,C,A]. With chosen [A,B], neither entry moves.
	int lastProcessedIndex = -1;
	for ( int i=0; i<m_selectedChosen.length; i++ ) {
		int index = m_selected.indexOf( m_selectedChosen[i] );
		int newIndex = index - 1;
		if ( newIndex > lastProcessedIndex ) {
			m_selected.remove( index );
			m_selected.add( newIndex, m_selectedChosen[i] );
			lastProcessedIndex = newIndex;
		} else {
			lastProcessedIndex = index;
		}
	}
	clearSelectedChosen();
	return getPage();
}

/**
 * Move selected 1 level down
 */
public String moveDown() {
	if ( m_selectedChosen == null || m_selected == null ) {
		return getPage();
	}
	// Mirror of moveUp that walks the chosen entries from the last, so a block already at the
	// bottom is not reordered.
	int lastProcessedIndex = m_selected.size();
	for ( int i=m_selectedChosen.length-1; i>=0; i-- ) {
		int index = m_selected.indexOf( m_selectedChosen[i] );
		int newIndex = index + 1;
		if ( newIndex < lastProcessedIndex ) {
			m_selected.remove( index );
			m_selected.add( newIndex, m_selectedChosen[i] );
			lastProcessedIndex = newIndex;
		} else {
			lastProcessedIndex = index;
		}
	}
	clearSelectedChosen();
	return getPage();
}

/**
 * Move selected to the beginning of the m_selected list
 */
public String moveToTop() {
	if ( m_selectedChosen == null || m_selected == null ) {
		return getPage();
	}
	// Inserting at index 0 in reverse keeps the chosen entries in their chosen order; for example,
	// [A,B,C,D] with chosen [B,C] becomes [C,A,B,D] and then [B,C,A,D].
	for ( int i=m_selectedChosen.length-1; i>=0; i-- ) {
		m_selected.remove( m_selectedChosen[i] );
		m_selected.add( 0, m_selectedChosen[i] );
	}
	clearSelectedChosen();
	return getPage();
}

/**
 * Move selected to the bottom of the m_selected list
 */
public String moveToBottom() {
	if ( m_selectedChosen == null || m_selected == null ) {
		return getPage();
	}
	// Appending in forward order keeps the chosen entries in their chosen order at the end.
	for ( int i=0; i<m_selectedChosen.length; i++ ) {
		m_selected.remove( m_selectedChosen[i] );
		m_selected.add( m_selectedChosen[i] );
	}
	clearSelectedChosen();
	return getPage();
}


} // end class ListBuilderBean
