package ca.syberia.apollo.core.discovery;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.IpAddressField;
import ca.syberia.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Discovery message using binary transformation
 *
 * @see DiscoveryMessage for message type values
 */
public class BinaryDiscoveryMessage extends DiscoveryMessage
{
	public BinaryDiscoveryMessage(int type, InstrumentId instrumentId, IpAddressField localAddr)
	{
		super(type, instrumentId, localAddr);
	}

	/**
	 *
	 * @return byte[]
	 */
	public byte[] getData()
	{
		//		 convert instrumentId to int, create a array and fill it.
		try
		{
			// Writes 8 bytes: a big-endian int type, then the int id. This matches the length
			// parseMessage expects. The local address is not written.
			int id = getInstrumentId().getInstrumentId();

			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
			DataOutputStream messageOutputStream = new DataOutputStream(byteArrayOS);
			messageOutputStream.writeInt(getType());
			messageOutputStream.writeInt(id);

			return byteArrayOS.toByteArray();
		}
		catch(IOException e)
		{
			// A ByteArrayOutputStream does not fail on write, so null is returned only in case it
			// ever does.
			Log.error(this, 2, "Could not write binary block", e);
			return null;
		}


	}

}
