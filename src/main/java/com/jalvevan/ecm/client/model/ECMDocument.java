/*
 * Holds one document and converts it to and from the JSON shape used with the service: an info
 * object with category, origin and any addToInfo entries, a filemetadata object built from the
 * fields map, and an optional file string holding the encoded bytes. Id and file name are kept as
 * entries of the fields map, so they travel inside filemetadata, while category and origin travel
 * in info. The JSON constructor goes through parseJson, which fills the same state as the setters,
 * so a parsed document can be edited and serialized again.
 */
package com.jalvevan.ecm.client.model;

import com.jalvevan.ecm.client.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ECMDocument implements Document {

	// Field names for the standard fields expected to exist for every ECM document
	public final static String JSON_FIELD_NAME_ID = "id";
	public final static String JSON_FIELD_NAME_CATEGORY = "category";
	public final static String JSON_FIELD_NAME_ORIGIN = "origin";
	public final static String JSON_FIELD_NAME_NAME = "fileName";

	public final static String JSON_FIELD_INFO = "info";
	public final static String JSON_FIELD_METADATA = "filemetadata";
	public final static String JSON_FIELD_RESULT = "result";
	public final static String JSON_FIELD_FILE = "file";

	/**
	 * Category and origin are kept outside the fields map and are written only to the info
	 * section.
	 */
	private String origin = null;
	private String category = null;

	// Map of all metadata fields
	private Map<String, Object> fields = new HashMap<String, Object>();

	// Extra fields added to the info section of the JSON document when it is sent to the ECM
	private Map<String, String> additionalInfo = new HashMap<String, String>();

	// Holds the blob of bytes that makes up the document being saved in ECM
	private byte[] bytes = null;

	public ECMDocument() {
	}

	public ECMDocument(JsonObject json) {
		this.parseJson(json);
	}

	@Override
	public String getId() {
		// A non-String value stored under id, such as a Double read back from a numeric JSON
		// value, makes this cast throw ClassCastException.
		if (fields.containsKey(JSON_FIELD_NAME_ID)) {
			return (String)fields.get(JSON_FIELD_NAME_ID);
		} else {
			return null;
		}
	}

	@Override
	public void setId(String id) {
		fields.put(JSON_FIELD_NAME_ID,id);
	}

	@Override
	public String getName() {
		if (fields.containsKey(JSON_FIELD_NAME_NAME)) {
			return (String)fields.get(JSON_FIELD_NAME_NAME);
		} else {
			return null;
		}
	}

	@Override
	public void setName(String name) {
		fields.put(JSON_FIELD_NAME_NAME,name);
	}

	@Override
	public String getOrigin() {
		return origin;
	}

	@Override
	public void setOrigin(String origin) {
		this.origin = origin;
	}

	@Override
	public String getCategory() {
		return category;
	}

	@Override
	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public void setFields(Map<String, Object> fields) {
		// Keeps the caller's map itself, not a copy, so later changes made through either
		// reference are seen by both. With a null map, the field accessors and toJson throw
		// NullPointerException.
		this.fields = fields;
	}

	@Override
	public void addField(String key, Object value) {
		fields.put(key, value);
	}
	
	@Override
	public Object getField(String key) {
		if (fields.containsKey(key)) {
			return fields.get(key);
		} else {
			return null;
		}
	}

	@Override
	public Map<String, Object> getFields() {
		return fields;
	}

	@Override
	public String[] getFieldNames() {
		List<String> nameList = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : fields.entrySet()) {
			nameList.add(entry.getKey());
		}
		return nameList.toArray(new String[nameList.size()]);
	}
	
	@Override
	public void setField(String key, Object value) {
		fields.put(key, value);
	}

	@Override
	public JsonObject toJson() {

		JsonObject payload = new JsonObject();
		JsonObject info = new JsonObject();
		// Category and origin are written before the extra entries, so an addToInfo entry keyed
		// category or origin overwrites them in the output.
		info.addProperty(ECMDocument.JSON_FIELD_NAME_CATEGORY, this.getCategory());
		info.addProperty(ECMDocument.JSON_FIELD_NAME_ORIGIN, this.getOrigin());

		for (Map.Entry<String, String> entry : this.additionalInfo.entrySet()) {
			info.addProperty(entry.getKey(), entry.getValue());
		}

		JsonObject filemetadata = new JsonObject();
		for (Map.Entry<String, Object> entry : this.fields.entrySet()) {

			Object value = entry.getValue();

			// The typed null selects the String overload of addProperty, which stores a JSON null;
			// a bare null literal would be ambiguous between the overloads.
			if (value == null) {
				String nullString=null;
				filemetadata.addProperty(entry.getKey(), nullString);
			} else {
				// Only String, Double, Integer, Long, Date, List and Boolean are accepted; any
				// other type, for example a Float or Short, falls to the final branch and throws.
				if (value instanceof String) {
					filemetadata.addProperty(entry.getKey(), (String) value);
				} else if (value instanceof Double) {
					filemetadata.addProperty(entry.getKey(), (Double) value);
				} else if (value instanceof Integer) {
					filemetadata.addProperty(entry.getKey(), (Integer) value);
				} else if (value instanceof Long) {
					filemetadata.addProperty(entry.getKey(), (Long) value);
				} else if (value instanceof Date) {
					// A new formatter is made for each value, because SimpleDateFormat is not
					// thread-safe. It writes the time in UTC, as the 'Z' suffix says.
					SimpleDateFormat sdf = Utils.getStandardDateFormatter();
					filemetadata.addProperty(entry.getKey(), sdf.format(value));
				} else if (value instanceof List) {
					JsonArray ja = new JsonArray();
					// The unchecked cast lets any List through, but passing each element to add
					// checks it as a String, so a non-String element throws ClassCastException.
					List<String> items = (List) value;
					for (int i = 0; i < items.size(); i++) {
						ja.add(items.get(i));
					}
					filemetadata.add(entry.getKey(), ja);
				} else if (value instanceof Boolean) {
					filemetadata.addProperty(entry.getKey(), (Boolean) value);
				} else {
					throw new RuntimeException("Error : The object " + value.getClass().getName() + " is not supported, please reach out to the ECM Team");
				}
			}
		}

		payload.add(JSON_FIELD_INFO, info);
		payload.add(JSON_FIELD_METADATA, filemetadata);
		// The file property is left out entirely when there are no bytes, so a metadata-only
		// document serializes without it.
		if (this.getBytes() != null) {
			payload.addProperty(JSON_FIELD_FILE, Utils.encode(this.getBytes()));
		}
		return payload;
	}

	@Override
	public String toString() {
		return null;
	}

	private void parseJson(JsonObject json) {

		// Accepts a bare document or one wrapped in a result object; if result is not an object,
		// the outer object is read instead.
		if (json.has(JSON_FIELD_RESULT) && json.get(JSON_FIELD_RESULT).isJsonObject()) {
			json = json.get(JSON_FIELD_RESULT).getAsJsonObject();
		}

		// Parse Info section into category and origin
		if (json.has(JSON_FIELD_INFO)) {
			this.parseInfo(json.get(JSON_FIELD_INFO));
		}

		// Parse Metadata section into fields
		if (json.has(JSON_FIELD_METADATA)) {
			this.parseMetadata(json.get(JSON_FIELD_METADATA));
		}

		// Parse File section into bytes
		if (json.has(JSON_FIELD_FILE)) {
			this.parseFile(json.get(JSON_FIELD_FILE));
		}
	}

	private void parseFile(JsonElement json) {
		// getAsString requires a string primitive; the text is decoded with Utils.decode, which
		// mirrors the Utils.encode call in toJson.
		this.setBytes(Utils.decode(json.getAsString()));
	}

	// Parse Metadata section into fields
	private void parseMetadata(JsonElement json) {

		JsonObject metadata = json.getAsJsonObject();
		for (Map.Entry<String, JsonElement> entry : metadata.entrySet()) {

			JsonElement element = entry.getValue();
			String key = entry.getKey();

			// Every JSON number becomes a Double, so Integer and Long values do not keep their
			// type on a round trip: a storeNumber of 12 comes back as 12.0.
			if (element.isJsonPrimitive()) {

				if (element.getAsJsonPrimitive().isBoolean()) {
					fields.put(key, element.getAsBoolean());

				} else if (element.getAsJsonPrimitive().isString()) {
					fields.put(key, element.getAsString());

				} else if (element.getAsJsonPrimitive().isNumber()) {
					fields.put(key, element.getAsDouble());

				} else {
					throw new RuntimeException("Unsported Primitive type for " + element.toString());
				}

			} else if (element.isJsonArray()) {
				JsonArray ja = element.getAsJsonArray();
				List<String> items = new ArrayList<String>();
				for (int i = 0; i < ja.size(); i++) {
					// Each element is read with getAsString, so numbers become their text, while a
					// nested object or a null element throws.
					items.add(ja.get(i).getAsString());
				}
				this.fields.put(key, items);

			} else if (element.isJsonObject()) {
				throw new RuntimeException("Need support for objects: " + element.toString());

			} else if (element.isJsonNull()) {
				// A JSON null keeps its key with a null value, so containsField still reports the
				// key and toJson writes it back as null.
				fields.put(key, null);
			}
		}
	}

	private void parseInfo(JsonElement json) {

		JsonObject info = json.getAsJsonObject();

		// Only category and origin are read back, and extra info entries are not restored; a
		// missing or null value leaves the current value unchanged.
		if (info.has(JSON_FIELD_NAME_CATEGORY) && !info.get(JSON_FIELD_NAME_CATEGORY).isJsonNull()) {
			this.setCategory(info.get(JSON_FIELD_NAME_CATEGORY).getAsString());
		}

		if (info.has(JSON_FIELD_NAME_ORIGIN) && !info.get(JSON_FIELD_NAME_ORIGIN).isJsonNull()) {
			this.setOrigin(info.get(JSON_FIELD_NAME_ORIGIN).getAsString());
		}
	}

	@Override
	public void addToInfo(String key, String value) {
		additionalInfo.put(key, value);
	}

	@Override
	public boolean containsField(String fieldName) {
		if (fields.containsKey(fieldName)) {
			return true;
		}

		return false;
	}

	@Override
	public void removeField(String fieldName) {
		if (fields.containsKey(fieldName)) {
			fields.remove(fieldName);
		}
	}

	@Override
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public byte[] getBytes() {
		return this.bytes;
	}
	
	
}
