package com.jalvevan.ecm.client.model.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

/**
 * Search by VIN inside a corporate copy date window. Unlike the stock and store searches, the key
 * is a String, so it is matched through createEqString and never unboxed.
 */
public class VehicleIdentificationNumberSearchRequest extends SearchRequestBase implements SearchRequest {
	
	private String vehicleIdentificationNumber = null;
	
	public static final String JSON_FIELD_VEHICLE_IDENTIFICATION_NUMBER = "vehicleIdentificationNumber";

	/**
	 * A convenience constructor that could be used to form a search for vehicleIdentificationNumber.  For vehicleIdentificationNumber searches, the corporateCopyDate range is included as search parameters.
	 * 
	 * <p>
	 *   <b>
	 *     When performing a search of data from the Vehicle Identification Number, these are the values that uniquely identify the data you are looking for:
	 *   </b>
	 * </p>
	 * 
	 * <br />
	 * 
	 * <p> <ul>
	 * 	  <li>Vehicle Identification Number - VIN</li>
	 * 	  <li>Corporate Copy Date Range</li>
	 * </ul> </p>
	 * 
	 * @param category - List of String values denoting the categories of files to be included in the search.
	 * @param origin - String value denoting the name of the storage location (origin).
	 * @param vehicleIdentificationNumber - String representing a Vehicle Identification Number used in the form of search.
	 * @param startCorpCopyDate - The starting date of the corporate copy to use for the date range for this search.
	 * @param endCorpCopyDate - The ending date of the corporate copy to use for the date range for this search.
	 */
	public VehicleIdentificationNumberSearchRequest(List<String> category, String origin, String vehicleIdentificationNumber, Date startCorpCopyDate, Date endCorpCopyDate) {
		setCategory(category);
		setOrigin(origin);
		this.vehicleIdentificationNumber = vehicleIdentificationNumber;
		// A null date skips the setter, so that bound keeps whatever value the base class already
		// holds.
		if (startCorpCopyDate != null) {
			setStartCorpCopyDate(startCorpCopyDate);
		}
		if (endCorpCopyDate != null) {
			setEndCorpCopyDate(endCorpCopyDate);
		}
	}


	public String getVehicleIdentificationNumber() {
		return vehicleIdentificationNumber;
	}


	public void setVehicleIdentificationNumber(String vehicleIdentificationNumber) {
		this.vehicleIdentificationNumber = vehicleIdentificationNumber;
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
		// The VIN is sent as a JSON string, not a number. A null VIN is handed to createEqString
		// as is and does not fail at this line.
		andJsonArray.add(createEqString(JSON_FIELD_VEHICLE_IDENTIFICATION_NUMBER, getVehicleIdentificationNumber()));
		andJsonArray.add(createGt("corporateCopyDate", getStartCorpCopyDate()));
		andJsonArray.add(createLt("corporateCopyDate", getEndCorpCopyDate()));
		// The three conditions go under one "and" in this order: VIN, start bound, end bound. The
		// result has the shape {"info":...,"search":{"and":[...]},"page":...}.
		search.add("and", andJsonArray);
		request.add("search", search);

		request.add("page", getPage());

		return request.toString();
	}
}
