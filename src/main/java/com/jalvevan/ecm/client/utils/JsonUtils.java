package com.jalvevan.ecm.client.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonUtils {
	public static final String JSON_FILE = "file";
	public static final String JSON_RESULT = "result";


	public static JsonObject convert(String json) {

    	Gson gson = new Gson();
    	JsonElement element = gson.fromJson (json, JsonElement.class);
    	// The input must be a JSON object. An array or a primitive makes getAsJsonObject throw.
    	JsonObject jsonObj = element.getAsJsonObject();
    	
    	return jsonObj;
    	
	}
	

	/**
	 * Parse the JSON object and pull out the base64 string, and then decode the
	 * base64 string and pull out bytes back for the file that was base64 encoded
	 * 
	 * @param json The json response (or result) to peel the base64 string out of in order to get the underlying file contents in the form of bytes
	 * @return The bytes from the underlying file
	 */
	public static byte[] pullFileBytesFromJsonString(String json) {
		
    	JsonObject jo = convert(json);


		byte[] bytes = null;
		
		// Accepts both a wrapped response {"result":{"file":...}} and a bare {"file":...}. The
		// "result" value, when present, must itself be an object.
		if (jo.has(JsonUtils.JSON_RESULT)) {
			jo = jo.get(JsonUtils.JSON_RESULT).getAsJsonObject();
		}
		
		if (jo.has(JsonUtils.JSON_FILE)) {
			JsonElement je = jo.get(JsonUtils.JSON_FILE);
			
			String base64String = je.getAsString();
			
			bytes = Utils.decode(base64String);
		}
		
		// Stays null when no "file" member is found, so callers must check for null.
		return bytes;
	}

	
}
