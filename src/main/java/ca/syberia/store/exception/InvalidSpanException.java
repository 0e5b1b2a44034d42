package ca.syberia.store.exception;

/**
 * Thrown when a span table entry cannot be read. The reader that finds it may add the file
 * address and the cluster it belongs to before passing it on; -1 means unknown. Like the other
 * store exceptions it is unchecked: the span table's readers pass it on without declaring it.
 */
public class InvalidSpanException extends StoreException
{
	private int m_fileId = -1;
	private int m_clusterId = -1;
	private long m_address = -1;

	public InvalidSpanException(String message)
	{
		super(message);
	}

	/**
	 * @param fileId the span table holding the entry
	 * @param clusterId the cluster of the entry, or -1
	 * @param address the file address of the entry
	 * @param spanType the span type bytes found there, as text
	 */
	public InvalidSpanException(int fileId, int clusterId, long address, String spanType)
	{
		super("Invalid span type: " + spanType);
		m_fileId = fileId;
		m_clusterId = clusterId;
		m_address = address;
	}

	public int getFileId()
	{
		return m_fileId;
	}

	public int getClusterId()
	{
		return m_clusterId;
	}

	public void setClusterId(int clusterId)
	{
		m_clusterId = clusterId;
	}

	public long getAddress()
	{
		return m_address;
	}

	public void setAddress(long address)
	{
		m_address = address;
	}

	/**
	 * The message, then the table, cluster and address where they are known.
	 */
	public String getMessage()
	{
		StringBuffer result = new StringBuffer(String.valueOf(super.getMessage()));
		if (m_fileId != -1)
			result.append(" in SpanTable #").append(m_fileId);
		if (m_clusterId != -1)
			result.append(" in Cluster #").append(m_clusterId);
		if (m_address != -1)
			result.append(" @").append(m_address);
		return result.toString();
	}
}
