/*
 * Static helpers for loading and inspecting X.509 certificates. They search the Android system CA
 * store by issuer, parse a PKCS#12 container into its chain and private key, and parse a single
 * certificate. They also extract a subject common name and compute a SHA-1 fingerprint. Parse
 * failures come back as RevivalException wrapping the cause, while lookup and fingerprint failures
 * are printed and yield null. CertificateKeyPair carries a chain and its key together.
 */
package se.selmerex.util;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import se.selmerex.revival.RevivalException;

/**
 * Class used to wrap certificate handling routines that we need often.
 * 
 * CertificateKeyPair obj = Certificate.fromPKCS12ByteArray( bytes, password );
 * 
 * OR
 * 
 * X509Certificate obj = Certificate.fromX509ByteArray( bytes );
 * 
 */
public class Certificate
{
	/**
	 * Loads the Android system CA store and returns the first certificate, in alias order, whose
	 * issuer name contains the given text as a substring. Returns null when none match or anything
	 * fails.
	 */
	public static X509Certificate findCertificateByName( String name )
	{
		X509Certificate certificate = null;
		String alias;
		
		try
		{
			KeyStore ks = KeyStore.getInstance("AndroidCAStore");
			if (ks != null)
			{
			    ks.load(null, null);
			    
			    alias = null;
			    Enumeration<String> aliases = ks.aliases();
			    while (aliases.hasMoreElements()) 
			    {
			        alias = aliases.nextElement();
			        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
			        if( cert.getIssuerDN().getName().contains( name ) )
			        {
				        certificate = cert;
			        	break;
			        }
			    }
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		
		return certificate;
	}
	
	/**
	 * 
	 * @param certificateData
	 * @param password
	 * @return CertificateKeyPair
	 * @throws RevivalException
	 */
	public static CertificateKeyPair fromPKCS12ByteArray( byte[] certificateData, String password ) throws RevivalException
	{	
		char[] passwordArray = null;
		
		try
		{
		    // A null password is passed on as a null char array, both for loading the store and
		    // for reading the key.
		    if( password != null )
		    	passwordArray = password.toCharArray();
		    
		    KeyStore keystore = KeyStore.getInstance( "PKCS12" );
		    keystore.load( new ByteArrayInputStream( certificateData ), passwordArray );
		    
		    // Only the first alias is used; any further entries in the container are ignored.
		    String alias = null;
		    Enumeration<String> aliases = keystore.aliases();
		    if( aliases.hasMoreElements() )
		    	alias = aliases.nextElement();

		    if( alias == null )
		    	throw new Exception( "No certificates or aliases found in pkcs12 container" );
		    
		    PrivateKey privateKey = (PrivateKey)keystore.getKey( alias, passwordArray );
		    
		    // Copies the chain stored for that alias into an X509Certificate array paired with the
		    // key.
		    return( new CertificateKeyPair( java.util.Arrays.asList( keystore.getCertificateChain( alias ) ).toArray( new X509Certificate[0] ), privateKey ) );
		}
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		    throw new RevivalException( ex );
		}
	}
	
	
	/**
	 * 
	 * @param certificateData
	 * @return X509Certificate
	 * @throws RevivalException
	 */
	public static X509Certificate fromX509ByteArray( byte[] certificateData ) throws RevivalException
	{	
		try
		{
			CertificateFactory fact = CertificateFactory.getInstance("X.509");
			return (X509Certificate)fact.generateCertificate( new ByteArrayInputStream( certificateData ) );
		}
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		    throw new RevivalException( ex );
		}
	}
	
	
	/**
	 * Splits the subject name on commas and returns the trimmed value of the first part containing
	 * "CN=". Without such a part it falls back to the first part, cut before any "=#" hex-encoded
	 * value, e.g. "OU=Dev,O=Example" yields "OU=Dev".
	 */
	public static String getCommonName( X509Certificate cert ) 
	{
		String cn = null;
	
		X500Principal principal = cert.getSubjectX500Principal();
		
		String [] certNames = principal.getName().split(",");
		if( certNames.length > 0 )
		{
			for( String field : certNames )
			{
				if( field.contains( "CN=" ))
				{
					cn = field.replace( "CN=", "" ).trim();
					break;
				}
			}
			if( cn == null )
			{
				int hexIndex = certNames[0].indexOf( "=#" );
				cn = hexIndex >= 0 ? certNames[0].substring( 0, hexIndex ) : certNames[0];
			}
		}
	 return( cn );
	}

	
	/**
	 * 
	 * @param cert
	 * @return SHA-1 digest of the encoded certificate, or null on failure
	 */
	public static byte [] getSHA1Fingerprint( X509Certificate cert )
	{
		// Hashes the certificate's DER encoding into a 20-byte digest, or returns null if encoding
		// or hashing throws.
		byte[] sha1 = null;
		
		try 
		{
			MessageDigest hashRoutine = MessageDigest.getInstance( "SHA-1" );
			byte[] der = cert.getEncoded();		
			hashRoutine.update( der );
			sha1 = hashRoutine.digest();
		} 
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		}
		
		return sha1;
	}

	
	
	/**
	 * Holds a certificate chain and its private key exactly as given, without copying or
	 * validating them.
	 */
	public static class CertificateKeyPair
	{
		private X509Certificate [] certificates;
		private PrivateKey privateKey;
		
		
		/**
		 * 
		 * @param certificates
		 * @param privateKey
		 */
		public CertificateKeyPair( X509Certificate [] certificates, PrivateKey privateKey )
		{
			this.certificates = certificates;
			this.privateKey = privateKey;
		}
		
		
		/**
		 * 
		 * @return X509Certificate []
		 */
		public X509Certificate [] getCertificates()
		{
			return certificates;
		}
		
		
		/**
		 * 
		 * @return PrivateKey
		 */
		public PrivateKey getPrivateKey()
		{
			return privateKey;
		}
	}
	
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private Certificate() 
	{
		
	}
}
