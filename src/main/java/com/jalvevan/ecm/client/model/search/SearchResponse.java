/*
 * Contract for a search result, exposing the matched Document objects as an array.
 */
package com.jalvevan.ecm.client.model.search;

import com.jalvevan.ecm.client.model.Document;

public interface SearchResponse {
	public Document[] getResults();
}
