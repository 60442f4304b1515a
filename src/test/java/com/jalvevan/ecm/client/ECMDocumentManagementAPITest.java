/*
 * Exercises ECMDocumentManagementAPI against one in-process ECMStubServer that all tests share,
 * with a Faults filter in front of the server's only context. Each test gets a fresh client from
 * StubFixture, and connect first empties the queued fault statuses, so statuses a test left unused
 * cannot fail the next one. The retry tests queue error statuses for the next POSTs, then count
 * how many POSTs reached the server to fix how many attempts the client made. Tests that need an
 * apikey or mTLS start their own server and stop it in finally.
 */
package com.jalvevan.ecm.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvevan.ecm.client.exceptions.ECMException;
import com.jalvevan.ecm.client.model.Document;
import com.jalvevan.ecm.client.model.ECMDocument;
import com.jalvevan.ecm.stub.ECMStubServer;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ECMDocumentManagementAPITest {

	/**
	 * Counts the requests and POSTs that reach the stub and answers the next POSTs with the
	 * queued error statuses.
	 */
	static class Faults extends Filter {
		/**
		 * Polled in insertion order, one per POST; once empty, POSTs pass through to the server.
		 */
		final Deque<Integer> postStatuses = new ArrayDeque<Integer>();
		/**
		 * Both counters only grow and are shared by every test, so tests read them as a difference
		 * from a value taken just before the call.
		 */
		int requests = 0;
		int posts = 0;

		@Override
		public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
			requests++;
			// Only POSTs are counted and faulted; uploads reach the server as POST /file, so the
			// faults hit the upload path.
			if (exchange.getRequestMethod().equals("POST")) {
				posts++;
				Integer status = postStatuses.poll();
				if (status != null) {
					byte[] body = "Try again".getBytes();
					exchange.sendResponseHeaders(status, body.length);
					exchange.getResponseBody().write(body);
					// Closing without chain.doFilter keeps the request from the handler, so a
					// faulted attempt stores no document.
					exchange.close();
					return;
				}
			}
			chain.doFilter(exchange);
		}

		@Override
		public String description() {
			return "faults";
		}
	}

	private static ECMStubServer stub;
	private static Faults faults = new Faults();
	private ECMDocumentManagementAPI api;

	@BeforeAll
	public static void startStub() throws Exception {
		stub = StubFixture.start(null, false);
		// Filters added to this context run before ECMStubServer.handle for every path.
		stub.getContext().getFilters().add(faults);
	}

	@AfterAll
	public static void stopStub() {
		stub.stop();
	}

	@BeforeEach
	public void connect() throws Exception {
		faults.postStatuses.clear();
		api = StubFixture.client(stub, null, null);
	}

	private static Document newDocument(String text) {
		Document document = new ECMDocument();
		document.setCategory("Invoices");
		document.setOrigin("Store");
		document.addField("storeNumber", 7);
		document.addField("documentType", "Invoice");
		// A null text gives a document with no bytes, which the refusal test uses.
		document.setBytes(text == null ? null : text.getBytes());
		return document;
	}

	@Test
	public void uploadThenDownload() throws Exception {
		Document uploaded = api.uploadDocument(newDocument("hello"));
		assertNotNull(uploaded.getId());
		assertEquals("Invoice", uploaded.getField("documentType"));

		Document downloaded = api.downloadDocument(uploaded.getId());
		assertArrayEquals("hello".getBytes(), downloaded.getBytes());
		assertEquals("Invoices", downloaded.getCategory());
		assertEquals("Store", downloaded.getOrigin());
		// The stored 7 comes back as 7.0 because numbers read from JSON come back as doubles, as
		// ECMDocumentTest also asserts.
		assertEquals(7.0, downloaded.getField("storeNumber"));
	}

	@Test
	public void downloadMetaData() throws Exception {
		String id = api.uploadDocument(newDocument("meta")).getId();
		Document metadata = api.downloadDocumentMetaData(id);
		assertEquals(id, metadata.getId());
		assertEquals("Invoice", metadata.getField("documentType"));
		// A metadata read must carry no content; the server strips the file member unless
		// data=true is asked for.
		assertEquals(null, metadata.getBytes());
	}

	@Test
	public void updateDocument() throws Exception {
		String id = api.uploadDocument(newDocument("update")).getId();
		Document metadata = api.downloadDocumentMetaData(id);
		metadata.setField("documentType", "Receipt");

		Document updated = api.updateDocument(metadata);
		assertEquals(id, updated.getId());
		assertEquals("Receipt", api.downloadDocumentMetaData(id).getField("documentType"));
		// The update carries no content, yet the original bytes must still download; the server
		// keeps the previous file when a PUT body has none.
		assertArrayEquals("update".getBytes(), api.downloadDocument(id).getBytes());
	}

	@Test
	public void deleteDocument() throws Exception {
		String id = api.uploadDocument(newDocument("delete")).getId();
		api.deleteDocument(id);
		assertThrows(ECMException.class, () -> api.downloadDocumentMetaData(id));
	}

	@Test
	public void fetchesTheServersCertificate() throws Exception {
		// Compared with the certificate under alias ecm-server in server.p12, the store
		// StubFixture starts the server with.
		assertEquals(StubFixture.load("server.p12").getCertificate("ecm-server"), api.getEcmPublicCertificate());
	}

	@Test
	public void apiKeyIsRequiredWhenTheServiceSetsOne() throws Exception {
		ECMStubServer keyed = StubFixture.start("secret", false);
		try {
			assertNotNull(StubFixture.client(keyed, "secret", null).uploadDocument(newDocument("key")).getId());
			assertThrows(ECMException.class, () -> StubFixture.client(keyed, null, null).uploadDocument(newDocument("no key")));
		} finally {
			keyed.stop();
		}
	}

	@Test
	public void callOverMutualTls() throws Exception {
		// These JVM-wide properties point the default trust store at server.p12, which holds the
		// server's certificate; they are not reset afterwards, so they stay set for later tests in
		// the same JVM.
		System.setProperty("javax.net.ssl.trustStore", System.getProperty("stubs.dir") + "/server.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		ECMStubServer mtls = StubFixture.start(null, true);
		try {
			// client.p12 is both the key store this client presents and the store the server was
			// started to trust.
			ECMDocumentManagementAPI client = StubFixture.client(mtls, null, StubFixture.load("client.p12"));
			String id = client.uploadDocument(newDocument("tls")).getId();
			assertArrayEquals("tls".getBytes(), client.downloadDocument(id).getBytes());
		} finally {
			mtls.stop();
		}
	}

	@Test
	public void uploadRetriesOn403And502And503() throws Exception {
		// Three queued failures, then a pass-through: 503, 403 and 502 are each retried, so one
		// successful upload costs 4 POSTs.
		Collections.addAll(faults.postStatuses, 503, 403, 502);
		int before = faults.posts;
		assertNotNull(api.uploadDocument(newDocument("retry")).getId());
		assertEquals(4, faults.posts - before);
	}

	@Test
	public void uploadRethrowsOnTheLastAttempt() throws Exception {
		Collections.addAll(faults.postStatuses, 502, 502, 502);
		// With 2 attempts only two of the three queued 502s are used before the client rethrows;
		// connect clears the third before the next test.
		api.setUploadRetryAttempts(2);
		int before = faults.posts;
		assertThrows(ECMException.class, () -> api.uploadDocument(newDocument("fail")));
		assertEquals(2, faults.posts - before);
	}

	@Test
	public void uploadThrowsAtOnceOnAnotherStatus() throws Exception {
		// 500 is not a retried status, so exactly one POST is made.
		faults.postStatuses.add(500);
		int before = faults.posts;
		assertThrows(ECMException.class, () -> api.uploadDocument(newDocument("bad")));
		assertEquals(1, faults.posts - before);
	}

	@Test
	public void documentWithoutBytesIsRefusedBeforeAnyCall() {
		int before = faults.requests;
		assertThrows(ECMException.class, () -> api.uploadDocument(newDocument(null)));
		// Comparing all requests, not just POSTs, shows that no call of any kind reached the
		// server.
		assertEquals(before, faults.requests);
	}

	@Test
	public void nullPayloadKeyStoreIsRefused() {
		// The constructor itself must throw when the fifth argument, the payload key store, is
		// null.
		assertThrows(ECMException.class, () -> new ECMDocumentManagementAPI("http://localhost:1", null, null, null, null, null));
	}
}
