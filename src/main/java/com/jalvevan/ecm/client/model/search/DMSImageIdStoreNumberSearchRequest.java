/*
 * Builds the search body for documents that match both a store number and a DMS image id within a
 * corporate copy date range. The payload holds info and page from the base class and a search
 * object whose and-array has two equality terms and the two date bounds. It is returned as a JSON
 * string.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class DMSImageIdStoreNumberSearchRequest extends SearchRequestBase implements SearchRequest {

	private Integer dmsImageId=null;
	private Integer storeNumber=null;
	
	public static final String JSON_FIELD_STORE_NUMBER = "storeNumber";
	public static final String JSON_FIELD_DMS_IMAGE_ID = "dmsImageId";
	
	public DMSImageIdStoreNumberSearchRequest(List<String> category, String origin, Integer dmsImageId, Integer storeNumber, Date startCorpCopyDate, Date endCorpCopyDate){
		setCategory(category);
		setOrigin(origin);
		this.dmsImageId=dmsImageId;
		this.storeNumber=storeNumber;
		// Null dates are skipped, so the base class keeps its own start and end values.
		if ( startCorpCopyDate != null ){
			setStartCorpCopyDate(startCorpCopyDate);
		}
		if ( endCorpCopyDate != null ){
			setEndCorpCopyDate(endCorpCopyDate);
		}
	}

	public Integer getDmsImageId() {
		return dmsImageId;
	}

	public void setDmsImageId(Integer dmsImageId) {
		this.dmsImageId = dmsImageId;
	}

	public Integer getStoreNumber() {
		return storeNumber;
	}

	public void setStoreNumber(Integer storeNumber) {
		this.storeNumber = storeNumber;
	}


    @Override
    public String getRequestPayload(){
    	JsonObject request = new JsonObject();	   	   	
	    request.add("info", getInfo());
	    
	    JsonObject search = new JsonObject();    
	    JsonArray andJsonArray = new JsonArray();    
	    // Both ids must be non-null when the payload is built, because intValue is called on each
	    // and a null throws NullPointerException.
	    andJsonArray.add(createEq( JSON_FIELD_STORE_NUMBER,getStoreNumber().intValue()));
	    andJsonArray.add(createEq( JSON_FIELD_DMS_IMAGE_ID,getDmsImageId().intValue()));
	    andJsonArray.add(createGt("corporateCopyDate",getStartCorpCopyDate()));
	    andJsonArray.add(createLt("corporateCopyDate",getEndCorpCopyDate()));
	    search.add("and", andJsonArray);    	    
	    request.add("search", search);
	    request.add("page", getPage());
	
	    return request.toString();
    }
}
