/*
 * Tests Utils: loading key data, writing the current time, and choosing the payload encryption
 * alias. getKeyData takes no arguments, so the first test first writes a PKCS12 file, holding the
 * client key and certificate, at the fixed path and under the fixed password it reads. It then
 * compares what comes back with the originals.
 */
package com.jalvevan.ecm.client.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvevan.ecm.client.StubFixture;
import com.jalvevan.ecm.client.exceptions.ECMException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.Test;

public class UtilsTest {

	@Test
	public void getKeyDataReadsTheFixedPkcs12File() throws Exception {
		KeyStore client = StubFixture.load("client.p12");
		PrivateKey key = (PrivateKey) client.getKey("ecm-client", StubFixture.PASSWORD);
		X509Certificate cert = (X509Certificate) client.getCertificate("ecm-client");
		char[] password = "<KEYSTORE_PASSWORD>".toCharArray();
		KeyStore pfx = KeyStore.getInstance("PKCS12");
		pfx.load(null, null);
		pfx.setKeyEntry("app02", key, password, new Certificate[] { cert });
		// Relative to the tests' working directory (target/test-run) on Linux.
		File file = new File("c:/temp/ECM-Test-App02.pfx");
		// mkdirs creates the parent directory when it is missing; without it the FileOutputStream
		// would fail.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			pfx.store(out, password);
		}

		KeyData keyData = Utils.getKeyData();

		assertEquals(cert, keyData.getCertificate());
		assertArrayEquals(key.getEncoded(), keyData.getPrivateKey().getEncoded());
		// The expected thumbprint is the SHA-1 of the DER-encoded certificate, in base64 without
		// '=' padding.
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
		assertEquals(Base64.getEncoder().withoutPadding().encodeToString(sha1), keyData.getThumbprint());
	}

	@Test
	public void currentTimeIsWrittenInUtc() {
		long written = Instant.parse(Utils.getCurrentTimeAsString()).toEpochMilli();
		// Local time written with a Z would be 5.5 hours off under the tests' Asia/Kolkata zone
		// and fail this one-minute check.
		assertTrue(Math.abs(written - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void payloadEncryptionAliasRules() throws Exception {
		Certificate cert = StubFixture.load("client.p12").getCertificate("ecm-client");
		KeyStore one = KeyStore.getInstance("PKCS12");
		one.load(null, null);
		one.setCertificateEntry("alpha-payload", cert);
		KeyStore two = KeyStore.getInstance("PKCS12");
		two.load(null, null);
		two.setCertificateEntry("alpha-payload", cert);
		two.setCertificateEntry("beta-signing", cert);

		// With no pattern and a single alias, that alias is chosen.
		assertEquals("alpha-payload", Utils.getPayloadEncryptionAlias(one, null, null));
		// Two aliases and no pattern cannot be resolved, so this throws.
		assertThrows(ECMException.class, () -> Utils.getPayloadEncryptionAlias(two, null, null));
		// An exact name picks that alias; "beta" is not an exact alias, so it throws.
		assertEquals("beta-signing", Utils.getPayloadEncryptionAlias(two, null, "beta-signing"));
		assertThrows(ECMException.class, () -> Utils.getPayloadEncryptionAlias(two, null, "beta"));
		// A '*' at either end matches any run of characters, so "*payload*", "*-signing" and
		// "alpha*" each match exactly one alias.
		assertEquals("alpha-payload", Utils.getPayloadEncryptionAlias(two, null, "*payload*"));
		assertEquals("beta-signing", Utils.getPayloadEncryptionAlias(two, null, "*-signing"));
		assertEquals("alpha-payload", Utils.getPayloadEncryptionAlias(two, null, "alpha*"));
		// "*a*" matches both aliases and throws. "alpha*payload" also throws, so a '*' between
		// letters does not act as a wildcard.
		assertThrows(ECMException.class, () -> Utils.getPayloadEncryptionAlias(two, null, "*a*"));
		assertThrows(ECMException.class, () -> Utils.getPayloadEncryptionAlias(two, null, "alpha*payload"));
	}
}
