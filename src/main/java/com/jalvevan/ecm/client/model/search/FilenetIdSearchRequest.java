/*
 * Builds a search request that matches one filenetId value inside a corporate copy date window.
 * The constructor fills the inherited category, origin and date bounds. getRequestPayload then
 * joins the info header, an "and" list and the page object into one JSON string. The "and" list
 * holds a string equality on filenetId, a gt clause on the start date and an lt clause on the end
 * date.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class FilenetIdSearchRequest extends SearchRequestBase implements SearchRequest {	
	private String filenetId = null;
	
	public static final String JSON_FIELD_FILENET_ID = "filenetId";
	
	public FilenetIdSearchRequest(
			List<String> category, 
			String origin,
			String filenetId,
			Date startCorpCopyDate,
			Date endCorpCopyDate) {
	
		setCategory(category);
		setOrigin(origin);
		this.filenetId = filenetId;
		// A null date is skipped, so the base class's wide default bound stays and a gt/lt clause
		// is still produced.
		if (startCorpCopyDate != null) setStartCorpCopyDate(startCorpCopyDate);
		if (endCorpCopyDate != null) setEndCorpCopyDate(endCorpCopyDate);
	}
	
	
	public String getFilenetId() {
		return filenetId;
	}
	public void setFilenetId(String filenetId) {
		this.filenetId = filenetId;
	}


	@Override
	public String getRequestPayload() {
		JsonObject request = new JsonObject();
		request.add(JSON_FIELD_INFO, this.getInfo());
		
		JsonObject search = new JsonObject();		
		
		JsonArray andJsonArray = new JsonArray();
				
		// createEqString passes the value straight to Gson, so a null filenetId appears as JSON
		// null in the eq clause.
		andJsonArray.add(this.createEqString(JSON_FIELD_FILENET_ID, this.getFilenetId()));
		andJsonArray.add(this.createGt(JSON_FIELD_CORP_COPY_DATE, this.getStartCorpCopyDate()));
		andJsonArray.add(this.createLt(JSON_FIELD_CORP_COPY_DATE, this.getEndCorpCopyDate()));
				
		search.add(JSON_FIELD_AND, andJsonArray);
		
		request.add(JSON_FIELD_SEARCH, search);
		request.add(JSON_FIELD_PAGE, this.getPage());

		return request.toString();
	}

}
