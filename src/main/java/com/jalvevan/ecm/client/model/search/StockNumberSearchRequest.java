package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

/**
 * Search by one stock number inside a corporate copy date window. The payload is rebuilt from the
 * current field values on every getRequestPayload call, so setter changes show up in the next
 * payload.
 */
public class StockNumberSearchRequest extends SearchRequestBase implements SearchRequest {
	
	private Integer stockNumber = null;
	
	public static final String JSON_FIELD_STOCK_NUMBER = "stockNumber";

	/**
	 * A convenience constructor that could be used to form a search for stockNumber.  For stockNumber searches, the corporateCopyDate range is included as search parameters.
	 * 
	 * <p>
	 *   <b>
	 *     When performing a search of data from the Stock Number, these are the values that uniquely identify the data you are looking for:
	 *   </b>
	 * </p>
	 * 
	 * <br />
	 * 
	 * <p> <ul>
	 * 	  <li>Stock Number - Stock Number</li>
	 * 	  <li>Corporate Copy Date Range</li>
	 * </ul> </p>
	 * 
	 * @param category - List of String values denoting the categories of files to be included in the search.
	 * @param origin - String value denoting the name of the storage location (origin).
	 * @param stockNumber - Integer stock number used in the form of search.
	 * @param startCorpCopyDate - The starting date of the corporate copy to use for the date range for this search.
	 * @param endCorpCopyDate - The ending date of the corporate copy to use for the date range for this search.
	 */
	public StockNumberSearchRequest(List<String> category, String origin, Integer stockNumber, Date startCorpCopyDate, Date endCorpCopyDate) {
		setCategory(category);
		setOrigin(origin);
		this.stockNumber = stockNumber;
		// A null date skips the setter, so that bound keeps whatever value the base class already
		// holds.
		if (startCorpCopyDate != null) {
			setStartCorpCopyDate(startCorpCopyDate);
		}
		if (endCorpCopyDate != null) {
			setEndCorpCopyDate(endCorpCopyDate);
		}
	}

	/**
	 * Get the records stock number.
	 * @return The stock number for the records.
	 */
	public Integer getStockNumber() {
		return stockNumber;
	}


	/**
	 * Set the records stock number.
	 * @param stockNumber The stock number to use.
	 */
	public void setStockNumber(Integer stockNumber) {
		this.stockNumber = stockNumber;
	}

	/* (non-Javadoc)
	 * @see com.jalvevan.ecm.client.model.search.SearchRequest#getRequestPayload()
	 */
	@Override
	public String getRequestPayload() {
		JsonObject request = new JsonObject();

		request.add("info", getInfo());

		JsonObject search = new JsonObject();
		JsonArray andJsonArray = new JsonArray();
		// The stock number must be set before the payload is built, because unboxing a null
		// Integer here throws NullPointerException.
		andJsonArray.add(createEq(JSON_FIELD_STOCK_NUMBER, getStockNumber().intValue()));
		andJsonArray.add(createGt("corporateCopyDate", getStartCorpCopyDate()));
		andJsonArray.add(createLt("corporateCopyDate", getEndCorpCopyDate()));
		// The three conditions go under one "and" in this order: stock number, start bound, end
		// bound. The result has the shape {"info":...,"search":{"and":[...]},"page":...}.
		search.add("and", andJsonArray);
		request.add("search", search);

		request.add("page", getPage());

		return request.toString();
	}
}
