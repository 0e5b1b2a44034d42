package ca.syberia.web.security;

import ca.syberia.apollo.security.MD5;
import ca.syberia.util.ByteArrayHelper;
import ca.syberia.util.GlobalServiceLocator;

import java.math.BigInteger;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtils {

    /** {@link MD5} object used for md5 encoding */
    private static MD5 MD5_ENCODER = new MD5();

    /** Transparent password */
    private static final BigInteger TOY = new BigInteger("235098930813409143982937139814351413414091439829323509893081371398143514134150989");


    public static boolean isUserLocal (HttpServletRequest request) {
            return ("127.0.0.1".equals( request.getRemoteAddr() ));
    }

    /**
     * MD5 hex encode an item.
     * Synchronized because a single shared MD5 object is used.
     *
     * @param item
     * @return hex representation of the digest
     **/
    public synchronized static String md5encode(String item) {
        byte results[] = new byte[16];

        MD5_ENCODER.reset();
        MD5_ENCODER.update((item).getBytes());
        MD5_ENCODER.md5final(results);
        return ByteArrayHelper.byteArrayToHexString(results, false);
    }

    /**
     *
     * @param anItem username
     * @param anotherItem
     * @return
     */
    public static String deObscure(String anItem, String anotherItem) {
        String myResult = null;

        if( anItem!= null && anotherItem != null ) {

            String interim = deObscure(anotherItem);
            String extra = md5encode(anItem);
            int end = interim.length() - extra.length();
            if( end > 0 ) {
                myResult = interim.substring(0,end);
            }
        } // if not null

        if( myResult == null ) {
            throw new SecurityException("Invalid userid or password");
        }
        return myResult;

    }


    /**
     * Retrieve the locator for security related services.
     *
     * @return The locator containing the various security services.
     */
    private static SecurityLocator getSecurityLocator()
    {
        return ((SecurityLocator)GlobalServiceLocator.getServiceLocator());
    }

    public static boolean isUserPreauthenticated (HttpServletRequest request, String username) {
        boolean success = false;
        final SecurityService service = getSecurityLocator().getSecurityService();
        if (isUserLocal( request ) &&
                !SecurityService.LOCAL_AUTH_MODE_STANDARD.equals( service.getLocalAuthenticationMode() ) &&
                username.equals( service.getLoginAccount() ))
        {
            success = true;
        }
        return success;
    }

    /**
     * Obscure a password of the form digest(password + digest(userid).
     *
     * This transformation is performed by XORing the input by a
     * fixed string called TOY.
     *
     * After transformation, the obscured value is truncated to
     * the length of the input if it is longer.
     *
     * @param anItem (password + digest(userid))
     *
     * @return XOR transformation of anItem.
     */
    public static String obscure(String anItem) {

        // transform item in place
        BigInteger itemAsNumber = new BigInteger( anItem, 16 );

        //
        // xor item with toy
        //
        itemAsNumber = itemAsNumber.xor( TOY );
        final String result = ByteArrayHelper.byteArrayToHexString( itemAsNumber.toByteArray(), false );

        //
        // truncate to the item's original length
        //
        if ( result.length() <= anItem.length() ) {
            // result is smaller -- just keep current value
            return result;
        }

        //
        // truncate the leading characters
        //
        return result.substring( result.length() - anItem.length() );
    }

    public static String doClientSideEncryption(
            LocalCredentials credentials,
            String sharedKey) {
        String md5Password = credentials.getCypher();
        return SecurityUtils.md5encode(
                md5Password,
                sharedKey);
    }

    public static String doClientSideEncryption(
        String plainTextPw,
        String sharedKey) {
        String md5Password = SecurityUtils.md5encode( plainTextPw );
        return SecurityUtils.md5encode(
            md5Password,
            sharedKey);
    }

    public static String md5encode(String anItem, String anotherItem) {
        return md5encode(anItem + anotherItem);
    }

    private static String deObscure(String anItem) {
        return obscure(anItem);
    }

    public static void main(String args[]) {
        String userid   = "user";
        String password = "user";

        System.out.println( "entry: " +obscure(md5encode(password) + md5encode(userid)) );
    }


} // class SecurityUtils
