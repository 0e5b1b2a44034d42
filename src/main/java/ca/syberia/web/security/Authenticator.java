/*
 * Checks proposed credentials against stored local ones, either directly or through a shared key.
 */
package ca.syberia.web.security;

interface Authenticator
{
	boolean simpleAuthenticate(LocalCredentials userCredentials, Credentials proprosed);
	boolean singleKeyAuthenticate(LocalCredentials userCredentials, Credentials proprosed, MasterKeyHolder.SharedKey key);
}
