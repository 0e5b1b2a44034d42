/*
 * Supplies hex MD5 digests, a reversible hex "obscure" step that XORs with a fixed BigInteger, and
 * checks for local or preauthenticated requests. main prints a stored entry made by obscuring the
 * password digest followed by the userid digest. deObscure(userid, entry) undoes the XOR and cuts
 * the trailing userid digest off, leaving the password digest.
 */
package ca.syberia.apollo.security;

import ca.syberia.apollo.configuration.SecurityResourceOwner;
import ca.syberia.util.ByteArrayHelper;

import java.math.BigInteger;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtils {


	public static void main(String[] args) {
		String userid = "user";
		String password = "user";
		System.out.println("entry: " + obscure(md5encode(password) + md5encode(userid)));
	}
	
    /**
     * Only the exact IPv4 loopback string matches; other loopback forms do not.
     */
    public static boolean isUserLocal(HttpServletRequest request) {
        return "127.0.0.1".equals(request.getRemoteAddr());
    }
    
    private static MD5 MD5_ENCODER = new MD5();

    private static final BigInteger TOY;
    static {
        TOY = new BigInteger("235098930813409143982937139814351413414091439829323509893081371398143514134150989");
    } //end static block

    /**
     * Synchronized because all callers share the single MD5_ENCODER, which is reset and fed per
     * call; getBytes uses the platform default charset.
     */
    public static synchronized String md5encode(String item) {
        byte[] results;
        results = new byte[16];
        MD5_ENCODER.reset();
        MD5_ENCODER.update(item.getBytes());
        MD5_ENCODER.md5final(results);
        
        String encoded = ByteArrayHelper.byteArrayToHexString(results, false);
        
        return encoded;
    }
    
    protected static String deObscure(String anItem, String anotherItem) {
    	
    	if ((anItem != null)&&(anotherItem != null)) {
    		String interim = deObscure(anotherItem);
    		String extra = md5encode(anItem);
    		// Example: a 64-character interim and a 32-character digest give end 32, returning the
    		// first 32 characters; null input or end of zero or less throws SecurityException.
    		int end = interim.length() - extra.length();
    		if (end > 0) {
    			return interim.substring(0,end);
    		}
    	}
    	
    	throw new SecurityException("Invalid userid or password");
    	
    }
    
    
    
    protected static boolean isUserPreauthenticated(HttpServletRequest request, String username) {
        SecurityResourceOwner securityConfig = SecurityResourceOwner.instance();
        
        // True only for a local request, an existing configuration whose local mode is not
        // "Standard", and a username equal to the configured login account.
        if ((securityConfig != null)&&(isUserLocal(request)&&(!"Standard".equals(securityConfig.getLocalAuthenticationMode())))) {
            if (username.equals(securityConfig.getLoginAccount())) {
                return true;
            }                      
        }
        return false;
    }

    protected static String obscure(String anItem) {
        BigInteger itemAsNumber = new BigInteger(anItem, 16);
        // toByteArray can add a sign byte, making the hex longer, so only the last anItem.length()
        // characters are kept; a shorter result is returned as it is.
        String result = ByteArrayHelper.byteArrayToHexString(itemAsNumber.xor(TOY).toByteArray(), false);
        if (result.length() > anItem.length()) {
            return result.substring(result.length() - anItem.length());
        }
        return result;

    }

    /**
     * XOR with the same value twice returns the input, so obscure also reverses itself.
     */
    private static String deObscure(String anItem) {
        // toy is simple xor, which is reversible
        return obscure(anItem);
    }  

}
