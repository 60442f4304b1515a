/*
 * Builds the search body for documents inside two date ranges at once, expiration date and
 * corporate copy date. Unlike the other requests it carries no key field, only four bounds joined
 * in one and-array, wrapped with base-class info and page.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class ExpirationDateSearchRequest extends SearchRequestBase implements SearchRequest {

	public ExpirationDateSearchRequest(List<String> category, String origin, Date startExpirationDate, Date endExpirationDate, Date startCorpCopyDate, Date endCorpCopyDate){
		setCategory(category);
		setOrigin(origin);
		if ( startCorpCopyDate != null ){
			setStartCorpCopyDate(startCorpCopyDate);
		}
		if ( endCorpCopyDate != null ){
			setEndCorpCopyDate(endCorpCopyDate);
		}
		
		// Each of the four dates is set only when non-null, so an omitted bound keeps the base
		// class's value.
		if ( startExpirationDate != null ){
			setStartExpirationDate(startExpirationDate);
		}
		if ( endExpirationDate != null ){
			setEndExpirationDate(endExpirationDate);
		}		
	}	
	
    @Override
    public String getRequestPayload(){
    	JsonObject request = new JsonObject();	   	   	
	    request.add("info", getInfo());
	    
	    JsonObject search = new JsonObject();    
	    JsonArray andJsonArray = new JsonArray();    
	    // Both lower bounds use createGt and both upper bounds use createLt, one pair for each
	    // date field.
	    andJsonArray.add(createGt("corporateCopyDate",getStartCorpCopyDate()));
	    andJsonArray.add(createGt("expirationDate",getStartExpirationDate()));
	    andJsonArray.add(createLt("corporateCopyDate",getEndCorpCopyDate()));
	    andJsonArray.add(createLt("expirationDate",getEndExpirationDate()));	    
	    search.add("and", andJsonArray);    	    
	    request.add("search", search);
	    request.add("page", getPage());
	
	    return request.toString();
    }	

}
