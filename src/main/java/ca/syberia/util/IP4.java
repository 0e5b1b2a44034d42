package ca.syberia.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;

/**
 * Conversions between an IPv4 address as a 32-bit int, highest octet first, and dotted text.
 */
public class IP4 {

    private IP4() {}
    
    public static String getHostAddress(int address) {
    	StringBuffer sb = new StringBuffer();
    	// 255.255.255.255
    	sb.append( (address >> 24) & 0xff );
    	sb.append( '.' );
    	sb.append( (address >> 16) & 0xff );
    	sb.append( '.' );
    	sb.append( (address >> 8) & 0xff ); 
    	sb.append( '.' );
    	sb.append( (address) & 0xff );
    	return sb.toString();
    }
    
    /**
     * Gets the host address given the address string represented in
     * dotted notation.  Example: "10.10.10.10".
     * @param address address in dotted notation
     * @return a 32-bit int that represents the IP4 address
     */
    public static int getHostAddressAsInt(String address) throws Exception {
      short shortInts[] = getAddressAsShortArray(address);
      int val = ((shortInts[0]) << 24) | ((shortInts[1]) << 16) |
      ((shortInts[2]) << 8) | shortInts[3];
      return val;
    }
    
    /**
     * The address given in dotted notation ("10.0.0.1"), without a name lookup.
     * @throws UnknownHostException if the text is not a dotted IPv4 address
     */
    public static InetAddress getInetAddressFromNumeric(String address) throws UnknownHostException {
      try {
        short[] parts = getAddressAsShortArray(address);
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
          bytes[i] = (byte) parts[i];
        }
        return InetAddress.getByAddress(bytes);
      } catch (ParseException e) {
        throw new UnknownHostException(address + ": " + e.getMessage());
      }
    }

    /**
     * Parses the given address string and returns a short array representation of the
     * string
     * @param ip the address in dotted notation.  example: "255.255.255.255"
     * @return The given address as an array of shorts (example: [ 255, 255, 255, 255 ])
     * @throws ParseException if the address is null or its format is invalid
     */
    public static short[]getAddressAsShortArray(String ip) throws ParseException {
      if (ip == null) {
        throw new ParseException("address cannot be null", 0);
      }
      String trimmedAddress = ip.trim();
      // After this check each part is 1 to 3 digits, so only the 0..255 range can still fail.
      // Leading zeros pass, and "010" reads as 10.
      if (!trimmedAddress.matches("^[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}$")) {
        throw new ParseException ("The supplied IPv4 address string was invalid", 0);
      }
      try {
        String remaining = trimmedAddress;
        String firstOctet = remaining.substring(0,trimmedAddress.indexOf("."));
        short short1 = Short.parseShort(firstOctet);
        isValidIpAddressByteValue(short1);
        remaining = remaining.substring(remaining.indexOf(".")+1);
        String secondOctet = remaining.substring(0,remaining.indexOf("."));
        short short2 = Short.parseShort(secondOctet);
        isValidIpAddressByteValue(short2);
        remaining = remaining.substring(remaining.indexOf(".")+1);
        String thirdOctet = remaining.substring(0,remaining.indexOf("."));
        short short3 = Short.parseShort(thirdOctet);
        isValidIpAddressByteValue(short3);
        remaining = remaining.substring(remaining.indexOf(".")+1);
        String fourthOctet = remaining;
        short short4 = Short.parseShort(fourthOctet);
        isValidIpAddressByteValue(short4);
        return new short[] {short1,short2,short3,short4};
      } catch (IllegalArgumentException iae) {
        throw new ParseException(iae.getMessage(), 0);
      }
    }
    private static void isValidIpAddressByteValue(short value) {
    if ((value<0) || (value > 255)) {
      throw new IllegalArgumentException("Invalid byte value -- " + value);
      }
    }

} // end of class
