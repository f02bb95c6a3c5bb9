/*
 * Maps an integer score to one of three localized labels for each of four rating categories:
 * speeding, road type, acceleration and idle time. A single shared instance fills four static
 * threshold maps from string resources when it is first created. Each getter passes its map to one
 * lookup, which picks the label of the highest threshold not above the value.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.TreeMap;

class ScoreLabelingUtils {
	private static String TAG = ScoreLabelingUtils.class.getSimpleName();

	/**
	 * These start empty and in descending order. The constructor replaces all four with ascending
	 * maps only when it is given a context, so with a null context every lookup returns null.
	 */
	private static TreeMap<Integer,String> stepsRatingSpeeding = new TreeMap<>(Collections.reverseOrder());
	private static TreeMap<Integer,String> stepsRatingRoadType = new TreeMap<>(Collections.reverseOrder());
	private static TreeMap<Integer,String> stepsRatingAcceleration = new TreeMap<>(Collections.reverseOrder());
	private static TreeMap<Integer,String> stepsRatingIdleTime = new TreeMap<>(Collections.reverseOrder());
	private static ScoreLabelingUtils instance = null;

	/**
	 * Only the first call's context is used. Later calls return the cached instance, even if that
	 * first context was null.
	 */
	public static ScoreLabelingUtils getInstance(Context context) {
		if (instance==null)
			instance = new ScoreLabelingUtils(context);

		return instance;
	}

	private ScoreLabelingUtils(Context context) {
		if (context!=null) {
			try {
				stepsRatingSpeeding = new TreeMap<>();
				stepsRatingRoadType = new TreeMap<>();
				stepsRatingAcceleration = new TreeMap<>();
				stepsRatingIdleTime = new TreeMap<>();

				stepsRatingSpeeding.put(0, context.getResources().getString(R.string.db_speed_tag_level_1));
				stepsRatingSpeeding.put(31, context.getResources().getString(R.string.db_speed_tag_level_2));
				stepsRatingSpeeding.put(70, context.getResources().getString(R.string.db_speed_tag_level_3));

				stepsRatingRoadType.put(0, context.getResources().getString(R.string.db_roadtype_tag_level_1));
				stepsRatingRoadType.put(31, context.getResources().getString(R.string.db_roadtype_tag_level_2));
				stepsRatingRoadType.put(70, context.getResources().getString(R.string.db_roadtype_tag_level_3));

				stepsRatingAcceleration.put(0, context.getResources().getString(R.string.db_acceleration_tag_level_1));
				stepsRatingAcceleration.put(31, context.getResources().getString(R.string.db_acceleration_tag_level_2));
				stepsRatingAcceleration.put(70, context.getResources().getString(R.string.db_acceleration_tag_level_3));

				stepsRatingIdleTime.put(0, context.getResources().getString(R.string.db_idletime_tag_level_1));
				stepsRatingIdleTime.put(31, context.getResources().getString(R.string.db_idletime_tag_level_2));
				stepsRatingIdleTime.put(70, context.getResources().getString(R.string.db_idletime_tag_level_3));
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		}
	}

	private String getGenericLabel(TreeMap<Integer,String> valueList, int value) {
		String returnValue = null;
		if (valueList!=null) {
			// Walks keys in map order and keeps the last threshold not above the value. With
			// ascending keys 0, 31 and 70, a value of 50 matches 0 and 31 and returns the 31
			// label, 70 or more returns the 70 label, and a negative value returns null.
			for (Integer key:valueList.keySet()) {
				if (value>=key)
					returnValue = valueList.get(key);
			}
		}
		return returnValue;
	}
	String getSpeedingLabel(int value) {
		return getGenericLabel(stepsRatingSpeeding, value);
	}

	String getRoadTypeLabel(int value) {
		return getGenericLabel(stepsRatingRoadType,value);
	}

	String getAccelerationLabel(int value) {
		return getGenericLabel(stepsRatingAcceleration,value);
	}

	String getIdleTimeLabel(int value) {
		return getGenericLabel(stepsRatingIdleTime,value);
	}
}
