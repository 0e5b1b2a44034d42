package ca.syberia.packet.np.exception;

/**
 * Thrown when a payload's type is not the one its reader expects.
 */
public class UnknownPayloadTypeException
	extends NPException
{
	public UnknownPayloadTypeException(String type)
	{
		super("Received unknown payload type: " + type);
	}
}
