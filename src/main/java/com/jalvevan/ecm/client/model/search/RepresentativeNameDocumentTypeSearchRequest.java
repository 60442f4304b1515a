/*
 * Builds a search request that matches both a representativeName and a documentType as strings,
 * within a corporate copy date window. The constructor stores the two strings and sets category,
 * origin and any non-null dates on the base class. getRequestPayload emits two string equality
 * clauses followed by the gt and lt date clauses, all in one "and" array. That array goes between
 * the info header and the paging object.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class RepresentativeNameDocumentTypeSearchRequest extends SearchRequestBase implements SearchRequest {

	private String representativeName = null;
	private String documentType = null;
	
	public static final String JSON_FIELD_REPRESENTATIVE_NAME = "representativeName";
	public static final String JSON_FIELD_DOCUMENT_TYPE = "documentType";
	
	public RepresentativeNameDocumentTypeSearchRequest(
			List<String> category, 
			String origin,
			String representativeName, 
			String documentType,
			Date startCorpCopyDate,
			Date endCorpCopyDate) {
	
		setCategory(category);
		setOrigin(origin);
		
		// Either string may be null; it is carried into the payload rather than rejected.
		this.representativeName = representativeName;
		this.documentType = documentType;
		
		// Each date is checked separately, so giving only a start date keeps the default end bound
		// and the range stays closed.
		if (startCorpCopyDate != null) {
			setStartCorpCopyDate(startCorpCopyDate);
		}
		if (endCorpCopyDate != null) {
			setEndCorpCopyDate(endCorpCopyDate);
		}
	}
	
	
	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	
	public String getRepresentativeName() {
		return representativeName;
	}

	public void setRepresentativeName(String representativeName) {
		this.representativeName = representativeName;
	}


	@Override
	public String getRequestPayload() {
		
		JsonObject request = new JsonObject();		
		request.add(JSON_FIELD_INFO, this.getInfo());
		
		JsonObject search = new JsonObject();		
		
		JsonArray andJsonArray = new JsonArray();		
		
		// Both equalities must hold at once, since they share the "and" array; a null name or type
		// is sent as JSON null.
		andJsonArray.add(this.createEqString(JSON_FIELD_REPRESENTATIVE_NAME, this.getRepresentativeName()));
		andJsonArray.add(this.createEqString(JSON_FIELD_DOCUMENT_TYPE, this.getDocumentType()));
		andJsonArray.add(this.createGt(JSON_FIELD_CORP_COPY_DATE, this.getStartCorpCopyDate()));
		andJsonArray.add(this.createLt(JSON_FIELD_CORP_COPY_DATE, this.getEndCorpCopyDate()));
		
		search.add(JSON_FIELD_AND, andJsonArray);
		
		request.add(JSON_FIELD_SEARCH, search);
		request.add(JSON_FIELD_PAGE, this.getPage());

		return request.toString();
		
	}
	
}
