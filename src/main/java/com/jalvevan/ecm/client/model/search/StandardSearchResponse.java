package com.jalvevan.ecm.client.model.search;

import com.jalvevan.ecm.client.model.Document;
import com.jalvevan.ecm.client.model.ECMDocument;
import com.jalvevan.ecm.client.utils.JsonUtils;
import com.google.gson.JsonArray;

/**
 * Reads the decrypted reply of a search: a JSON object whose "result" member is an array of
 * documents, each in the shape that ECMDocument parses.
 */
public class StandardSearchResponse implements SearchResponse {

	private Document[] results = null;

	public StandardSearchResponse(String response) {
		JsonArray ja = JsonUtils.convert(response).getAsJsonArray(JsonUtils.JSON_RESULT);
		results = new Document[ja.size()];
		for (int i = 0; i < ja.size(); i++) {
			results[i] = new ECMDocument(ja.get(i).getAsJsonObject());
		}
	}

	@Override
	public Document[] getResults() {
		return results;
	}
}
