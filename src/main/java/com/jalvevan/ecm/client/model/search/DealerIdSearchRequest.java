/*
 * Builds the search body for documents whose dealerId equals a given string, within a corporate
 * copy date range. Info and page come from the base class, and the search object's and-array holds
 * one createEqString term plus the two date bounds.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class DealerIdSearchRequest extends SearchRequestBase implements SearchRequest {

	private String dealerId=null;
	
	public static final String JSON_FIELD_DEALER_ID = "dealerId";
	
	public DealerIdSearchRequest(List<String> category, String origin, String dealerId, Date startCorpCopyDate, Date endCorpCopyDate){
		setCategory(category);
		setOrigin(origin);
		this.dealerId=dealerId;
		// Null dates are not passed on, which leaves the base class's own start and end values in
		// place.
		if ( startCorpCopyDate != null ){
			setStartCorpCopyDate(startCorpCopyDate);
		}
		if ( endCorpCopyDate != null ){
			setEndCorpCopyDate(endCorpCopyDate);
		}
	}

	public String getDealerId() {
		return dealerId;
	}

	public void setDealerId(String dealerId) {
		this.dealerId = dealerId;
	}

    @Override
    public String getRequestPayload(){
    	JsonObject request = new JsonObject();	   	   	
	    request.add("info", getInfo());
	    
	    JsonObject search = new JsonObject();    
	    JsonArray andJsonArray = new JsonArray();    
	    // The id is a String handed to createEqString without unboxing, so this line does not
	    // dereference it.
	    andJsonArray.add(createEqString( JSON_FIELD_DEALER_ID,getDealerId()));
	    andJsonArray.add(createGt("corporateCopyDate",getStartCorpCopyDate()));
	    andJsonArray.add(createLt("corporateCopyDate",getEndCorpCopyDate()));
	    search.add("and", andJsonArray);    	    
	    request.add("search", search);
	    request.add("page", getPage());
	
	    return request.toString();
    }	

}
