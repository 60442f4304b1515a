/*
 * Builds a search request that matches an invoiceNumber within a corporate copy date window. Its
 * constructor sets category, origin and any non-null date bounds on the base class.
 * getRequestPayload serializes an info header, a search object whose "and" array holds the invoice
 * equality plus the two date clauses, and the paging object.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class InvoiceNumberSearchRequest extends SearchRequestBase implements SearchRequest {	
	private String invoiceNumber = null;
	
	public static final String JSON_FIELD_INVOICE_NUMBER = "invoiceNumber";
	
	public InvoiceNumberSearchRequest(
			List<String> category, 
			String origin,
			String invoiceNumber,
			Date startCorpCopyDate,
			Date endCorpCopyDate) {
	
		setCategory(category);
		setOrigin(origin);
		this.invoiceNumber = invoiceNumber;
		// Only non-null dates replace the defaults, so leaving both out still gives a bounded
		// range in the payload.
		if (startCorpCopyDate != null) setStartCorpCopyDate(startCorpCopyDate);
		if (endCorpCopyDate != null) setEndCorpCopyDate(endCorpCopyDate);
	}
	
	
	public String getInvoiceNumber() {
		return invoiceNumber;
	}
	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}


	@Override
	public String getRequestPayload() {
		JsonObject request = new JsonObject();
		request.add(JSON_FIELD_INFO, this.getInfo());
		
		JsonObject search = new JsonObject();		
		
		JsonArray andJsonArray = new JsonArray();
				
		andJsonArray.add(this.createEqString(JSON_FIELD_INVOICE_NUMBER, this.getInvoiceNumber()));
		andJsonArray.add(this.createGt(JSON_FIELD_CORP_COPY_DATE, this.getStartCorpCopyDate()));
		andJsonArray.add(this.createLt(JSON_FIELD_CORP_COPY_DATE, this.getEndCorpCopyDate()));
				
		search.add(JSON_FIELD_AND, andJsonArray);
		
		request.add(JSON_FIELD_SEARCH, search);
		request.add(JSON_FIELD_PAGE, this.getPage());

		// Gson keeps insertion order, so the text reads info, search, page, e.g.
		// {"info":{...},"search":{"and":[{"eq":["invoiceNumber","A1"]},{"gt":[...]},{"lt":[...]}]},"page":{"pageIndex":0,"pageSize":1000}}.
		return request.toString();
	}

}
