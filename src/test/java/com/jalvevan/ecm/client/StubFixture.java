/*
 * Starts an ECMStubServer on a free loopback port and builds clients for it. Every key store is
 * read from the directory named by the stubs.dir system property, and all of them share one
 * password.
 */
package com.jalvevan.ecm.client;

import com.jalvevan.ecm.stub.ECMStubServer;

import java.security.KeyStore;

/**
 * Starts the stand-in ECM service in-process on a free port and joins a client to it.
 */
public class StubFixture {

	public static final char[] PASSWORD = "changeit".toCharArray();

	public static KeyStore load(String name) throws Exception {
		return ECMStubServer.load(System.getProperty("stubs.dir") + "/" + name, PASSWORD);
	}

	public static ECMStubServer start(String apiKey, boolean mtls) throws Exception {
		// With mTLS on, the server trusts client.p12, the same store client() then presents.
		ECMStubServer stub = new ECMStubServer(0, load("server.p12"), PASSWORD, apiKey, mtls ? load("client.p12") : null);
		stub.start();
		return stub;
	}

	public static ECMDocumentManagementAPI client(ECMStubServer stub, String apiKey, KeyStore mtlsKeyStore) throws Exception {
		String scheme = mtlsKeyStore == null ? "http" : "https";
		ECMDocumentManagementAPI api = new ECMDocumentManagementAPI(scheme + "://localhost:" + stub.getPort(), apiKey, mtlsKeyStore, PASSWORD, load("client.p12"), PASSWORD);
		api.setSleepTime(1);
		return api;
	}
}
