/*
 * Builds the search body for documents with a given dealerIdentifier string, limited to a
 * corporate copy date range. The request object joins base-class info and page with a search
 * object whose and-array holds one string equality term and a lower and upper date bound, and it
 * is returned as a compact JSON string.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class DealerIdentifierSearchRequest extends SearchRequestBase implements SearchRequest {

	private String dealerIdentifier=null;
	
	public static final String JSON_FIELD_DEALER_IDENTIFIER = "dealerIdentifier";
	
	public DealerIdentifierSearchRequest(List<String> category, String origin, String dealerIdentifier, Date startCorpCopyDate, Date endCorpCopyDate){
		setCategory(category);
		setOrigin(origin);
		this.dealerIdentifier=dealerIdentifier;
		// A null start or end date is ignored, so the value already held by the base class stays.
		if ( startCorpCopyDate != null ){
			setStartCorpCopyDate(startCorpCopyDate);
		}
		if ( endCorpCopyDate != null ){
			setEndCorpCopyDate(endCorpCopyDate);
		}
	}

	public String getDealerIdentifier() {
		return dealerIdentifier;
	}

	public void setDealerIdentifier(String dealerIdentifier) {
		this.dealerIdentifier = dealerIdentifier;
	}

    @Override
    public String getRequestPayload(){
    	JsonObject request = new JsonObject();	   	   	
	    request.add("info", getInfo());
	    
	    JsonObject search = new JsonObject();    
	    JsonArray andJsonArray = new JsonArray();    
	    // Matches on the dealerIdentifier key, which is a different JSON field from the dealerId
	    // that DealerIdSearchRequest uses, though both payloads have the same shape.
	    andJsonArray.add(createEqString( JSON_FIELD_DEALER_IDENTIFIER,getDealerIdentifier()));
	    andJsonArray.add(createGt("corporateCopyDate",getStartCorpCopyDate()));
	    andJsonArray.add(createLt("corporateCopyDate",getEndCorpCopyDate()));
	    search.add("and", andJsonArray);    	    
	    request.add("search", search);
	    request.add("page", getPage());
	
	    return request.toString();
    }	
	
}
