package com.jalvevan.ecm.client.utils;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Holds the key material that Utils.getKeyData loads: the certificate, its private key and the
 * unpadded base64 thumbprint of the certificate.
 */
public class KeyData {

	private X509Certificate certificate = null;
	private PrivateKey privateKey = null;
	private String thumbprint = null;

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public String getThumbprint() {
		return thumbprint;
	}

	public void setThumbprint(String thumbprint) {
		this.thumbprint = thumbprint;
	}
}
