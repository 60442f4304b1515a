/*
 * Checks that ECMDocument.toJson and the JsonObject constructor round-trip a document's info, id,
 * fields and bytes, and what type each field value has when read back. It also checks that an
 * empty document survives the trip and that an unsupported field type is refused.
 */
package com.jalvevan.ecm.client.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ECMDocumentTest {

	@Test
	public void toJsonReadsBackThroughTheJsonConstructor() {
		ECMDocument document = new ECMDocument();
		document.setCategory("Invoices");
		document.setOrigin("Store");
		document.addToInfo("mimeType", "text/plain");
		document.setId("abc");
		document.addField("amount", 12.5);
		document.addField("storeNumber", 7);
		document.addField("orderNumber", 9000000000L);
		document.addField("corporateCopyDate", new Date(0));
		document.addField("tags", List.of("a", "b"));
		document.addField("paid", true);
		document.addField("note", null);
		document.setBytes(new byte[] { 1, 2, 3 });

		JsonObject json = document.toJson();
		assertEquals("text/plain", json.getAsJsonObject("info").get("mimeType").getAsString());
		Document read = new ECMDocument(json);

		assertEquals("Invoices", read.getCategory());
		assertEquals("Store", read.getOrigin());
		assertEquals("abc", read.getId());
		assertEquals(12.5, read.getField("amount"));
		// Every number reads back as a Double: the int 7 as 7.0, and the long 9000000000 as 9.0E9.
		assertEquals(7.0, read.getField("storeNumber"));
		assertEquals(9.0E9, read.getField("orderNumber"));
		// A Date is written as UTC text with milliseconds, so new Date(0) reads back as this
		// string, not as a Date.
		assertEquals("1970-01-01T00:00:00.000Z", read.getField("corporateCopyDate"));
		assertEquals(List.of("a", "b"), read.getField("tags"));
		assertEquals(true, read.getField("paid"));
		// A field set to null stays present with a null value instead of being dropped.
		assertTrue(read.containsField("note"));
		assertNull(read.getField("note"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getBytes());
	}

	@Test
	public void unsetCategoryAndOriginReadBackAsNull() {
		// An empty document must serialize and read back with null category and origin rather than
		// failing.
		Document read = new ECMDocument(new ECMDocument().toJson());
		assertNull(read.getCategory());
		assertNull(read.getOrigin());
	}

	@Test
	public void unsupportedFieldTypeIsRefused() {
		ECMDocument document = new ECMDocument();
		// A Float is not among the accepted types, so toJson throws; double, int, long, Date,
		// List, Boolean and null all pass the round-trip above.
		document.addField("ratio", 1.5f);
		assertThrows(RuntimeException.class, document::toJson);
	}
}
