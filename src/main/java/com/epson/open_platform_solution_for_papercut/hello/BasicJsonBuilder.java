/*
 * Parses JSON text whose top level must be an object, and returns the array stored under the given
 * key, or null when that key is absent.
 */
package com.epson.open_platform_solution_for_papercut.hello;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class BasicJsonBuilder {
	public static JsonArray getJsonArray(String srcJson, String key) {
		JsonReader jsonReader = Json.createReader(new StringReader(srcJson));
		JsonObject jsonObject = jsonReader.readObject();
		JsonArray jsonArray = jsonObject.getJsonArray(key);
		return jsonArray;
	}
}
