/*
 * Converts between a packed 32-bit IPv4 address and its dotted-decimal text. Both methods go
 * through Data streams, so the first octet is always the most significant byte of the int.
 */
package ca.syberia.net;

import ca.syberia.util.IntegerHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class IPAddrHelper
{
    public static String intToIPAddress(int IPAddressAsInt)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            // writeInt emits the four bytes high byte first, so 0x7F000001 gives the bytes 127, 0,
            // 0, 1.
            dos.writeInt(IPAddressAsInt);
        }
        catch(IOException io)
        {
            System.out.println(io.toString() + io.getMessage());
        }    
        byte[] IPBytes = new byte[baos.size()];       
        IPBytes = baos.toByteArray();
        String IPAddress = "";
        int IPPartAsInt = 0;
        // Every byte but the last is followed by a dot; the last is appended below without one.
        for(int i = 0; i < IPBytes.length - 1; i++)
        {
            Byte IPPartAsByte= new Byte(IPBytes[i]);
            IPPartAsInt = IPPartAsByte.intValue();
            int IPPartAsUnsignedInt = IntegerHelper.signedToUnsignedIntOneByte(IPPartAsInt);
            IPAddress = IPAddress.concat(IPPartAsUnsignedInt + ".");
        }
        Byte IPPartAsByte= new Byte(IPBytes[IPBytes.length - 1]);
        IPPartAsInt = IPPartAsByte.intValue();
        int IPPartAsUnsignedInt = IntegerHelper.signedToUnsignedIntOneByte(IPPartAsInt);
         IPAddress = IPAddress.concat(new Integer(IPPartAsUnsignedInt).toString());
        return IPAddress;
    } // END intToIPAddress(int)
    
    public static int IPAddressToInt(String IPAddress)
    {
        // StringTokenizer skips empty parts, so "1..2.3.4" gives four tokens. A part that is not a
        // number makes new Integer throw NumberFormatException.
        StringTokenizer st = new StringTokenizer(IPAddress,".");
        int intIPAddress = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        while(st.hasMoreTokens())
        {
            try
            {
                Integer IPAddressPart = new Integer(st.nextToken());
                short IPAddressPartShort = IPAddressPart.shortValue();
                // writeByte keeps only the low 8 bits, so a part of 192 is stored as the byte
                // 0xC0, and 256 wraps to 0.
                dos.writeByte(IPAddressPartShort);
            }
            catch(IOException io)
            {
                System.out.println("EXCEPTION " + io.toString() + io.getMessage());
            } 
        } // END while(st.hasMoreTokens())
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            // readInt reads just the first four bytes, so any part past the fourth is ignored.
            // Fewer than four parts makes readInt throw, which becomes the
            // IllegalArgumentException.
            intIPAddress = dis.readInt();
        }
        catch(IOException io)
        {
             System.out.println("EXCEPTION " + io.toString() + io.getMessage());
             throw new IllegalArgumentException("Not a four-part IP address: " + IPAddress);
        } 
        return intIPAddress;
    } // END IPAddressToInt(String IPAddress)
    
    
} // END CLASS
