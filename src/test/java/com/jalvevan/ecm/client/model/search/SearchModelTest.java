/*
 * Pins the exact JSON payloads of four search request classes and checks that
 * StandardSearchResponse turns each element of "result" into a document. The expected strings fix
 * the member order as well as the values. The cases cover a number value, a text value and
 * searches that bound a second date field.
 */
package com.jalvevan.ecm.client.model.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvevan.ecm.client.model.Document;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The tests run with user.timezone=Asia/Kolkata, and the formatted dates must still read as UTC.
 */
public class SearchModelTest {

	/**
	 * Every request sends the same info block, with the categories as a JSON array in list order.
	 */
	private static final String INFO = "{\"origin\":\"Store\",\"category\":[\"Invoices\",\"Receipts\"]}";
	private static final String PAGE = "\"page\":{\"pageIndex\":0,\"pageSize\":1000}}";
	private static final String EPOCH = "1970-01-01T00:00:00.000Z";
	/**
	 * A null lower bound on any date field becomes EPOCH, and a null upper bound becomes FAR.
	 */
	private static final String FAR = "2099-09-02T21:33:21.000Z";

	@Test
	public void requestPayloads() {
		List<String> categories = List.of("Invoices", "Receipts");

		// The store number 42 stays a JSON number, not a string.
		assertEquals("{\"info\":" + INFO + ",\"search\":{\"and\":[{\"eq\":[\"storeNumber\",42]},"
				+ "{\"gt\":[\"corporateCopyDate\",\"" + EPOCH + "\"]},{\"lt\":[\"corporateCopyDate\",\"" + FAR + "\"]}]}," + PAGE,
				new StoreNumberSearchRequest(categories, "Store", 42, null, null).getRequestPayload());

		// new Date(1000) and new Date(2000) are milliseconds after the epoch, so they print as one
		// and two seconds past midnight UTC.
		assertEquals("{\"info\":" + INFO + ",\"search\":{\"and\":[{\"eq\":[\"dealerName\",\"Dealer One\"]},"
				+ "{\"gt\":[\"corporateCopyDate\",\"1970-01-01T00:00:01.000Z\"]},{\"lt\":[\"corporateCopyDate\",\"1970-01-01T00:00:02.000Z\"]}]}," + PAGE,
				new DealerNameSearchRequest(categories, "Store", "Dealer One", new Date(1000), new Date(2000)).getRequestPayload());

		// All gt conditions come before all lt conditions, with the corporate copy date first in
		// each group. Only the expiration start of 1 s is given here; the other three bounds take
		// the defaults.
		assertEquals("{\"info\":" + INFO + ",\"search\":{\"and\":[{\"gt\":[\"corporateCopyDate\",\"" + EPOCH + "\"]},"
				+ "{\"gt\":[\"expirationDate\",\"1970-01-01T00:00:01.000Z\"]},{\"lt\":[\"corporateCopyDate\",\"" + FAR + "\"]},"
				+ "{\"lt\":[\"expirationDate\",\"" + FAR + "\"]}]}," + PAGE,
				new ExpirationDateSearchRequest(categories, "Store", new Date(1000), null, null, null).getRequestPayload());

		// The arguments are loan number, statement start, statement end, corporate copy start and
		// corporate copy end. So Date(2000) becomes the statement upper bound and Date(3000) the
		// corporate copy lower bound.
		assertEquals("{\"info\":" + INFO + ",\"search\":{\"and\":[{\"eq\":[\"loanNumber\",\"L-1\"]},"
				+ "{\"gt\":[\"corporateCopyDate\",\"1970-01-01T00:00:03.000Z\"]},{\"gt\":[\"statementDate\",\"" + EPOCH + "\"]},"
				+ "{\"lt\":[\"corporateCopyDate\",\"" + FAR + "\"]},{\"lt\":[\"statementDate\",\"1970-01-01T00:00:02.000Z\"]}]}," + PAGE,
				new LoanNumberStatementDateSearchRequest(categories, "Store", "L-1", null, new Date(2000), new Date(3000), null).getRequestPayload());
	}

	@Test
	public void standardSearchResponseReadsEachResult() {
		Document[] two = new StandardSearchResponse("{\"result\":["
				+ "{\"info\":{\"category\":\"Invoices\",\"origin\":\"Store\"},\"filemetadata\":{\"id\":\"1\"}},"
				+ "{\"info\":{\"category\":\"Receipts\",\"origin\":\"Web\"},\"filemetadata\":{\"id\":\"2\",\"storeNumber\":7}}]}").getResults();
		assertEquals(2, two.length);
		assertEquals("1", two[0].getId());
		assertEquals("Invoices", two[0].getCategory());
		assertEquals("2", two[1].getId());
		assertEquals("Web", two[1].getOrigin());
		assertEquals(7.0, two[1].getField("storeNumber"));

		// An empty result array gives an empty array, not null.
		assertEquals(0, new StandardSearchResponse("{\"result\":[]}").getResults().length);
	}
}
