/*
 * Holds the state shared by the search request classes here: paging, origin, a category list, and
 * start/end bounds for three date fields. It also builds the JSON pieces those classes assemble.
 * getInfo and getPage render the header and paging objects. createEq, createEqString, createGt and
 * createLt each return a single-operator object shaped {op:[field, value]} for a subclass's "and"
 * array. Every date bound has a default, so a range clause can be formatted even when the caller
 * supplies no dates.
 */
package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalvevan.ecm.client.utils.Utils;

import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchRequestBase {

	/**
	 * Paging defaults used by getPage, index 0 and size 1000, until changed through the setters.
	 */
	private int pageIndex = 0;
	private int pageSize = 1000;
	/**
	 * Starts empty so getInfo emits "category":[]; setCategory stores the given list itself, so
	 * add() appends to the caller's list.
	 */
	private List<String> category = new ArrayList<String>();
	/**
	 * Left null unless set; Gson then writes "origin":null in the info object.
	 */
	private String origin = null;
	/**
	 * Start bounds default to Date(0) and end bounds to one fixed large instant; subclass
	 * constructors replace them only with non-null dates.
	 */
	private Date startCorpCopyDate = new Date(0);
	private Date endCorpCopyDate = new Date(4092068001000L);
	private Date startExpirationDate = new Date(0);
	private Date endExpirationDate = new Date(4092068001000L);
	private Date startStmtDate = new Date(0);
	private Date endStmtDate = new Date(4092068001000L);
	
	public static final String JSON_FIELD_PAGE = "page";
	public static final String JSON_FIELD_PAGE_INDEX = "pageIndex";
	public static final String JSON_FIELD_PAGE_SIZE = "pageSize";
	public static final String JSON_FIELD_INFO = "info";
	public static final String JSON_FIELD_INFO_ORIGIN = "origin";
	public static final String JSON_FIELD_INFO_CATEGORY = "category";
	public static final String JSON_FIELD_AND = "and";
	public static final String JSON_FIELD_SEARCH = "search";
	public static final String JSON_FIELD_CORP_COPY_DATE = "corporateCopyDate";
	public static final String JSON_FIELD_EXPIRATION_DATE = "expirationDate";
	public static final String JSON_FIELD_STATEMENT_DATE = "statementDate";
	
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}


	public Date getStartCorpCopyDate() {
		return startCorpCopyDate;
	}

	public void setStartCorpCopyDate(Date startCorpCopyDate) {
		this.startCorpCopyDate = startCorpCopyDate;
	}

	public Date getEndCorpCopyDate() {
		return endCorpCopyDate;
	}

	public void setEndCorpCopyDate(Date endCorpCopyDate) {
		this.endCorpCopyDate = endCorpCopyDate;
	}

	public Date getStartExpirationDate() {
		return startExpirationDate;
	}

	public void setStartExpirationDate(Date startExpirationDate) {
		this.startExpirationDate = startExpirationDate;
	}

	public Date getStartStmtDate() {
		return startStmtDate;
	}

	public void setStartStmtDate(Date startStmtDate) {
		this.startStmtDate = startStmtDate;
	}

	public Date getEndStmtDate() {
		return endStmtDate;
	}

	public void setEndStmtDate(Date endStmtDate) {
		this.endStmtDate = endStmtDate;
	}

	public Date getEndExpirationDate() {
		return endExpirationDate;
	}

	public void setEndExpirationDate(Date endExpirationDate) {
		this.endExpirationDate = endExpirationDate;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}


	public int getPageIndex() {
		return pageIndex;
	}


	public int getPageSize() {
		return pageSize;
	}

	public List<String> getCategory() {
		return category;
	}
	
	public void setCategory(List<String> category) {
		this.category = category;
	}
	
	public void add(String category) {
		this.category.add(category);
	}

	public String getOrigin() {
		return origin;
	}
	
	public void setOrigin(String origin) {
		this.origin = origin;
	}

	/**
	 * Returns a JSON representation of the page information. 
	 * @return The page information
	 */
	public JsonObject getPage() {
		
		JsonObject page = new JsonObject();
		page.addProperty(JSON_FIELD_PAGE_INDEX, this.getPageIndex());
		page.addProperty(JSON_FIELD_PAGE_SIZE, this.getPageSize());
		return page;
	}

	/**
	 * Returns a JSON representation of the origin and category information. 
	 * @return The info
	 */
	public JsonObject getInfo() {
		
		JsonObject info = new JsonObject();
		info.addProperty(JSON_FIELD_INFO_ORIGIN, this.getOrigin());
		
		// Copies each category string in list order; a null category list throws
		// NullPointerException at size(), and a null entry becomes JSON null.
		JsonArray ja = new JsonArray();
		for(int i = 0; i < category.size(); i++) {
			ja.add(category.get(i));
		}
		info.add(JSON_FIELD_INFO_CATEGORY, ja);
		
		
		return info;
	}	
	
	/**
	 * Builds {"eq":[name, value]} with value as a JSON number, e.g. createEq("storeNumber", 12)
	 * gives {"eq":["storeNumber",12]}.
	 */
	public JsonObject createEq(String name, int value) {
			JsonObject jo = new JsonObject();			
			JsonArray ja = new JsonArray();			
			ja.add(name);
			ja.add(value);			
			jo.add("eq", ja);			
			return jo;
	}
	
	/**
	 * Same shape as createEq but the value is a JSON string, so "0042" keeps its zeros; a null
	 * value is stored as JSON null.
	 */
	public JsonObject createEqString(String name, String value) {
		JsonObject jo = new JsonObject();			
		JsonArray ja = new JsonArray();			
		ja.add(name);
		ja.add(value);			
		jo.add("eq", ja);			
		return jo;
    }

	/**
	 * Builds {"gt":[name, date]}. The time is formatted in UTC, so Date(0) gives
	 * 1970-01-01T00:00:00.000Z.
	 */
	public JsonObject createGt(String name, Date value) {
			JsonObject jo = new JsonObject();			
			Format formatter = Utils.getStandardDateFormatter();
			String startDateAsString = formatter.format(value);			
			JsonArray ja = new JsonArray();			
			ja.add(name);
			ja.add(startDateAsString);			
			jo.add("gt", ja);			
			return jo;
	}

	/**
	 * Mirrors createGt with the key "lt", using the same formatter so both ends of a range share
	 * one text format.
	 */
	public JsonObject createLt(String name, Date value) {        			 	
			JsonObject jo = new JsonObject();			
			Format formatter = Utils.getStandardDateFormatter();
			String endDateAsString = formatter.format(value);			
			JsonArray ja = new JsonArray();			
			ja.add(name);
			ja.add(endDateAsString);			
			jo.add("lt", ja);			
			return jo;
	}

		
}
