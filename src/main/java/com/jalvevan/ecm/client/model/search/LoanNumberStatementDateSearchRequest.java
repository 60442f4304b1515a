/*
 * Builds a search request that matches a loanNumber while restricting two date ranges, corporate
 * copy date and statement date. The constructor overrides only the bounds given as non-null,
 * leaving the base defaults for the rest. getRequestPayload writes one string equality and four
 * date clauses into a single "and" array, wrapped with the info and page objects.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class LoanNumberStatementDateSearchRequest extends SearchRequestBase implements SearchRequest {

	private String loanNumber = null;
	
	public static final String JSON_FIELD_LOAN_NUMBER = "loanNumber";
	
	
	public LoanNumberStatementDateSearchRequest(
			List<String> category, 
			String origin,
			String loanNumber, 
			Date startStmtDate,
			Date endStmtDate,
			Date startCorpCopyDate,
			Date endCorpCopyDate) {	
				
		setCategory(category);
		setOrigin(origin);
		this.loanNumber = loanNumber;
		if (startCorpCopyDate != null) setStartCorpCopyDate(startCorpCopyDate);
		if (endCorpCopyDate != null) setEndCorpCopyDate(endCorpCopyDate);
		// Statement bounds follow the same rule as the copy-date bounds: a null keeps the base
		// default, so both ranges are always present.
		if (startStmtDate != null) setStartStmtDate(startStmtDate);
		if (endStmtDate != null) setEndStmtDate(endStmtDate);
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
		
		andJsonArray.add(this.createEqString(JSON_FIELD_LOAN_NUMBER, this.getLoanNumber()));
		// Clause order is both lower bounds first, then both upper bounds; every clause sits in
		// the same "and" array.
		andJsonArray.add(this.createGt(JSON_FIELD_CORP_COPY_DATE, this.getStartCorpCopyDate()));
		andJsonArray.add(this.createGt(JSON_FIELD_STATEMENT_DATE, this.getStartStmtDate()));
		andJsonArray.add(this.createLt(JSON_FIELD_CORP_COPY_DATE, this.getEndCorpCopyDate()));
		andJsonArray.add(this.createLt(JSON_FIELD_STATEMENT_DATE, this.getEndStmtDate()));
		
		search.add(JSON_FIELD_AND, andJsonArray);
		
		request.add(JSON_FIELD_SEARCH, search);
		request.add(JSON_FIELD_PAGE, this.getPage());

		return request.toString();
		
	}
	
}
