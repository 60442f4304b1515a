/*
 * Builds the search body for a query bounded only by corporate copy date. It combines info and
 * page from the base class with an and-array holding a createGt on the start date and a createLt
 * on the end date, and returns the result as a JSON string.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class CorpCopyDateSearchRequest extends SearchRequestBase implements SearchRequest {

	public CorpCopyDateSearchRequest(List<String> category, String origin, Date startCorpCopyDate, Date endCorpCopyDate){
		setCategory(category);
		setOrigin(origin);
		// A null date is skipped, leaving whatever value the base class already holds.
		if ( startCorpCopyDate != null ){
			setStartCorpCopyDate(startCorpCopyDate);
		}
		if ( endCorpCopyDate != null ){
			setEndCorpCopyDate(endCorpCopyDate);
		}
	}

    @Override
    public String getRequestPayload(){
    	JsonObject request = new JsonObject();	   	   	
	    request.add("info", getInfo());
	    
	    JsonObject search = new JsonObject();    
	    JsonArray andJsonArray = new JsonArray();    
	    andJsonArray.add(createGt("corporateCopyDate",getStartCorpCopyDate()));
	    andJsonArray.add(createLt("corporateCopyDate",getEndCorpCopyDate()));
	    search.add("and", andJsonArray);    	    
	    request.add("search", search);
	    request.add("page", getPage());
	
	    return request.toString();
    }
}
