/*
 * Builds a search request that matches a numeric poNumber within a corporate copy date window. The
 * constructor records the number and hands category, origin and any non-null dates to the base
 * class. getRequestPayload emits the info header, an "and" list with the equality and both date
 * clauses, and paging.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class PoNumberSearchRequest extends SearchRequestBase implements SearchRequest {
	private Integer poNumber = null;
	
	public static final String JSON_FIELD_PO_NUMBER = "poNumber";
	
	public PoNumberSearchRequest(
			List<String> category, 
			String origin,
			Integer poNumber,
			Date startCorpCopyDate,
			Date endCorpCopyDate) {
	
		setCategory(category);
		setOrigin(origin);
		this.poNumber = poNumber;
		if (startCorpCopyDate != null) setStartCorpCopyDate(startCorpCopyDate);
		if (endCorpCopyDate != null) setEndCorpCopyDate(endCorpCopyDate);
	}
		
	
	public Integer getPoNumber() {
		return poNumber;
	}
	public void setPoNumber(Integer poNumber) {
		this.poNumber = poNumber;
	}


	@Override
	public String getRequestPayload() {
		JsonObject request = new JsonObject();
		request.add(JSON_FIELD_INFO, this.getInfo());
		
		JsonObject search = new JsonObject();		
		JsonArray andJsonArray = new JsonArray();		
		// poNumber is unboxed here, so it must be non-null; 4512 becomes {"eq":["poNumber",4512]}
		// with no quotes.
		andJsonArray.add(this.createEq(JSON_FIELD_PO_NUMBER, this.getPoNumber().intValue()));
		andJsonArray.add(this.createGt(JSON_FIELD_CORP_COPY_DATE, this.getStartCorpCopyDate()));
		andJsonArray.add(this.createLt(JSON_FIELD_CORP_COPY_DATE, this.getEndCorpCopyDate()));
		
		search.add(JSON_FIELD_AND, andJsonArray);
		
		request.add(JSON_FIELD_SEARCH, search);
		request.add(JSON_FIELD_PAGE, this.getPage());

		return request.toString();
	}

	
}
