package ca.syberia.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.encoders.Hex;

/**
 * Provides functionality for building RSA key pairs.
 *
 */
public class PublicKeyCryptography {
	
    /**
     * Generates a new RSA KeyPair with given size and certainty. 
     * @param rsaSize RSA key size
     * @param certainty Certainty measure 
     * @return a newly created KeyPair
     * @exception IOException thrown on error
     */
    public static KeyPair generateKeyPair( int rsaSize, int certainty ) throws IOException {
        KeyPair keyPair = null;
        
        Random exp = new Random();
        RSAKeyPairGenerator pGen = new RSAKeyPairGenerator();
        // The generator gets its prime randomness from SecureRandom. rsaSize is the modulus length
        // in bits, and certainty is passed to the generator as its primality-test certainty.
        RSAKeyGenerationParameters genParam = new RSAKeyGenerationParameters(
            BigInteger.valueOf( (exp.nextInt() >>> 1) | 1 ), new SecureRandom(), rsaSize, certainty );
            
        pGen.init( genParam );
        AsymmetricCipherKeyPair pair = pGen.generateKeyPair();

        // These casts hold because RSAKeyPairGenerator returns RSAKeyParameters as the public half
        // and RSAPrivateCrtKeyParameters as the private half.
        RSAKeyParameters publicKey = (RSAKeyParameters) pair.getPublic();
        RSAPrivateCrtKeyParameters privateKey = (RSAPrivateCrtKeyParameters) pair.getPrivate();
        
        keyPair = createKeyPair( publicKey, privateKey );
        
        return keyPair;
        
    }
    
    /**
     * Default conversion of key to string format.
     * @param key Key to be converted
     * @return string form of the key
     */
    public static String getKeyString( Key key ) {
        // Produces the lowercase hex of the key's encoded bytes. createPublicKey and
        // createPrivateKey decode this text, so a key only round-trips if its encoding is what the
        // matching parse method expects.
        return new String( Hex.encode(key.getEncoded()) );
    }
    
    /**
     * Creates a public key from the given string represention (see getKeyString)
     * @param raw Raw key string
     * @return Public key object
     */
    public static PublicKey createPublicKey( String raw ) {
        return new KeyPublic( Hex.decode(raw) );
    }
    
    /**
     * Creates a private key from the given string represention (see getKeyString)
     * @param raw Raw key string
     * @return Private key object
     */
    public static PrivateKey createPrivateKey( String raw ) {
        return new KeyPrivate( Hex.decode(raw) );
    }
    
    /**
     * Creates a KeyPair from private and public key objects.
     * @param publicKey Public
     * @param privateKey Private
     * @return KeyPair based on public and private keys
     * @exception IOException thrown on error
     */
    static KeyPair createKeyPair( RSAKeyParameters publicKey, RSAPrivateCrtKeyParameters privateKey ) throws IOException {
        KeyPair keyPair = null;
        
        // All CRT fields are stored, so parsePrivateKey can rebuild the full CRT private key
        // rather than just the modulus and private exponent.
        PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo( new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption),
            new RSAPrivateKeyStructure( privateKey.getModulus(), privateKey.getPublicExponent(), privateKey.getExponent(),
                privateKey.getP(), privateKey.getQ(), privateKey.getDP(), privateKey.getDQ(), privateKey.getQInv()).toASN1Primitive() );
        
        // The public encoding carries only the modulus and the public exponent, tagged with the
        // rsaEncryption algorithm identifier.
        SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(
            new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), new RSAPublicKeyStructure(
            publicKey.getModulus(), publicKey.getExponent()) );

        // Both keys hold DER bytes, the public one as SubjectPublicKeyInfo and the private one as
        // PrivateKeyInfo. getKeyString and the parse methods depend on these exact structures.
        keyPair = new KeyPair( new KeyPublic(publicKeyInfo.getEncoded()), new KeyPrivate(privateKeyInfo.getEncoded()) );
        
        return keyPair;
    }
    
    /**
     * Parses a public KeyPublic into a AsymmetricKeyParameter object.
     * @param key KeyPublic object to parse
     * @return AsymmetricKeyParameter object representing the key
     * @exception IOException thrown on error
     */
    static AsymmetricKeyParameter parsePublicKey( PublicKey key ) throws IOException {
        ASN1InputStream stream = new ASN1InputStream(new ByteArrayInputStream(key.getEncoded()));
        // The encoded key must start with an ASN.1 sequence. Any other top-level object makes this
        // cast throw ClassCastException rather than IOException.
        ASN1Sequence asnSequence = (ASN1Sequence)stream.readObject();
        SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo( asnSequence );
        // PublicKeyFactory chooses the parameter type from the algorithm identifier inside the key
        // info.
        AsymmetricKeyParameter publicKey = PublicKeyFactory.createKey( keyInfo );
        
        return publicKey;
    }
    
    /**
     * Parses a KeyPrivate into a AsymmetricKeyParameter object.
     * @param key KeyPrivate object to parse
     * @return AsymmetricKeyParameter object representing the key
     * @exception IOException thrown on error
     */
    static AsymmetricKeyParameter parsePrivateKey( PrivateKey key ) throws IOException {
        ASN1InputStream stream = new ASN1InputStream(new ByteArrayInputStream(key.getEncoded()));
        ASN1Sequence asnSequence = (ASN1Sequence)stream.readObject();
        PrivateKeyInfo keyInfo = PrivateKeyInfo.getInstance( asnSequence );
        AsymmetricKeyParameter privateKey = PrivateKeyFactory.createKey( keyInfo );

        return privateKey;
    }
    
}
