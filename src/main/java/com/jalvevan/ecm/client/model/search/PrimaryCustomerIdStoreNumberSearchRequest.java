/*
 * Builds a search request that matches a storeNumber and a classicCustomerId together between two
 * corporate copy dates. The constructor stores both nullable Integers and sets category, origin
 * and any supplied dates on the base class. getRequestPayload unboxes both numbers into numeric eq
 * clauses, appends the date range, and wraps the "and" array with info and page.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class PrimaryCustomerIdStoreNumberSearchRequest extends SearchRequestBase implements SearchRequest {
	private Integer classicCustomerId = null;
	private Integer storeNumber = null;
	
	public static final String JSON_FIELD_STORE_NUMBER = "storeNumber";
	public static final String JSON_FIELD_CLASSIC_CUSTOMER_ID = "classicCustomerId";
	
	public PrimaryCustomerIdStoreNumberSearchRequest(
			List<String> category, 
			String origin,
			Integer classicCustomerId,
			Integer storeNumber,
			Date startCorpCopyDate,
			Date endCorpCopyDate) {
	
		setCategory(category);
		setOrigin(origin);
		this.classicCustomerId = classicCustomerId;
		// Either number may be null here, but getRequestPayload needs both, as it calls intValue()
		// on each.
		this.storeNumber = storeNumber;
		if (startCorpCopyDate != null) setStartCorpCopyDate(startCorpCopyDate);
		if (endCorpCopyDate != null) setEndCorpCopyDate(endCorpCopyDate);
	}
		
	
	public Integer getClassicCustomerId() {
		return classicCustomerId;
	}
	public void setClassicCustomerId(Integer classicCustomerId) {
		this.classicCustomerId = classicCustomerId;
	}

	public Integer getStoreNumber() {
		return storeNumber;
	}

	public void setStoreNumber(Integer storeNumber) {
		this.storeNumber = storeNumber;
	}

	@Override
	public String getRequestPayload() {
		JsonObject request = new JsonObject();
		request.add(JSON_FIELD_INFO, this.getInfo());
		
		JsonObject search = new JsonObject();		
		JsonArray andJsonArray = new JsonArray();		
		// The store clause is written before the customer clause, the reverse of the constructor's
		// parameter order; e.g. store 12 and customer 900 give {"eq":["storeNumber",12]} then
		// {"eq":["classicCustomerId",900]}.
		andJsonArray.add(this.createEq(JSON_FIELD_STORE_NUMBER, this.getStoreNumber().intValue()));
		andJsonArray.add(this.createEq(JSON_FIELD_CLASSIC_CUSTOMER_ID, this.getClassicCustomerId().intValue()));
		andJsonArray.add(this.createGt(JSON_FIELD_CORP_COPY_DATE, this.getStartCorpCopyDate()));
		andJsonArray.add(this.createLt(JSON_FIELD_CORP_COPY_DATE, this.getEndCorpCopyDate()));
				
		search.add(JSON_FIELD_AND, andJsonArray);
		
		request.add(JSON_FIELD_SEARCH, search);
		request.add(JSON_FIELD_PAGE, this.getPage());

		return request.toString();
	}

	
}
