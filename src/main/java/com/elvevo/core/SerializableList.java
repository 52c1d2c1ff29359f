/*
 * ArrayList of records that reads from and writes to JSON arrays one element at a time.
 * deserialize creates each element through clazz's no-argument constructor and fills it from the
 * matching object. A failing element has its stack trace printed and the loop goes on. serialize
 * appends one new object per element in list order.
 */
package com.elvevo.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
class SerializableList<T extends JsonRecord> extends ArrayList<T> {
	
	public void deserialize(JSONArray jsonArray, Class<T> clazz) {
		for(int i = 0; i < jsonArray.length(); i++) {
			try {
				@SuppressWarnings("unchecked")
				T element = (T) clazz.newInstance();
				element.deserialize(jsonArray.getJSONObject(i));
				this.add(i, element);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void serialize(JSONArray parentArray) {
		for(T element : this) {
			JSONObject childObject = new JSONObject();
			element.serialize(childObject);
			parentArray.put(childObject);
		}
	}
}
