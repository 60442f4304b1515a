/*
 * Builds a search request that matches a numeric classicCustomerId inside a corporate copy date
 * window. Category, origin and non-null dates go to the base class from the constructor.
 * getRequestPayload turns the id into a numeric eq clause and adds the gt and lt date clauses in
 * one "and" array. It then wraps these with info and page and returns the string.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class PrimaryCustomerIdSearchRequest extends SearchRequestBase implements SearchRequest {
	private Integer classicCustomerId = null;
	
	public static final String JSON_FIELD_CLASSIC_CUSTOMER_ID = "classicCustomerId";
	
	public PrimaryCustomerIdSearchRequest(
			List<String> category, 
			String origin,
			Integer classicCustomerId,
			Date startCorpCopyDate,
			Date endCorpCopyDate) {
	
		setCategory(category);
		setOrigin(origin);
		this.classicCustomerId = classicCustomerId;
		if (startCorpCopyDate != null) setStartCorpCopyDate(startCorpCopyDate);
		if (endCorpCopyDate != null) setEndCorpCopyDate(endCorpCopyDate);
	}
		
	
	public Integer getClassicCustomerId() {
		return classicCustomerId;
	}
	public void setClassicCustomerId(Integer classicCustomerId) {
		this.classicCustomerId = classicCustomerId;
	}


	@Override
	public String getRequestPayload() {
		JsonObject request = new JsonObject();
		request.add(JSON_FIELD_INFO, this.getInfo());
		
		JsonObject search = new JsonObject();		
		JsonArray andJsonArray = new JsonArray();		
		// The Integer is unboxed with intValue(), so a null classicCustomerId throws
		// NullPointerException instead of producing a payload.
		andJsonArray.add(this.createEq(JSON_FIELD_CLASSIC_CUSTOMER_ID, this.getClassicCustomerId().intValue()));
		andJsonArray.add(this.createGt(JSON_FIELD_CORP_COPY_DATE, this.getStartCorpCopyDate()));
		andJsonArray.add(this.createLt(JSON_FIELD_CORP_COPY_DATE, this.getEndCorpCopyDate()));
				
		search.add(JSON_FIELD_AND, andJsonArray);
		
		request.add(JSON_FIELD_SEARCH, search);
		request.add(JSON_FIELD_PAGE, this.getPage());

		return request.toString();
	}

	
}
