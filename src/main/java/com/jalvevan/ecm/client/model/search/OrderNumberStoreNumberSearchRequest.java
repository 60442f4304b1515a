/*
 * Builds a search request that matches an orderNumber and a storeNumber together within a
 * corporate copy date window. The constructor accepts both numbers as nullable Integer objects
 * alongside category, origin and optional dates. getRequestPayload unboxes them into two numeric
 * equality clauses, adds the gt/lt date clauses, and wraps everything with the info and page
 * objects as a JSON string.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class OrderNumberStoreNumberSearchRequest extends SearchRequestBase implements SearchRequest {

	private Integer orderNumber = null;
	private Integer storeNumber = null;
	
	public static final String JSON_FIELD_STORE_NUMBER = "storeNumber";
	public static final String JSON_FIELD_ORDER_NUMBER = "orderNumber";
	
	public OrderNumberStoreNumberSearchRequest(
			List<String> category, 
			String origin,
			Integer orderNumber, 
			Integer storeNumber,
			Date startCorpCopyDate,
			Date endCorpCopyDate) {
	
		setCategory(category);
		setOrigin(origin);
		// Null numbers are accepted here, but the payload method unboxes them, so both must be set
		// before getRequestPayload runs.
		this.orderNumber = orderNumber;
		this.storeNumber = storeNumber;
		if (startCorpCopyDate != null) setStartCorpCopyDate(startCorpCopyDate);
		if (endCorpCopyDate != null) setEndCorpCopyDate(endCorpCopyDate);
	}
		
	public Integer getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(Integer orderNumber) {
		this.orderNumber = orderNumber;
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
		
		// intValue() throws NullPointerException on a null Integer; the values are written as JSON
		// numbers, e.g. {"eq":["orderNumber",55]}.
		andJsonArray.add(this.createEq(JSON_FIELD_ORDER_NUMBER, this.getOrderNumber().intValue()));
		andJsonArray.add(this.createEq(JSON_FIELD_STORE_NUMBER, this.getStoreNumber().intValue()));
		andJsonArray.add(this.createGt(JSON_FIELD_CORP_COPY_DATE, this.getStartCorpCopyDate()));
		andJsonArray.add(this.createLt(JSON_FIELD_CORP_COPY_DATE, this.getEndCorpCopyDate()));
		
		search.add(JSON_FIELD_AND, andJsonArray);
		
		request.add(JSON_FIELD_SEARCH, search);
		request.add(JSON_FIELD_PAGE, this.getPage());

		return request.toString();
		
	}
	
}
