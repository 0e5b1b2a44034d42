package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;

/**
 * Makes the HRD command packet of the right class from its bytes, by the command type in its
 * first byte.
 */
public class HrdCommandFactory
{
    private HrdCommandFactory()
    {
    }

    public static HrdCommandPacket makePacket(byte[] buffer, int offset, int length) throws InvalidInputException
    {
        if (buffer == null || length < 1 || offset < 0 || offset >= buffer.length)
        {
            throw new InvalidInputException("No HRD command in the buffer");
        }
        int type = HrdCommandPacket.readCommandType(buffer, offset);
        switch (type)
        {
        case ReTxRequestPacket.CMD_TYPE:
            return new ReTxRequestPacket(buffer, offset, length);
        case CalibrationCommandPacket.CMD_TYPE:
            return new CalibrationCommandPacket(buffer, offset, length);
        default:
            return new HrdCommandPacket(buffer, offset, length);
        }
    }
}
