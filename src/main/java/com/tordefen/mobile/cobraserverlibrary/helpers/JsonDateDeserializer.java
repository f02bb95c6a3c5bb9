/*
 * Turns a JSON string into a Date with one SimpleDateFormat held per instance, using a
 * date-and-time pattern with no zone field and the zone set in the constructor. Text that fails to
 * parse is logged and yields null rather than an exception.
 */
package com.tordefen.mobile.cobraserverlibrary.helpers;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class JsonDateDeserializer implements JsonDeserializer<Date> {
	private static final String TAG = JsonDateDeserializer.class
			.getSimpleName();
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public JsonDateDeserializer() {
		df.setTimeZone(TimeZone.getTimeZone("X"));
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		Date date = null;
		String dateString = json.getAsString();

		try {
			// DateFormat.parse(String) reads from the start and ignores any text left after the
			// seconds field.
			date = df.parse(dateString);
		} catch (ParseException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}

		return date;
	}

}
