/*
 * Builds the search body for documents of one document type within a corporate copy date range.
 * The payload joins info and page from the base class with a search object whose and-array holds a
 * createEqString term on documentType and the start and end date bounds, serialized with toString.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class DocumentTypeSearchRequest extends SearchRequestBase implements SearchRequest {

	private String documentType=null;
	
	public static final String JSON_FIELD_DOCUMENT_TYPE = "documentType";
	
	public DocumentTypeSearchRequest(List<String> category, String origin, String documentType, Date startCorpCopyDate, Date endCorpCopyDate){
		setCategory(category);
		setOrigin(origin);
		this.documentType=documentType;
		// Each date is applied only when non-null; otherwise the base class's value for that bound
		// is left as it was.
		if ( startCorpCopyDate != null ){
			setStartCorpCopyDate(startCorpCopyDate);
		}
		if ( endCorpCopyDate != null ){
			setEndCorpCopyDate(endCorpCopyDate);
		}
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

    @Override
    public String getRequestPayload(){
    	JsonObject request = new JsonObject();	   	   	
	    request.add("info", getInfo());
	    
	    JsonObject search = new JsonObject();    
	    JsonArray andJsonArray = new JsonArray();    
	    // The type is passed as a String to createEqString under the documentType key.
	    andJsonArray.add(createEqString( JSON_FIELD_DOCUMENT_TYPE,getDocumentType()));
	    andJsonArray.add(createGt("corporateCopyDate",getStartCorpCopyDate()));
	    andJsonArray.add(createLt("corporateCopyDate",getEndCorpCopyDate()));
	    search.add("and", andJsonArray);    	    
	    request.add("search", search);
	    request.add("page", getPage());
	
	    return request.toString();
    }
	
}
