/*
 * Builds a read-only help panel: a heading above a bordered two-column grid that lists each path
 * token in bold beside its description. The rows come from two parallel static arrays read by the
 * same index.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.VerticalPanel;

public class TagDescriptivePanel extends VerticalPanel{
	
	/**
	 * The heading text shared by every instance. Each panel shows it in its own widget.
	 */
	private static final String TOKEN_DESCRIPTION_TEXT = "The following tokens can be used to specify subdirectory trees that will be created as the data is retrieved:";	

	/**
	 * Must stay parallel to m_tokenDescription: the grid gets one row per entry here and reads the
	 * description at the same index, so a shorter description array would throw.
	 */
	private static final String[] m_tokenText = {"%year","%month","%day","%time","%project","%format","%network","%station","%channel","%instrument"};
	private static final String[] m_tokenDescription = {"maps to the 4-digit year","maps to the 2-digit month","maps to the 2-digit day","maps to the yyyyMMdd_HHmmss" ,
		"maps to the project name", "maps to the requested output format (i.e. MiniSeed, MiniSeedSorted, segy, SEISAN)","maps to the network name",
		"maps to the station name of the instrument in question", "maps to the channel", "maps to the instrument id (e.g. taurus_1234)"};
	
	
	public TagDescriptivePanel(){

		super();
		
		this.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		this.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		
		this.add(new HTML(TOKEN_DESCRIPTION_TEXT));
		
		
		// The row count equals the token count, ten here, with the token in column 0 and its
		// description in column 1.
		Grid grid = new Grid(m_tokenText.length, 2);
		this.add(grid);
		
		grid.setBorderWidth(1);
		
		for(int i = 0; i < m_tokenText.length; ++i){	
			grid.setWidget(i,0, new HTML("<b>" + m_tokenText[i] + "</b>"));
			grid.setWidget(i, 1, new HTML(m_tokenDescription[i]));
		}
		
	}
}
