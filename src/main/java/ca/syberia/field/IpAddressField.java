/*
 * Holds an IPv4 address as four bytes together with its dotted text, built from a dotted string, a
 * byte array or four bytes read from a stream, and written back as those four bytes. Each
 * constructor fills both forms: the string constructor parses the text into the bytes, and the
 * other two format the bytes into text. Equality and hashing compare the bytes, while createString
 * returns the stored text.
 */
package ca.syberia.field;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.StringTokenizer;

public class IpAddressField extends ConstantField {

   private final byte[] m_address;
   private final String m_addressString;

   public IpAddressField(final String address)
      throws ParseException {

      // Must be assigned before parseString, which tokenizes this field rather than its argument.
      m_addressString = address;
      m_address = new byte[4];

      parseString(address);
   }

   public IpAddressField(final byte[] bytes) {
      // The caller's array is kept as is, so later changes to it alter this address but not the
      // stored text; makeString reads four entries, so a shorter array throws.
      m_address = bytes;
      m_addressString = makeString(bytes);
   }

   public IpAddressField(final DataInput stream)
      throws IOException {

      m_address = new byte[4];

      for (int i = 0; i < 4; i++) {
        m_address[i] = stream.readByte();
      }

      m_addressString = makeString(m_address);
   }

   public static IpAddressField get(final byte[] bytes) {
      return new IpAddressField(bytes);
   }

   /**
    * @throws ParseException if the string is not a dotted IPv4 address.
    */
   public static IpAddressField get(final String address)
      throws ParseException {
      return new IpAddressField(address);
   }

   public boolean isLiteral() { return true; }

   public boolean isStringReady() { return (m_address != null || m_addressString != null); }

   protected String createString() { return m_addressString; }

   public void write (final DataOutput stream)
      throws IOException {

         for (int i = 0; i < 4; i++) {
            stream.writeByte(m_address[i]);
         }
      }

      /**
       * Returns the address bytes
       *
       * @return byte[] address
       **/
   public byte[] getAddress() {

      return m_address;
   }

   protected boolean optimizedEquals (final Object obj) {
      if(obj instanceof IpAddressField) {
         return Arrays.equals(getAddress(), ((IpAddressField)obj).getAddress());
      }
      else {
         return false;
      }
   }

   public int getHashCode() {

      int hash = m_address[0];
      hash = 31 * hash + m_address[1];
      hash = 31 * hash + m_address[2];
      hash = 31 * hash + m_address[3];

      return hash;
   }

   private String makeString(final byte[] array) {

      final StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < 4; i++) {

         // Masking turns the signed byte back into 0 to 255, so -56 prints as 200.
         buffer.append(array[i] & 0x00FF);

         if (i < 3) buffer.append('.');
      }

      return buffer.toString();
   }

   /**
    * Parses the dotted string into the four address bytes
    **/
   private void parseString(final String string)
      throws ParseException {

      // StringTokenizer skips empty parts, so without this check "1.2..3.4" would parse as four
      // octets.
      if (string.startsWith(".") || string.endsWith(".") || string.indexOf("..") >= 0) {
         throw new ParseException("Invalid IP Address: " + string, 0);
      }

      final StringTokenizer tokenizer = new StringTokenizer(m_addressString, ".");

      // Exactly four dotted parts are read. Extra parts such as "10.0.0.1.5" throw,
      // while fewer than four throw with the missing position.
      for (int i = 0; i < 4; i++) {

         if (tokenizer.hasMoreTokens()) {

            try {
               // A part beyond the short range, such as "70000", throws NumberFormatException and
               // is reported at offset 0; "256" or "-1" parse but fail the range check and report
               // the part's position.
               short octet =  Short.parseShort(tokenizer.nextToken());

               if (octet >= 0 && octet <= 0x00FF) {

                  m_address[i] = (byte)octet;
               }
               else {

                  throw new ParseException("Invalid octet: " + octet,i);
               }
            }
            catch (NumberFormatException nfe) {

               throw new ParseException("Invalid IP Address: " + string, 0);
            }
         }
         else {

            throw new ParseException("Invalid IP Address: " + string, i);
         }
      }

      if (tokenizer.hasMoreTokens()) {
         throw new ParseException("Invalid IP Address: " + string, 4);
      }
   }
}
