/*
 * Defines the client's document model: id, name, category, origin, a free-form metadata field map,
 * extra info entries and a content byte array. It also declares toJson, which turns all of this
 * into a Gson JsonObject for sending.
 */
package com.jalvevan.ecm.client.model;

import com.google.gson.JsonObject;

import java.util.Map;

public interface Document {

	public String getId();

	public void setId(String id);

	public String getName();

	public void setName(String name);
	
	public void setOrigin(String origin);

	public String getOrigin();
	
	public String getCategory();
	
	public void setCategory(String category);

	public void setFields(Map<String, Object> fields);
	
	public void addField(String key, Object value);
	
	public Map<String, Object> getFields();
	
	public String[] getFieldNames();

	public Object getField(String key);

	public void setField(String key, Object value);

	public boolean containsField(String fieldName);

	public void removeField(String fieldName);
	
	public JsonObject toJson();

	public void addToInfo(String key, String value);
	
	public void setBytes(byte[] bytes);
	
	public byte[] getBytes();

}
