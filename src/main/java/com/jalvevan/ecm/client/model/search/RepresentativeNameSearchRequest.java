/*
 * Builds a search request that matches a representativeName string between two corporate copy
 * dates. The constructor keeps the name and sends category, origin and any non-null dates to the
 * base class. getRequestPayload assembles info, a three-clause "and" search and page, and returns
 * them as one JSON string.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class RepresentativeNameSearchRequest extends SearchRequestBase implements SearchRequest {

	private String representativeName = null;
		
	public static final String JSON_FIELD_REPRESENTATIVE_NAME = "representativeName";
	
	
	public RepresentativeNameSearchRequest(		
			List<String> category, 
			String origin,
			String representativeName, 			
			Date startCorpCopyDate,
			Date endCorpCopyDate) {	
		
		setCategory(category);
		setOrigin(origin);
		// No check is made on the name; an empty or null value passes through unchanged to the
		// payload.
		this.representativeName = representativeName;
		if (startCorpCopyDate != null) setStartCorpCopyDate(startCorpCopyDate);
		if (endCorpCopyDate != null) setEndCorpCopyDate(endCorpCopyDate);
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
		
		// The name is matched as a whole string through an eq clause; a null value appears as JSON
		// null.
		andJsonArray.add(this.createEqString(JSON_FIELD_REPRESENTATIVE_NAME, this.getRepresentativeName()));		
		andJsonArray.add(this.createGt(JSON_FIELD_CORP_COPY_DATE, this.getStartCorpCopyDate()));
		andJsonArray.add(this.createLt(JSON_FIELD_CORP_COPY_DATE, this.getEndCorpCopyDate()));
		
		search.add(JSON_FIELD_AND, andJsonArray);
		
		request.add(JSON_FIELD_SEARCH, search);
		request.add(JSON_FIELD_PAGE, this.getPage());

		return request.toString();		
	}
		
}
