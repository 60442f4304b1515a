package com.jalvevan.ecm.client.utils;

import com.jalvevan.ecm.client.exceptions.ECMException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

public class Utils {
	/**
	 * Get the "thumbprint" of the X509Certificate passed in (which is a hash of
	 * that certificate and can be used as a unique id for that certificate).
	 * 
	 * 
	 * 
	 * @param cert The certificate for which the thumbprint should be created
	 * @return byte[] containing the generated thumbprint for this certificate.
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateEncodingException 
	 */
	public static byte[] getThumbprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException  {
		// The thumbprint is the SHA-1 of the DER-encoded certificate, which is always 20 bytes.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] der = cert.getEncoded();
		md.update(der);
		return md.digest();
	}


	/**
	 * BASE64 encode (with no padding) the bytes that are passed in and return
	 * the resulting string
	 * 
	 * 
	 * 
	 * @param bytes - The bytes to encode
	 * @return The String representing the base 64 encoded bytes that were passed in.
	 */
	public static String encode(byte[] bytes) {
		// Padding is dropped, so a 20-byte thumbprint becomes 27 characters instead of 28 with a
		// trailing "=".
		return Base64.getEncoder().withoutPadding().encodeToString(bytes);
	}

	/**
	 * BASE64 decode the string passed in and return the resulting bytes
	 * 
	 * 
	 * 
	 * 
	 * @param s - The base64 string to decode
	 * @return The bytes that were decoded from the base64 string passed in
	 */
	public static byte[] decode(String s) {
		// The basic decoder accepts input with or without "=" padding, so it can read what encode
		// produces. Any character outside the base64 alphabet, including line breaks, throws
		// IllegalArgumentException.
		return Base64.getDecoder().decode(s);
	}

    /**
     * Builds KeyData from the first alias of a PKCS12 file. The same password opens the keystore
     * and its private key, and the thumbprint is stored as unpadded base64.
     */
    public static KeyData getKeyData() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
        
        KeyData keyData = new KeyData();
        
        //Load the keystore file with the data in the keystore
    	KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("c:/temp/ECM-Test-App02.pfx")) {
        	ks.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
        }

        //Pull the first alias out of the key store (if there is more than one alias in this key store, then use the alias that is required)
        String alias = ks.aliases().nextElement();

        //Use the alias to pull the certificate out of the key store
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        
        //Calculate the thumbprint from the certificate that we loaded
        byte[] thumbprint = getThumbprint(cert);
        
        //Convert the thumbprint to base 64
        String base64Thumbprint = encode(thumbprint);
        
        //Load the private key for this alias from the keystore.  Need to retrieve it using the password, which is the same password used to decrypt the keystore itself.
        PrivateKey privateKey = (PrivateKey) ks.getKey(alias, "<KEYSTORE_PASSWORD>".toCharArray());
        
        
        keyData.setCertificate(cert);
        keyData.setPrivateKey(privateKey);
        keyData.setThumbprint(base64Thumbprint);
        
        return keyData;
        
        
    }

    /**
     * Get the current time using java.util.Date as a string in the form
     * yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     * 
     * @return The current date and time expressed as a String value
     */
	public static String getCurrentTimeAsString() {
		// The standard formatter writes the time in UTC, as its 'Z' suffix says.
		SimpleDateFormat sdf = getStandardDateFormatter();
		Date now = new Date();
		return sdf.format(now);
	}

	/**
	 * Returns the SimpleDateFormat for formatting dates in the manner required by the ECM API (yyyy-MM-dd'T'HH:mm:ss.SSS'Z')
	 * 
	 * @return The formatter that can be used to format the dates being passed into search requests, etc.
	 */
	public static SimpleDateFormat getStandardDateFormatter() {
		// A new instance is returned on each call because SimpleDateFormat keeps mutable state and
		// must not be shared across threads. It formats in UTC, which the 'Z' suffix states.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}
	
	
	/**
	 * Get the payload encryption alias for you specific keystore.  This alias is used to encrypt the payload that is sent into CarmaxECM (and typically is not the same as the decryption token alias, but could be).
	 * <ol>
	 * 	<li>If no alias string is passed in the keystore should only contain one entry to work off of (if there is more than 1, this could lead to troublesome behavior).</li>
	 * 	<li>If the alias string that is passed does not contain an asterisk, then it is a complete string value, and the keystore is reviewed to confirm that this string is one of the aliases in the keystore, and then that alias is returned (or an exception is thrown for failing to find the alias).</li>
	 * 	<li>If the alias string that is passed does contain at least one asterisk and is in the form: *abc*, then we check to see if any of the aliases contain the value of abc, and if only one is found, then that alias is used, otherwise an exception is thrown.</li>
	 * 	<li>If the alias string that is passed does contain at least one asterisk and is in the form: *abc, then we check to see if any of the aliases end with the value of abc, and if only one is found, then that alias is used, otherwise an exception is thrown.</li>
	 * 	<li>If the alias string that is passed does contain at least one asterisk and is in the form: abc*, then we check to see if any of the aliases starts with the value of abc, and if only one is found, then that alias is used, otherwise an exception is thrown.</li>
	 * </ol>
	 * 
	 * @param keystore The keystore to look up the alias in
	 * @param password The keystore password
	 * @param alias The alias or alias filter, may be null
	 * @return The matching alias
	 * @throws KeyStoreException 
	 * @throws ECMException
	 */
	public static String getPayloadEncryptionAlias( KeyStore keystore, char[] password, String alias ) throws KeyStoreException, ECMException {

		//STEP 1 -- If no alias string is passed in the keystore should only contain on entry to work off of (if there is more than 1, this could lead to troublesome behavior).
		if (alias == null) {
			
			// Every alias is counted. The call succeeds only with exactly one; zero or several
			// aliases throw.
			Enumeration<String> e = keystore.aliases();
			
			String aliasName = null;
			int cntr = 0;
			while (e.hasMoreElements()) {
				aliasName = e.nextElement();
				cntr = cntr + 1;
			}
			
			if (cntr == 1 && aliasName != null) {
				//Found a single alias to work off of here, so go ahead and use that
				return aliasName;
			} else {
				throw new ECMException("Error : Alias was not passed in for the keystore, so tried to look for a single alias but found " + cntr + " entries instead of 1.  Last alias name found was: " + aliasName);
			}
			

		}
		

		//STEP 2 -- If the keyAlias string that is passed does not contain an asterisk, then it is a complete string value, and the keystore is reviewed to confirm that this string is one of the aliases in the keystore, and then that alias is returned (or an exception is thrown for failing to find the alias).
		if (!alias.contains("*")) {
			// Without an asterisk the alias is matched exactly, not as a substring.
			if (keystore.containsAlias(alias)) {
				//Cool, there is an alias there, so use that one
				return alias;
			} else {
				throw new ECMException("Error : The keystore did not contain the alias: " + alias);
			}

		}
		
		//Start off the alias filter by cutting out the asterisk from the string passed in
		String aliasFilter = alias.replaceAll("\\*", "");
		
		String aliasName = null;

		
		// This single enumeration is consumed by whichever branch runs. It is safe only because
		// each branch returns or throws before another could read it.
		Enumeration<String> e = keystore.aliases();

		String finalAliasName = null;
		
		//STEP 3 -- If the keyAlias string that is passed does contain at least one asterisk and is in the form: *abc*, then we check to see if any of the aliases contain the value of abc, and if only one is found, then that alias is used, otherwise an exception is thrown.
		if (alias.trim().startsWith("*") && alias.trim().endsWith("*")) {
			
			int cntr = 0;
			
			while (e.hasMoreElements()) {
				aliasName = e.nextElement();
				// Matching is case-sensitive. More than one match throws rather than picking one.
				if (aliasName.contains(aliasFilter)) {
					finalAliasName = aliasName;
					cntr = cntr + 1;
				}
			}
			
			if (cntr == 1 && finalAliasName != null) {
				//Found a single alias to work off of here, so go ahead and use that
				return finalAliasName;
			} else {
				// "Last alias name found" is the last alias enumerated, which need not be a match.
				throw new ECMException("Error : Alias passed in for the keystore was: " + alias + " and did not find a single alias, but found " + cntr + " entries instead of 1.  Last alias name found was: " + aliasName);
			}

		}

		//STEP 4 -- If the keyAlias string that is passed does contain at least one asterisk and is in the form: *abc, then we check to see if any of the aliases end with the value of abc, and if only one is found, then that alias is used, otherwise an exception is thrown.
		if (alias.trim().startsWith("*")) {
			
			int cntr = 0;
			
			while (e.hasMoreElements()) {
				aliasName = e.nextElement();
				if (aliasName.endsWith(aliasFilter)) {
					finalAliasName = aliasName;
					cntr = cntr + 1;
				}
			}
			
			if (cntr == 1 && finalAliasName != null) {
				//Found a single alias to work off of here, so go ahead and use that
				return finalAliasName;
			} else {
				throw new ECMException("Error : Alias passed in for the keystore was: " + alias + " and did not find a single alias, but found " + cntr + " entries instead of 1.  Last alias name found was: " + aliasName);
			}

		}

		
		//STEP 5 -- If the keyAlias string that is passed does contain at least one asterisk and is in the form: abc*, then we check to see if any of the aliases starts with the value of abc, and if only one is found, then that alias is used, otherwise an exception is thrown.
		if (alias.trim().endsWith("*")) {
			
			int cntr = 0;
			
			while (e.hasMoreElements()) {
				aliasName = e.nextElement();
				if (aliasName.startsWith(aliasFilter)) {
					finalAliasName = aliasName;
					cntr = cntr + 1;
				}
			}
			
			if (cntr == 1 && finalAliasName != null) {
				//Found a single alias to work off of here, so go ahead and use that
				return finalAliasName;
			} else {
				throw new ECMException("Error : Alias passed in for the keystore was: " + alias + " and did not find a single alias, but found " + cntr + " entries instead of 1.  Last alias name found was: " + aliasName);
			}

		}
		
		
		
		

		//Asterisks only inside the filter are not supported
		throw new ECMException("Error : The Alias filter of : " + alias + " is not supported, only matching that conforms to startsWith, endsWith and contains are supported.");
		 

	}

}
