/*
 * Maps a subclass's non-private fields to and from org.json objects by reflection, and builds a
 * colon-joined string for hashing. Both directions run through traverse. It walks from the runtime
 * class up to, but not including, JsonRecord. On deserialize it reads keys and on serialize it
 * writes non-null fields, recursing into nested records and record lists. A field absent on read
 * or null on write stops the walk with MissingFieldException unless it carries RuntimeMarker, and
 * every failure reaches the caller unwrapped through sneakyThrow. The append methods grow
 * hashString, which calcHash returns and clears.
 */
package com.elvevo.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class JsonRecord {

	/**
	 * Stays null until the first non-empty append, so the first value gets no leading separator.
	 */
	protected StringBuilder hashString;
	/**
	 * Set only when serialize receives null; getAsJSONObject hands it out.
	 */
	protected JSONObject serializeRoot;

	public JsonRecord() {}

	/**
	 * Parse failures are rethrown to the caller.
	 */
	public JsonRecord(String jsonString) {
		try {
			JSONObject jo = new JSONObject(jsonString);
			deserialize(jo);
		} catch (Exception e) {
			// The checked MissingFieldException from traverse passes through as is, with no
			// wrapping and no throws clause.
			throw JsonRecord.<RuntimeException>sneakyThrow(e);
		}
	}

	public void deserialize(JSONObject object) {
		traverse(object, Direction.DESERIALIZE);
	}

	/**
	 * Shared walk for both directions: the same srcOrDstObject is read from on deserialize and
	 * written into on serialize.
	 */
	private void traverse(JSONObject srcOrDstObject, Direction direction) {
		try {
			Class<?> clazz = getClass();
			// Stopping at JsonRecord keeps its own protected fields, hashString and serializeRoot,
			// out of the JSON; a subclass's fields come before those of its superclasses.
			while(!clazz.equals(JsonRecord.class)) {
				Field[] fields = clazz.getDeclaredFields();
				for(Field field : fields) {
					if(!Modifier.isPrivate(field.getModifiers())) {
						String fieldName = field.getName();
						// Presence means a key exists when reading, or a non-null value when
						// writing; a primitive field boxes to non-null and so is always written.
						Boolean fieldExists = direction.equals(Direction.DESERIALIZE) ? srcOrDstObject.has(fieldName) : field.get(this) != null;

						if(fieldExists) {
							if(direction.equals(Direction.DESERIALIZE)) {
								if(JsonRecord.class.isAssignableFrom(field.getType())) {
									// The nested type needs an accessible no-argument constructor.
									JsonRecord innerObject = (JsonRecord) field.getType().newInstance();
									innerObject.deserialize(srcOrDstObject.getJSONObject(fieldName));
									field.set(this, innerObject);
								} else if(SerializableList.class.isAssignableFrom(field.getType())) {
									@SuppressWarnings("unchecked")
									SerializableList<JsonRecord> innerObject = (SerializableList<JsonRecord>) field.getType().newInstance();
									ParameterizedType pt = (ParameterizedType) field.getGenericType();
									// The element class comes from the declared type argument, so
									// SerializableList<Item> yields Item; the field must name a
									// concrete class there.
									Class<?> genericType = (Class<?>) pt.getActualTypeArguments()[0];
									innerObject.deserialize(srcOrDstObject.getJSONArray(fieldName), (Class)genericType);
									field.set(this, innerObject);
								} else if(List.class.isAssignableFrom(field.getType())) {
									JSONArray arrayObject = srcOrDstObject.getJSONArray(fieldName);
									@SuppressWarnings({ "unchecked", "rawtypes" })
									List<Object> innerObject = new ArrayList();
									ParameterizedType pt = (ParameterizedType) field.getGenericType();
									Type genericType = pt.getActualTypeArguments()[0];
									for(int i = 0; i < arrayObject.length(); i++) {
										// Enum elements are converted by name; all other elements
										// keep the raw value org.json returns.
										if(genericType instanceof Class && ((Class <?>) genericType).isEnum()) {
											@SuppressWarnings({ "unchecked", "rawtypes" })
											Object enumObject = Enum.valueOf((Class) genericType, arrayObject.get(i).toString());
											innerObject.add(i, enumObject);
										} else {
											innerObject.add(i, arrayObject.get(i));
										}
									}
									field.set(this, innerObject);
								} else if(field.getType().isEnum()) {
									@SuppressWarnings({ "unchecked", "rawtypes" })
									Object stringObject = Enum.valueOf((Class) field.getType(), srcOrDstObject.getString(fieldName));
									field.set(this, stringObject);
								} else if(BigDecimal.class.isAssignableFrom(field.getType())) {
									BigDecimal bdValue;
									int scale;
									// For example, percentageTip 0.123456 becomes 0.1235 at scale
									// 4, while amount 10.005 becomes 10.00 because HALF_EVEN
									// rounds the tie to the even digit.
									if(fieldName.startsWith("percentage") || fieldName.equals("rate")) {
										scale = 4;
									} else {
										scale = 2;
									}
									bdValue = BigDecimal.valueOf(srcOrDstObject.getDouble(fieldName)).setScale(scale, RoundingMode.HALF_EVEN);
									field.set(this, bdValue);
								} else {
									// The value is assigned exactly as org.json parsed it, so it
									// must already fit the field's type.
									field.set(this, srcOrDstObject.get(fieldName));
								}
							} else {
								if(JsonRecord.class.isAssignableFrom(field.getType())) {
									JsonRecord innerObject = (JsonRecord)field.get(this);
									// An empty child is put first and the nested record then fills
									// that same object in place.
									srcOrDstObject.put(fieldName, new JSONObject());
									innerObject.serialize(srcOrDstObject.getJSONObject(fieldName));
								} else if (SerializableList.class.isAssignableFrom(field.getType())) {
									@SuppressWarnings("unchecked")
									SerializableList<JsonRecord> innerArray = (SerializableList<JsonRecord>) field.get(this);
									srcOrDstObject.put(fieldName, new JSONArray());
									innerArray.serialize(srcOrDstObject.getJSONArray(fieldName));
								} else {
									srcOrDstObject.put(fieldName, field.get(this));
								}
							}
						} else {
							// A failure here leaves the fields already handled set or written,
							// since nothing is rolled back.
							if(!field.isAnnotationPresent(RuntimeMarker.class)) {
								throw new MissingFieldException(fieldName);
							}
						}
					}
				}
				clazz = clazz.getSuperclass();
			}
		} catch (Throwable t) {
			// rethrows checked exceptions unchanged
			throw JsonRecord.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Given a target, fields are written into it and serializeRoot is left untouched; given null,
	 * a fresh root is built and kept.
	 */
	public void serialize(JSONObject object) {
		if(object == null) {
			serializeRoot = new JSONObject();
			traverse(serializeRoot, Direction.SERIALIZE);
		} else {
			traverse(object, Direction.SERIALIZE);
		}
	}

	public void serialize() {
		serialize(null);
	}

	/**
	 * Builds a new root on every call, so the result reflects the fields at call time.
	 */
	public JSONObject getAsJSONObject() {
		serialize(null);
		return serializeRoot;
	}

	/**
	 * Null and empty values add nothing, not even a separator: appending "A", "", "B" gives "A:B".
	 */
	public void appendStringToHash(String value) {
		if (value == null || value.isEmpty())
			return;
		if(hashString == null)
			hashString = new StringBuilder(value);
		else
			hashString.append(":").append(value.toString());
	}

	public void appendBooleanToHash(Boolean value) {
		if(value != null)
			appendStringToHash(value ? "true" : "false");
	}

	public void appendNumberToHash(BigDecimal value, int precision) {
		// The value is scaled and then truncated toward zero: 12.345 at precision 2 gives 1234.5,
		// then "1234"; -1.239 gives "-123".
		appendStringToHash(value.multiply(BigDecimal.TEN.pow(precision)).toBigInteger().toString());
	}

	public void appendObjectToHash(Object value) {
		if(value == null)
			return;
		// Only enums, by toString, and nested records, by their calcHash result, contribute; any
		// other type is ignored.
		if(value.getClass().isEnum()) {
			appendStringToHash(value.toString());
		} else if(value instanceof JsonRecord) {
			appendStringToHash(((JsonRecord) value).calcHash());
		}
	}
	
	public void appendIntegerToHash(Integer value) {
		appendStringToHash(value.toString());
	}

	public <T extends JsonRecord> void appendArrayToHash(SerializableList<T> array) {
		// Null elements are skipped by appendObjectToHash.
		for(JsonRecord o: array)
			appendObjectToHash(o);
	}

	public String calcHash()
	{
		// Throws NullPointerException if nothing non-empty was appended. The string starts afresh
		// for the next call, so hashing the record again gives the same result.
		String hash = hashString.toString();
		hashString = null;
		return hash;
	}

	/**
	 * The unchecked cast is erased at run time, so any Throwable is thrown as is; the
	 * RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler sees
	 * the path end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
