/*
 * Carries the output-format settings between OutputFormatPage and the service, and is serializable
 * for GWT RPC. The four-argument constructor validates the format and record size, throwing
 * IllegalArgumentException on bad values. The no-argument constructor, which GWT serialization
 * needs, keeps the defaults: MiniSEED, no combine, no sort, and a record size of 512.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class OutputFormatUiAdapter implements IsSerializable
{
	public final static String MINISEED = "MiniSEED";
	public final static String SEISAN   = "Seisan";
    public final static String SEGY		= "SEGY";
	/**
	 * STORE is not among the types setOutputFormatType accepts, so passing it to the constructor
	 * throws.
	 */
	public final static String STORE	= "Store";
	
	public final static int[] ALLOWABLE_RECORD_SIZES = new int[] 
			                                                   {512, 1024, 2048, 4096};
	public final static String numFilesToolTip = "Takes into account the number of selected instruments, " +
			"and whether they are combined on output into a single file";  
	
	private String m_outputFormatType = MINISEED;
	private boolean m_combine = false;
	private boolean m_sort = false;
	private int m_recordSize = 512;
	
	public OutputFormatUiAdapter(String outputFormatType, boolean combine, boolean sort, int recordSize)
	{
		setOutputFormatType(outputFormatType);
		m_combine = combine;
		m_sort = sort;
		setRecordSize(recordSize);
	}
	
	public OutputFormatUiAdapter()
	{
	}
	
	public boolean isCombine()
	{
		return m_combine;
	}

	public String getOutputFormatType()
	{
		return m_outputFormatType;
	}

	public int getRecordSize()
	{
		return m_recordSize;
	}

	public boolean isSort()
	{
		return m_sort;
	}

	/**
	 * Accepts only the MINISEED, SEISAN or SEGY strings, compared with equals, and otherwise
	 * throws. A null argument fails on the equals call. It returns true whenever it returns at
	 * all.
	 */
	private boolean setOutputFormatType(String outputFormatType)
	{
        if (outputFormatType.equals(MINISEED))
        {
        	this.m_outputFormatType = outputFormatType;
        }
        else if (outputFormatType.equals(SEISAN))
        {
        	this.m_outputFormatType = outputFormatType;
        }        

        else if (outputFormatType.equals(SEGY))
        {
        	this.m_outputFormatType = outputFormatType;
        }
        else
        {
        	throw new IllegalArgumentException("Unknown Output Format Type");
        }
        return true;
	}
	
	/**
	 * must be one of 
	 * {512, 1024, 2048, 4096}
	 *  
	 * @param recordSize
	 * @return true when the record size was set
	 */
	private boolean setRecordSize(int recordSize)
	{
		// A linear scan of the allowed sizes: 1024 matches and is stored, while 1000 matches
		// nothing and throws.
		boolean validRecordSize = false;
		for (int i=0; i < ALLOWABLE_RECORD_SIZES.length; i++)
		{
			if (recordSize == ALLOWABLE_RECORD_SIZES[i])
			{
				validRecordSize = true;
			}
		}
			
		if ( validRecordSize )
		{
			m_recordSize = recordSize;
		}
		else
		{
			throw new IllegalArgumentException("Invalid Record Size");
		}
		return true;
	}
}
