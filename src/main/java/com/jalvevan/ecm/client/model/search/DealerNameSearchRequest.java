/*
 * Builds the search body for documents with a given dealer name inside a corporate copy date
 * range. The returned JSON string wraps base-class info and page around a search object whose
 * and-array holds a createEqString term on dealerName, a createGt on the start date and a createLt
 * on the end date.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class DealerNameSearchRequest extends SearchRequestBase implements SearchRequest {

	private String dealerName=null;
	
	public static final String JSON_FIELD_DEALER_NAME = "dealerName";
	
	public DealerNameSearchRequest(List<String> category, String origin, String dealerName, Date startCorpCopyDate, Date endCorpCopyDate){
		setCategory(category);
		setOrigin(origin);
		this.dealerName=dealerName;
		// Dates are set only when non-null, so an omitted bound keeps the base class's value.
		if ( startCorpCopyDate != null ){
			setStartCorpCopyDate(startCorpCopyDate);
		}
		if ( endCorpCopyDate != null ){
			setEndCorpCopyDate(endCorpCopyDate);
		}
	}

	public String getDealerName() {
		return dealerName;
	}

	public void setDealerName(String dealerName) {
		this.dealerName = dealerName;
	}

    @Override
    public String getRequestPayload(){
    	JsonObject request = new JsonObject();	   	   	
	    request.add("info", getInfo());
	    
	    JsonObject search = new JsonObject();    
	    JsonArray andJsonArray = new JsonArray();    
	    // The name is matched by createEqString as a single string value under the dealerName key.
	    andJsonArray.add(createEqString( JSON_FIELD_DEALER_NAME,getDealerName()));
	    andJsonArray.add(createGt("corporateCopyDate",getStartCorpCopyDate()));
	    andJsonArray.add(createLt("corporateCopyDate",getEndCorpCopyDate()));
	    search.add("and", andJsonArray);    	    
	    request.add("search", search);
	    request.add("page", getPage());
	
	    return request.toString();
    }	

}
