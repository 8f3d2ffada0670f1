/*
 * Decodes bytes with the platform default charset and parses them as JSON, returning null when the
 * input is null, is invalid or is not a JSON object.
 */
package cn.bravalin.insaits2.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtils {

	public static JsonObject byteToJsonObject(byte[] bytes) {
		JsonObject object = null;
		try {
			String string = new String(bytes);
			JsonParser parser = new JsonParser();
			object = (JsonObject) parser.parse(string);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return object;
	}

}
