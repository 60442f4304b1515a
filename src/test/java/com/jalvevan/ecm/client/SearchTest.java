/*
 * Uploads three documents once to a shared server and checks that each ECMAPI search returns the
 * first of them and nothing else. The second differs from the first in every number, text and
 * date. The third matches it in every field but the category. A search that ignored its value, its
 * date window or the category would therefore return more than one id. Two more tests pin how date
 * windows are bounded and that their bounds are written in UTC.
 */
package com.jalvevan.ecm.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvevan.ecm.client.exceptions.ECMException;
import com.jalvevan.ecm.client.model.Document;
import com.jalvevan.ecm.client.model.ECMDocument;
import com.jalvevan.ecm.stub.ECMStubServer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every search of ECMAPI, called as the interface declares it: category first, then origin.
 */
public class SearchTest {

	private static final String CATEGORY = "Invoices";
	private static final String ORIGIN = "Store";

	private static ECMStubServer stub;
	private static ECMAPI api;
	private static String id;

	/**
	 * Builds a Date at 12:00 UTC on a yyyy-MM-dd day; "2024-01-10" gives 2024-01-10T12:00:00Z.
	 */
	private static Date date(String day) {
		return Date.from(Instant.parse(day + "T12:00:00Z"));
	}

	/**
	 * Gives every numeric search field the same number and every text field the same text, and all
	 * three date fields the same day. That lets one document answer every search with 7 or
	 * "JS-100".
	 */
	private static String upload(String category, int number, String text, String day) throws Exception {
		Document document = new ECMDocument();
		document.setCategory(category);
		document.setOrigin(ORIGIN);
		for (String field : new String[] { "storeNumber", "orderNumber", "dmsImageId", "classicCustomerId", "stockNumber", "poNumber" }) {
			document.addField(field, number);
		}
		for (String field : new String[] { "vehicleIdentificationNumber", "invoiceNumber", "dealerId", "dealerIdentifier", "dealerName",
				"representativeName", "documentType", "loanNumber" }) {
			document.addField(field, text);
		}
		document.addField("corporateCopyDate", date(day));
		document.addField("expirationDate", date(day));
		document.addField("statementDate", date(day));
		document.setBytes(text.getBytes());
		return api.uploadDocument(document).getId();
	}

	private static List<String> ids(Document[] documents) {
		List<String> ids = new ArrayList<String>();
		for (Document document : documents) {
			ids.add(document.getId());
		}
		return ids;
	}

	@BeforeAll
	public static void uploadDocuments() throws Exception {
		stub = StubFixture.start(null, false);
		api = StubFixture.client(stub, null, null);
		// Only this id is kept: it is the expected sole result of every search.
		id = upload(CATEGORY, 7, "JS-100", "2024-01-10");
		// Differs in every value and date, so no search on 7, "JS-100" or January 2024 can return
		// it.
		upload(CATEGORY, 8, "AJ-200", "2024-06-10");
		// Same values as the first document but another category, so only the category filter
		// keeps it out.
		upload("Receipts", 7, "JS-100", "2024-01-10");
	}

	@AfterAll
	public static void stopStub() {
		stub.stop();
	}

	@Test
	public void everySearchFindsTheMatchingDocumentAlone() throws Exception {
		String c = CATEGORY;
		String o = ORIGIN;
		String t = "JS-100";
		// Category comes first and origin second. The trailing pair of nulls leaves the optional
		// corporate copy date window open. Range searches take their own required bounds before
		// that pair.
		Document[][] results = {
				api.searchOrderNumberAndStoreNumber(c, o, 7, 7, null, null),
				api.searchDMSImageIdAndStoreNumber(c, o, 7, 7, null, null),
				api.searchPrimaryCustomerIdAndStoreNumber(c, o, 7, 7, null, null),
				api.searchVehicleIdentificationNumber(c, o, t, null, null),
				api.searchStockNumber(c, o, 7, null, null),
				api.searchId(c, o, id, null, null),
				api.searchCorpCopyDate(c, o, date("2024-01-01"), date("2024-02-01")),
				api.searchInvoiceNumber(c, o, t, null, null),
				api.searchPoNumber(c, o, 7, null, null),
				api.searchStoreNumber(c, o, 7, null, null),
				api.searchDealerId(c, o, t, null, null),
				api.searchDealerIdentifier(c, o, t, null, null),
				api.searchDealerName(c, o, t, null, null),
				api.searchRepresentativeName(c, o, t, null, null),
				api.searchRepresentativeNameAndDocumentType(c, o, t, t, null, null),
				api.searchDocumentType(c, o, t, null, null),
				api.searchPrimaryCustomerId(c, o, 7, null, null),
				api.searchLoanNumber(c, o, t, null, null),
				api.searchExpirationDate(c, o, date("2024-01-01"), date("2024-02-01"), null, null),
				api.searchLoanNumberAndStatementDate(c, o, t, date("2024-01-01"), date("2024-02-01"), null, null) };
		// The message carries the index, so a failure names which entry of the array returned the
		// wrong ids.
		for (int i = 0; i < results.length; i++) {
			assertEquals(List.of(id), ids(results[i]), "search " + i);
		}
	}

	@Test
	public void requiredDatesAreRefusedWhenNull() {
		Date d = date("2024-01-01");
		// Each required bound, start or end, must be refused when null, unlike the optional
		// corporate copy date pair.
		assertThrows(ECMException.class, () -> api.searchCorpCopyDate(CATEGORY, ORIGIN, null, d));
		assertThrows(ECMException.class, () -> api.searchCorpCopyDate(CATEGORY, ORIGIN, d, null));
		assertThrows(ECMException.class, () -> api.searchExpirationDate(CATEGORY, ORIGIN, null, d, null, null));
		assertThrows(ECMException.class, () -> api.searchExpirationDate(CATEGORY, ORIGIN, d, null, null, null));
		assertThrows(ECMException.class, () -> api.searchLoanNumberAndStatementDate(CATEGORY, ORIGIN, "JS-100", null, d, null, null));
		assertThrows(ECMException.class, () -> api.searchLoanNumberAndStatementDate(CATEGORY, ORIGIN, "JS-100", d, null, null, null));
	}

	@Test
	public void dateWindowsAreSentInUtc() throws Exception {
		Document document = new ECMDocument();
		document.setCategory("Utc");
		document.setOrigin(ORIGIN);
		// The date is stored as exact UTC text. A window from one hour before to one hour after
		// must find it under any JVM time zone, which only holds if the client writes the bounds
		// in UTC.
		document.addField("corporateCopyDate", "2024-01-10T12:00:00.000Z");
		document.setBytes(new byte[] { 1 });
		String utc = api.uploadDocument(document).getId();
		Date from = Date.from(Instant.parse("2024-01-10T11:00:00Z"));
		Date to = Date.from(Instant.parse("2024-01-10T13:00:00Z"));
		assertEquals(List.of(utc), ids(api.searchCorpCopyDate("Utc", ORIGIN, from, to)));
	}

	@Test
	public void corpCopyDateWindowLeavesADocumentOut() throws Exception {
		// An end bound of 2024-02-01 keeps the document dated 2024-01-10. A start bound on that
		// same day leaves it out, and the other two documents fail the store number or the
		// category.
		assertEquals(List.of(id), ids(api.searchStoreNumber(CATEGORY, ORIGIN, 7, null, date("2024-02-01"))));
		assertEquals(List.of(), ids(api.searchStoreNumber(CATEGORY, ORIGIN, 7, date("2024-02-01"), null)));
	}
}
