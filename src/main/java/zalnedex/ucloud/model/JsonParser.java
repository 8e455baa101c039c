/*
 * Deserializes JSON text into typed objects or arrays through one lazily built, shared Jackson
 * ObjectMapper. The mapper reads fields of any visibility and ignores properties the target class
 * does not declare. Both converters catch every failure, log it and return null instead of
 * throwing, so callers must check for null.
 */
package zalnedex.ucloud.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonParser {
	private static ObjectMapper objectMapper = null;
	/**
	 * Synchronized so that two threads arriving first at once cannot each build a mapper; every
	 * later call returns the same configured instance.
	 */
	public static synchronized ObjectMapper GetObjectMapper() {
		if (objectMapper == null) {
			objectMapper = new ObjectMapper();
			// map fields of any visibility
			objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
			// the service sends more fields (e.g. fid) than some readers declare
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}
		return objectMapper;
	}
	
	public static <T> T StringToObject(String jsonString, Class<T> type) {
		T rez = null;
		try {
			rez = GetObjectMapper().readValue(jsonString, type);
		}
		catch (Exception ex) {
			try {
				// The log call has its own try, so no exception leaves this method and the caller
				// sees only the null result.
				Log.e("ucloud",String.format("Something went wrong in JsonDeserializeFromString"), ex);
			}
			catch (Exception ee) {}
		}
		return rez;
	}
	
	/**
	 * Takes the array class, such as Foo[].class, because a generic element type is not known at
	 * run time; a JSON "[]" gives a zero-length array, not null.
	 */
	public static <T> T[] StringToArray(String jsonString, Class<T[]> type) {
		T[] rez = null;
		try {
			rez = GetObjectMapper().readValue(jsonString, type);
		}
		catch (Exception ex) {
			try {
				Log.e("ucloud",String.format("Something went wrong in JsonDeserializeFromString"), ex);
			}
			catch (Exception ee) {}
		}
		return rez;
	}
}
