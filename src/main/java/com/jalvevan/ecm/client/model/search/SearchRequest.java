/*
 * Contract for a search request that renders itself as JSON text.
 */
package com.jalvevan.ecm.client.model.search;

public interface SearchRequest {

	public String getRequestPayload();

}
