/*
 * Builds a search request that matches a loanNumber between two corporate copy dates. The
 * constructor stores the loan number and passes category, origin and the non-null dates to the
 * base class. getRequestPayload combines them into info, an "and" search of three clauses, and
 * page, then returns the JSON text.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class LoanNumberSearchRequest extends SearchRequestBase implements SearchRequest {
	
	private String loanNumber = null;
	
	public static final String JSON_FIELD_LOAN_NUMBER = "loanNumber";
	
	public LoanNumberSearchRequest(			
			List<String> category, 
			String origin,
			String loanNumber, 
			Date startCorpCopyDate,
			Date endCorpCopyDate) {
	
		// The list object itself is stored, and getInfo calls size() on it, so a null category
		// cannot produce a payload.
		setCategory(category);
		setOrigin(origin);
		this.loanNumber = loanNumber;
		if (startCorpCopyDate != null) setStartCorpCopyDate(startCorpCopyDate);
		if (endCorpCopyDate != null) setEndCorpCopyDate(endCorpCopyDate);
	}
		
	public String getLoanNumber() {
		return loanNumber;
	}

	public void setLoanNumber(String loanNumber) {
		this.loanNumber = loanNumber;
	}

	@Override
	public String getRequestPayload() {
		JsonObject request = new JsonObject();
		request.add(JSON_FIELD_INFO, this.getInfo());
		
		JsonObject search = new JsonObject();		
		
		JsonArray andJsonArray = new JsonArray();
		
		// The loan number is matched as a string, so leading zeros or letters survive unchanged.
		andJsonArray.add(this.createEqString(JSON_FIELD_LOAN_NUMBER, this.getLoanNumber()));
		andJsonArray.add(this.createGt(JSON_FIELD_CORP_COPY_DATE, this.getStartCorpCopyDate()));
		andJsonArray.add(this.createLt(JSON_FIELD_CORP_COPY_DATE, this.getEndCorpCopyDate()));
		
		search.add(JSON_FIELD_AND, andJsonArray);
		
		request.add(JSON_FIELD_SEARCH, search);
		request.add(JSON_FIELD_PAGE, this.getPage());

		return request.toString();
	}
	

}
