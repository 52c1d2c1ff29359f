/*
 * Serializes any subclass instance to a JSON string with one shared Gson.
 */
package com.elvevo.core;

import com.google.gson.Gson;

class GsonObject {

	private static Gson gson = new Gson();

	public String getAsJsonObject() {
		return gson.toJson(this, getClass());
	}
}
