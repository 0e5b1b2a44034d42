package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;

/**
 * Something that can be packed into bytes and unpacked from them.
 */
public interface Packable
{
    /**
     * The number of bytes writeTo writes.
     */
    public int getDataLength();

    public void writeTo(byte[] buffer, int offset);

    public void readFrom(byte[] buffer, int offset, int length) throws InvalidInputException;
}
