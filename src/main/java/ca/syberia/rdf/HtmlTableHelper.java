package ca.syberia.rdf;

import ca.syberia.util.Log;

/**
 * This is a helper class to ensure that the number 
 * of cells in each rows is both constant (by padding
 * the last row) and defined by the caller.
 * <P>
 * The code is driven by the number of cells to display.
 * Open a table cell whenever new cell data needs to
 * be displayed; close the cell after adding the cell data.
 */
public class HtmlTableHelper {

	private boolean m_tableOpen = false;
	private int m_cellsInRow = 0;
	private int m_maxCellsPerRow;
	
	/**
	 * Clamped to at least 1 so the modulo tests below never divide by zero.
	 */
	public HtmlTableHelper( int maxCellsPerRow ) {
		if( maxCellsPerRow < 1 ) maxCellsPerRow = 1;
		m_maxCellsPerRow = maxCellsPerRow;
	}
	
	public void openTable( StringBuffer buffer ) {
		buffer.append( "<TABLE WIDTH='100%'>" );
		m_tableOpen = true;
		m_cellsInRow = 0;
	}
	
	public boolean isTableOpen() {
		return m_tableOpen;
	}
	
	public void closeTable( StringBuffer buffer ) {
		if( m_tableOpen ) {
			m_tableOpen = false;

			// The count drops to 0 when a row closes, so a non-zero count means a row is still
			// open. That row is closed here without padding.
			if( (m_cellsInRow % m_maxCellsPerRow) != 0 ) closeTableRow( buffer );
			
			buffer.append( "</TABLE>" );
		}
	}
	
	private void openTableRow( StringBuffer buffer ) {
		buffer.append( "<TR>" );
		m_cellsInRow = 0;
	}
	
	private void closeTableRow( StringBuffer buffer ) {
		buffer.append( "</TR>" );
		m_cellsInRow = 0;
	}
	
	public void openTableCell( StringBuffer buffer ) {
		
		// A count of 0 means no row is open, so the first cell starts one.
		if( (m_cellsInRow % m_maxCellsPerRow) == 0 ) openTableRow( buffer );
		
		buffer.append( "<TD NOWRAP>" );
		
		m_cellsInRow++;
	}
	
	public void closeTableCell( StringBuffer buffer ) {
		buffer.append( "</TD>" );
		
		// Closes the row when it is full. With 4 per row, the 4th cell closes it and the 5th opens
		// a new row.
		if( (m_cellsInRow % m_maxCellsPerRow) == 0 ) closeTableRow( buffer );
	}
	
	public int getCellsInCurrentRow() {
		return m_cellsInRow;
	}
	
	public void addEmptyRow( StringBuffer buffer ) {
		padCurrentRow( buffer );
	}
	
	/**
	 * Fills the open row with empty cells until it closes. With 3 per row and 1 cell used, this
	 * adds 2.
	 */
	public void padCurrentRow( StringBuffer buffer ) {
		
		int countPadding = 0;
		
		// make sure at least one cell is added
		if( getCellsInCurrentRow() == 0 ) {
			openTableCell( buffer );
			closeTableCell( buffer );
		}
		
		while( getCellsInCurrentRow() != 0 ) {
			openTableCell( buffer );
			closeTableCell( buffer );
			countPadding++;
			// Stops and logs after more than one full row of padding, so the loop cannot run
			// forever.
			if( countPadding > m_maxCellsPerRow ) {
				Log.error( this, 1, "Error while padding table row" );
				break;
			}
		}
	}
}
