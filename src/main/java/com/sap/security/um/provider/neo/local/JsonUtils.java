/*
 * Parses JSON text into a Gson JsonObject through one lazily created shared instance: null input
 * is rejected with InvalidParameterException, blank input yields an empty object, and text whose
 * top-level value is not an object is refused.
 */
package com.sap.security.um.provider.neo.local;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.security.InvalidParameterException;

public class JsonUtils {
	private static JsonUtils instance = null;
	
	public static JsonUtils getInstance() {
		if (instance == null) {
			instance = new JsonUtils();
		} 
		return instance;
	}
	
	/**
	 * For example, "[1,2]" parses to an array and raises JsonSyntaxException, while "   " returns
	 * {} without invoking the parser.
	 */
	public JsonObject parseJSONText(String jsonText) throws JsonSyntaxException, InvalidParameterException {
		if (jsonText == null) {
			throwInvalidParameterException("JSON Text is null or empty.");
		}
		if (jsonText.trim().equals("")) {
			// empty text will result in an empty JsonObject
			return new JsonObject();
		}
		JsonParser parser = new JsonParser();
		JsonElement parsedElement = parser.parse(jsonText);
		if (!parsedElement.isJsonObject()) {
			throw new JsonSyntaxException("Parsed JSON Text is malformed.");
		}
		return parsedElement.getAsJsonObject();
	}
	
	private void throwInvalidParameterException(final String text) {
		throw new InvalidParameterException(text);
	}
}
