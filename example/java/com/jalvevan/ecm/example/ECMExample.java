/*
 * Runs the client once, end to end, against a service at the base URL given, or localhost:8080 by
 * default. It loads a PKCS12 key store, builds an ECMDocumentManagementAPI with it, and uploads
 * one document. It then takes the id the server returned through a search by store number, a
 * metadata read, a content download, a field update and a delete, printing each result. Each later
 * call uses that id, so a failed upload ends the run before any of them.
 */
package com.jalvevan.ecm.example;

import com.jalvevan.ecm.client.ECMAPI;
import com.jalvevan.ecm.client.ECMDocumentManagementAPI;
import com.jalvevan.ecm.client.model.Document;
import com.jalvevan.ecm.client.model.ECMDocument;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

/**
 * Uploads, reads, searches, downloads, updates and deletes one document.
 *
 * Usage: ECMExample [baseUrl] [clientKeyStore.p12] [password]
 */
public class ECMExample {

	public static void main(String[] args) throws Exception {
		String baseUrl = args.length > 0 ? args[0] : "http://localhost:8080";
		String keyStoreFile = args.length > 1 ? args[1] : "stubs/client.p12";
		char[] password = (args.length > 2 ? args[2] : "changeit").toCharArray();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, password);
		}
		// The three nulls leave out the apikey, the mTLS key store and its password, in the same
		// order StubFixture.client passes them. The loaded store fills the last two slots as the
		// payload key store, which ECMDocumentManagementAPITest expects the constructor to refuse
		// when null.
		ECMAPI api = new ECMDocumentManagementAPI(baseUrl, null, null, null, keyStore, password);

		Document document = new ECMDocument();
		document.setCategory("Invoices");
		document.setOrigin("StoreSystem");
		document.setName("hello.txt");
		document.addField("storeNumber", 7101);
		document.addField("documentType", "Invoice");
		document.setBytes("Hello, ECM!".getBytes(StandardCharsets.UTF_8));

		Document uploaded = api.uploadDocument(document);
		String id = uploaded.getId();
		System.out.println("Uploaded: id " + id + ", fields " + uploaded.getFields());

		Document[] found = api.searchStoreNumber("Invoices", "StoreSystem", 7101, null, null);
		// found[0] needs at least one hit; an empty result throws ArrayIndexOutOfBoundsException
		// here.
		System.out.println("Search by store number 7101: " + found.length + " document(s), first id " + found[0].getId());

		Document metadata = api.downloadDocumentMetaData(id);
		System.out.println("Metadata: category " + metadata.getCategory() + ", origin " + metadata.getOrigin() + ", fields " + metadata.getFields());

		Document downloaded = api.downloadDocument(id);
		System.out.println("Downloaded bytes: " + new String(downloaded.getBytes(), StandardCharsets.UTF_8));

		// The update is sent from the metadata read back, which carries the server's id;
		// ECMDocumentManagementAPITest expects the stored bytes to survive such an update.
		metadata.setField("documentType", "Paid invoice");
		Document updated = api.updateDocument(metadata);
		System.out.println("Updated: documentType " + updated.getField("documentType"));

		api.deleteDocument(id);
		System.out.println("Deleted: " + id);
	}
}
