/*
 * Turns a list of trip events into road-snapped points for drawing on a map, and places start and
 * end markers. getPolylineFromTrips cuts the events into slices of MAX_ELEMENTS and submits one
 * CallRunnable per slice to a fixed thread pool. Each task with a non-null context builds a
 * snapToRoads URL, calls the Roads API and stores the parsed points under its slice index through
 * the synchronized addPolyline. After the pool is shut down and awaited, composeResult joins the
 * stored slices in index order.
 */
package com.tordefen.mobile.tripreportmodule.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.tripreportmodule.R;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapUtils {
	/**
	 * Number of events sent in one snapToRoads request, and so the size of each slice.
	 */
	private static final int MAX_ELEMENTS = 30;
	/**
	 * When true, every stored point is also logged at debug level.
	 */
	private static boolean deepLogEnabled = false;
	private static final int CONNECTION_TIMEOUT_MILLS = 60000;
	private static final int CONNECTION_READOUT_MILLS = 60000;
	private static final int THREAD_TIMEOUT = CONNECTION_TIMEOUT_MILLS + 1000;


	public static final String TAG = MapUtils.class.getSimpleName();
	/**
	 * Keyed by slice index; the TreeMap's ascending keys let slices finished in any order be
	 * joined in route order.
	 */
	private Map<Integer, ArrayList<String>> totalPolylines =
			new TreeMap<Integer, ArrayList<String>>();


	public enum MARKER_TYPE {
		START, END
	}

	/**
	 * Synchronized because pool threads call it at the same time and TreeMap is not thread safe.
	 */
	private synchronized void addPolyline(int index, ArrayList<String> polyline) {
		Log.i(TAG, "adding polyline #:" + index + " with " +
				polyline.size() + " elements");
		Log.i(TAG, "--> first element: " + polyline.get(0));
		Log.i(TAG, "--> last element: " + polyline.get(polyline.size() - 1));
		totalPolylines.put(index, polyline);
		if (deepLogEnabled) {
			int lineIndex = 0;
			for (String singleLine : polyline) {
				Log.d(TAG, "polylines index: " + index + "] -> [" + String.format("%04d", lineIndex) + "] :" + singleLine);
				lineIndex++;
			}
		}
	}

	public ArrayList<String> getPolylineFromTrips(Context context,
	                                              List<TripEvent> events) {
		ArrayList<String> returnValue = new ArrayList<String>();
		Log.i(TAG, "getPolylineFromTrips called");
		if (events != null && !events.isEmpty()) {
			Log.i(TAG, "total event to manage: " + events.size());

			// Ceiling division: 65 events give 65 / 30 = 2 with remainder 5, so 3 slices, covering
			// [0,30), [30,60) and [60,65).
			int numOfThread = events.size() / MAX_ELEMENTS;
			int remainder = events.size() % MAX_ELEMENTS;
			if (remainder != 0) {
				numOfThread++;
			}
			Log.i(TAG, "num of thread: " + (numOfThread + 1));

			ExecutorService taskExecutor = Executors.newFixedThreadPool(numOfThread);
			for (int threadLaunched = 0; threadLaunched <= numOfThread - 1; threadLaunched++) {


				int start = threadLaunched * MAX_ELEMENTS;
				int end = start + MAX_ELEMENTS;
				// Only the last slice can be shorter than MAX_ELEMENTS.
				if (end > events.size()) {
					end = events.size();
				}

				// subList is a view of events, so the list must not be structurally changed while
				// tasks run.
				List<TripEvent> trips = events.subList(start, end);

				Log.i(TAG, "launching thread with start:: " + start + " end: " + end);
				Log.i(TAG, "launching thread with " + trips.size() + " elements");
				Log.i(TAG, "launching thread for fisrt point " + trips.get(0).getLatitude() +":"+trips.get(0).getLongitude()+ " elements");
				Log.i(TAG, "launching thread for last point " + trips.get(trips.size()-1).getLatitude() +":"+trips.get(trips.size()-1).getLongitude()+ " elements");


				Log.i(TAG, "launching thread: " + threadLaunched);
				taskExecutor.submit(new
						CallRunnable(threadLaunched,
						trips, context));
			}
			try {
				Log.i(TAG, "shutdowning threads...");
				// shutdown lets submitted tasks finish but accepts no new ones, which
				// awaitTermination needs in order to end.
				taskExecutor.shutdown();
				Log.i(TAG, "waiting for all threads finshing");
				// Waits up to THREAD_TIMEOUT, longer than the 60 second HTTP timeouts; slices still
				// pending after that are left out of the result.
				taskExecutor.awaitTermination(THREAD_TIMEOUT, TimeUnit.MILLISECONDS);
				Log.i(TAG, "Returning value...");
				// Reads whatever slices were stored by this point.
				returnValue = composeResult();
			} catch (InterruptedException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		}

		Log.i(TAG, "Return value size:" + returnValue.size());
		if (!returnValue.isEmpty()) {
			Log.i(TAG, "--> first element: " + returnValue.get(0));
			Log.i(TAG, "--> last element: " + returnValue.get(returnValue.size() - 1));
		}

		return returnValue;
	}

	private ArrayList<String> composeResult() {
		ArrayList<String> returnValue = new ArrayList<>();
		if (totalPolylines != null && !totalPolylines.isEmpty()) {


			try {


				// Iterates keys in ascending order, so slice 0 comes first.
				for (Integer index : totalPolylines.keySet()) {
					ArrayList<String> singleSegment = totalPolylines.get(index);
					returnValue.addAll(singleSegment);

				}
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		}

		if (deepLogEnabled) {
			int i = 0;
			for (String singleLine : returnValue) {
				Log.d(TAG, "polylines result -> [" + String.format("%04d", i) + "] :" + singleLine);
				i++;
			}
		}


		return returnValue;
	}


	private String createStringCall(List<TripEvent> events,
	                                String apikey) {
		String returnValue = "";
		if (!events.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (TripEvent event : events) {
				// Each point becomes "|lat,lng"; substring(1) below drops the leading bar, so two
				// events give path=1.0,2.0|3.0,4.0.
				sb.append('|').append(event.getLatitude()).append(',').append(event.getLongitude());
			}
			returnValue =
					"https://roads.googleapis.com/v1/snapToRoads?path=" +
							sb.substring(1) + "&interpolate=true&key=" + apikey;

		}
		return returnValue;
	}

	/**
	 * Each result string is "lat|lng", or "lat|lng|originalIndex|color" for points matched to an
	 * input event. Any exception, including a reply without a snappedPoints array, is logged and
	 * the points collected so far are returned.
	 */
	private ArrayList<String> callSnapToGripApi(String url) {
		ArrayList<String> polylines = new ArrayList<>();
		//waiting for the reply
		try {
			HttpRequest request = HttpRequest.get(url).connectTimeout
					(CONNECTION_TIMEOUT_MILLS).readTimeout(CONNECTION_READOUT_MILLS);
			int[] colors = {
					0x88ff0000,
					0x88ff8800,
					0x88ffff00,
					0x88ffff88,
					0x88ffffff,
					0x8888ffff,
					0x8800ffff,
					0x880088ff,
					0x880000ff,
					0x88000088};
			// A non-success reply yields an empty list.
			if (request.ok()) {
				String replyBody = request.body();
				JSONArray pointsObj = new JSONObject(replyBody).optJSONArray("snappedPoints");
				int npoints = pointsObj.length();
				for (int i = 0; i < npoints; i++) {
					JSONObject pObj = pointsObj.optJSONObject(i);
					JSONObject obj = pointsObj.optJSONObject(i).optJSONObject("location");
					String latLng = obj.optDouble("latitude") + "|" + obj.optDouble("longitude");

					if (pObj.has("originalIndex")) {
						int origIndex = pObj.optInt("originalIndex");
						// The color cycles every 10 original points, for example index 12 picks
						// 0x88ffff00. It is appended as a signed decimal int, which is negative
						// because the alpha byte has its high bit set.
						latLng += "|" + origIndex + "|" + colors[origIndex % 10];
					}
					polylines.add(latLng);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		return polylines;
	}

	/**
	 * One task per slice. index decides where its points land in the combined result.
	 */
	private class CallRunnable implements Callable<Object> {
		int index = 0;
		List<TripEvent> events = new ArrayList<>();
		Context context = null;


		public CallRunnable(int index, List<TripEvent> events, Context context) {
			this.context = context;
			this.events = events;
			this.index = index;
		}

		@Override
		public Object call() throws Exception {

			if (context != null) {

				String completeUrl =
						createStringCall(events, context.getString(R.string.roads_api_key));

				ArrayList<String> result = callSnapToGripApi(completeUrl);
				addPolyline(index, result);
				Log.i(TAG, "thread:" + index + " terminated");
			} else {
				// A null context stores null under this index instead of calling the API.
				addPolyline(index, null);

			}
			return null;
		}
	}

	public static Bitmap resizeMapIcons(Context context, int iconId, int size) {
		Bitmap imageBitmap = BitmapFactory.decodeResource(context.getResources(), iconId);
		// Floating point ratio: a 100 px tall icon with size 40 gives ratio 2.5, so the result is
		// 40 px tall, and icons shorter than size are scaled up.
		float ratio = (float) imageBitmap.getHeight() / size;
		// Width uses the same ratio, so the aspect is kept: a 100 by 60 icon with size 40 becomes
		// 40 by 24.
		int height = Math.round(imageBitmap.getHeight() / ratio);
		int width = Math.round(imageBitmap.getWidth() / ratio);
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
		return resizedBitmap;
	}

	public static float dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Multiplies by screen density: 10 dp at density 2.0 gives 20 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}


	public static void placeMarker(Context context, GoogleMap googleMap, MARKER_TYPE markerType, LatLng position) {
		// getDimension already returns pixels, so the value is used as is.
		int iconSize = (int) context.getResources().getDimension(R.dimen.trip_report_map_icon_size);
		int icon = 0;
		switch (markerType) {
			case START:
				icon = R.drawable.img_tripreport_tripmap_startpoint;
				break;

			case END:
				icon = R.drawable.img_tripreport_tripmap_endpoint;
				break;
		}
		MarkerOptions marker = new MarkerOptions().position(position);
		// If icon stays 0, the map's default marker image is used.
		if (icon != 0) {
			marker.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons(context, icon, iconSize)));
		}
		googleMap.addMarker(marker);

	}
}
