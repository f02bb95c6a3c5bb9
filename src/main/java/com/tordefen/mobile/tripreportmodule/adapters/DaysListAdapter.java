/*
 * Adapts a list of fleet trips into one list row per calendar day, each row holding an optional
 * daily totals panel followed by one sub-row per trip that started on that day. updateData builds
 * the distinct day list from trip start dates. getView then renders a day, reading per-day totals
 * from an in-memory map and per-coordinate addresses from a JSON cache kept in default
 * SharedPreferences. Missing values are fetched by two AsyncTask subclasses whose onPostExecute
 * fills the map or relies on the updated cache and calls notifyDataSetChanged, so rows are rebuilt
 * once the data arrives. The constructor starts with no days, so updateData must be called before
 * anything is shown.
 */
package com.tordefen.mobile.tripreportmodule.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.AggregateTripValues;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripFleet;
import com.tordefen.mobile.tripreportmodule.R;
import com.tordefen.mobile.tripreportmodule.TripDetailActivity_;
import com.tordefen.mobile.tripreportmodule.TripReportActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class DaysListAdapter extends BaseAdapter {

	/**
	 * MONTH adds a daily recap row before each day's trips in getView; ONEDAY shows only the trip
	 * rows.
	 */
	public enum DAYSLISTMODE {
		MONTH, ONEDAY
	}

	private static final String TAG = DaysListAdapter.class.getSimpleName();

	/**
	 * Trips from the last updateData call. getView scans all of them for each day row, and the
	 * geocoder task writes addresses back into these objects.
	 */
	private ArrayList<TripFleet> _trips;
	/**
	 * One representative Date per distinct yyyy.MM.dd label, in order of first appearance. This is
	 * the adapter's item list, so getCount and positions refer to days, not trips.
	 */
	private ArrayList<Date> _dates;
	/**
	 * Per-day totals keyed by the Date objects held in _dates. Entries are added or removed only
	 * by AggregateValuesAsyncTask, and updateData replaces the whole map.
	 */
	private HashMap<Date, AggregateTripValues> _aggregateTripValuesHashMap;
	private boolean show_date_day_container;

	/**
	 * Read by createTripItem. When false, the driver-recognition label keeps whatever visibility
	 * the layout gives it.
	 */
	private boolean isDriveRecognitionEnabled = false;
	private TripReportActivity _activity;
	private DAYSLISTMODE mode = DAYSLISTMODE.MONTH;
	/**
	 * Attached to every daily recap view. That view's tag holds its Date, so the listener can tell
	 * which day was clicked.
	 */
	protected OnClickListener dailyRecapItemListener = null;

	public boolean isDriveRecognitionEnabled() {
		return isDriveRecognitionEnabled;
	}

	public void setDriveRecognitionEnabled(boolean driveRecognitionEnabled) {
		this.isDriveRecognitionEnabled = driveRecognitionEnabled;
	}

	public DAYSLISTMODE getMode() {
		return mode;
	}

	public void setMode(DAYSLISTMODE mode) {
		this.mode = mode;
	}

	public DaysListAdapter(TripReportActivity activity) {
		_trips = new ArrayList<TripFleet>();
		_dates = new ArrayList<Date>();
		_aggregateTripValuesHashMap = new HashMap<Date, AggregateTripValues>();
		_activity = activity;
	}

	/**
	 * Replaces the data set and rebuilds the day list. data must really be an ArrayList or the
	 * cast throws ClassCastException. Days are compared by their yyyy.MM.dd text, so trips at
	 * different hours of one day collapse onto the first trip's start Date; for example, three
	 * trips spread over two days give getCount() == 2. Totals already fetched are discarded, so
	 * each day fetches them again on its next bind.
	 */
	public void updateData(List<TripFleet> data, boolean show_container) {
		_trips = (ArrayList<TripFleet>) data;
		_dates = new ArrayList<Date>();
		_aggregateTripValuesHashMap = new HashMap<Date, AggregateTripValues>();
		show_date_day_container = show_container;
		for (Trip trip : _trips) {
			boolean founded = false;
			String tripDateLabel;
			// SimpleDateFormat uses the device's default time zone, so day boundaries follow local
			// time.
			tripDateLabel = new SimpleDateFormat("yyyy.MM.dd",
					Locale.getDefault()).format(trip.getStartDate());
			// Linear scan over the days found so far, formatting each one again; the cost grows
			// with trips times days.
			for (Date d : _dates) {
				String curDateLabel;
				curDateLabel = new SimpleDateFormat("yyyy.MM.dd",
						Locale.getDefault()).format(d);
				if (tripDateLabel.compareTo(curDateLabel) == 0) {
					founded = true;
					break;
				}
			}
			if (!founded) {
				// The first trip seen for a day supplies its Date; later trips of that day only
				// match against it.
				_dates.add(trip.getStartDate());
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _dates.size();
	}

	@Override
	public Object getItem(int position) {
		return _dates.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the representative Date in milliseconds, distinct per row because each row has
		// a distinct day label.
		Date element = (Date) getItem(position);
		return element.getTime();
	}

	public OnClickListener getDailyRecapItemListener() {
		return dailyRecapItemListener;
	}

	public void setDailyRecapItemListener(OnClickListener dailyRecapItemListener) {
		this.dailyRecapItemListener = dailyRecapItemListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled through convertView, so every child below is reset on each bind rather
		// than only at inflation.
		View view = convertView;
		Date currentDate = (Date) getItem(position);

		if (view == null) {
			LayoutInflater vi = (LayoutInflater) _activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.day_list_item, null);
		}

		// hide or show the date/day container
		LinearLayout date_day_container = (LinearLayout) view
				.findViewById(R.id.date_day_container);
		if (show_date_day_container) {
			date_day_container.setVisibility(View.VISIBLE);
		} else {
			date_day_container.setVisibility(View.GONE);
		}

		TextView date = (TextView) view.findViewById(R.id.date);
		TextView day = (TextView) view.findViewById(R.id.day);
		LinearLayout list = (LinearLayout) view.findViewById(R.id.list);

		date.setText(new SimpleDateFormat("d", Locale.getDefault())
				.format(currentDate));
		day.setText(new SimpleDateFormat("E", Locale.getDefault())
				.format(currentDate));

		day.setTextColor(_activity.appConfig().getPrimaryColor());
		date.setTextColor(_activity.getResources().getColor(
				R.color.black));

		// Needed because a recycled row still holds the recap and trip views of the day it showed
		// before.
		list.removeAllViews();

		// Fill the aggregate data of controls
		AggregateTripValues data = null;
		if (_aggregateTripValuesHashMap.containsKey(currentDate)) {
			data = _aggregateTripValuesHashMap.get(currentDate);
		}
		// Missing totals start a background fetch while the row is drawn with placeholder text.
		// When the fetch succeeds, its onPostExecute stores the values and triggers a rebind that
		// finds them. Each bind without totals launches another task.
		if (data == null) {
			new AggregateValuesAsyncTask().execute(currentDate);
		}

		// Add the DailyRecap item if we are on month mode
		if (mode == DAYSLISTMODE.MONTH) {
			// data may still be null here; fillDailySummaryView then leaves the not-available
			// strings in place.
			View recapView = createDailyRecapItem(currentDate, data);
			list.addView(recapView);
		}

		// Add the trip list items
		String currentDateString = new SimpleDateFormat("yyyy.MM.dd",
				Locale.getDefault()).format(currentDate);
		// Trips are matched to this row by the same yyyy.MM.dd label used in updateData, which
		// keeps row contents consistent with the day list; their order follows _trips.
		for (Trip trip : _trips) {
			String tripDate = new SimpleDateFormat("yyyy.MM.dd",
					Locale.getDefault()).format(trip.getStartDate());
			if (currentDateString.compareTo(tripDate) == 0) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// A 25-pixel bottom margin separates consecutive trip rows.
				params.setMargins(0, 0, 0, 25);
				list.addView(createTripItem(trip), params);
			}
		}

		return view;
	}

	/**
	 * Builds one recap row for a day. The Date tag and the shared dailyRecapItemListener let the
	 * click handler identify the day.
	 */
	protected View createDailyRecapItem(Date date, AggregateTripValues values) {
		LayoutInflater vi = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = vi.inflate(R.layout.day_recap_item, null);
		view.setTag(date);
		fillDailySummaryView(view, values);
		view.setOnClickListener(dailyRecapItemListener);
		return view;
	}

	/**
	 * Sets every field to its not-available text first, then overwrites each field for which
	 * values holds a number, so a partial result still shows what it has. Exactly "km, km/h" gives
	 * the km and L labels, and any other units value gives mi and gal. Numbers are converted only
	 * when the preference is exactly "mi, mph".
	 */
	protected void fillDailySummaryView(View view, AggregateTripValues values) {

		TextView daySummaryFuelValue = (TextView) view
				.findViewById(R.id.day_summary_fuel_value);
		TextView daySummaryGpsValue = (TextView) view
				.findViewById(R.id.day_summary_gps_distance_value);
		TextView daySummaryOdoValue = (TextView) view
				.findViewById(R.id.day_summary_odo_distance_value);

		initSingleSummaryIcon(daySummaryOdoValue, "Q");
		initSingleSummaryIcon(daySummaryGpsValue, "q");
		initSingleSummaryIcon(daySummaryFuelValue, "S");

		String units = Prefs.getAppPrefs().getDistanceUnits();

		daySummaryFuelValue.setText(_activity
				.getString(R.string.tripreport_total_fuel_consumption)
				.concat(" ")
				.concat(_activity
						.getString(R.string.tripreport_total_fuel_consumption_not_available)));

		daySummaryGpsValue.setText(_activity
				.getString(R.string.tripreport_total_gps_distance)
				.concat(" ")
				.concat(_activity
						.getString(R.string.tripreport_total_gps_distance_not_available)));

		daySummaryOdoValue.setText(_activity
				.getString(R.string.tripreport_total_odo_distance)
				.concat(" ")
				.concat(_activity
						.getString(R.string.tripreport_total_odo_distance_not_available)));

		if (values != null) {

			String dstStr = null;
			String volStr = null;
			if ("km, km/h".equals(units)) {
				dstStr = "km";
				volStr = "L";
			} else {
				dstStr = "mi";
				volStr = "gal";
			}

			Float totalOdoDistance = null;
			if (values.getAccumulatedOdoDistance() != null) {
				totalOdoDistance = values.getAccumulatedOdoDistance()
						.floatValue();
			}
			Float totalGpsDistance = null;
			if (values.getAccumulatedDistance() != null) {
				totalGpsDistance = values.getAccumulatedDistance().floatValue();
			}
			Float fuelConsumption = null;
			if (values.getAccumulatedFuelConsumption() != null) {
				fuelConsumption = values.getAccumulatedFuelConsumption()
						.floatValue();
			}

			// #.## keeps at most two decimals and drops trailing zeros: 12.3456 shows as 12.35 and
			// 3.0 as 3.
			DecimalFormat formatter = new DecimalFormat("#.##");

			if (totalOdoDistance != null) {
				if ("mi, mph".equals(units)) {
					totalOdoDistance = Utils
							.convertKmToMiles(totalOdoDistance);
				}
				daySummaryOdoValue.setText(_activity
						.getString(R.string.tripreport_total_odo_distance)
						.concat(" ")
						.concat(formatter.format(totalOdoDistance) + " "
								+ dstStr));
			}

			if (totalGpsDistance != null) {
				if ("mi, mph".equals(units)) {
					totalGpsDistance = Utils
							.convertKmToMiles(totalGpsDistance);
				}
				daySummaryGpsValue.setText(_activity
						.getString(R.string.tripreport_total_gps_distance)
						.concat(" ")
						.concat(formatter.format(totalGpsDistance) + " "
								+ dstStr));
			}

			if (fuelConsumption != null) {

				if ("mi, mph".equals(units)) {
					fuelConsumption = Utils
							.convertLitresToGallons(fuelConsumption);
				}

				daySummaryFuelValue.setText(_activity
						.getString(R.string.tripreport_total_fuel_consumption)
						.concat(" ")
						.concat(formatter.format(fuelConsumption) + " "
								+ volStr));
			}

		}

	}

	/**
	 * Puts a single glyph, drawn at 12dp in the app's primary colour, as the left compound
	 * drawable of a summary field. When the fleet icon font is null, the glyph is drawn in the
	 * drawable's default typeface. Uses the global CobraAppLib_ context rather than the adapter's
	 * activity.
	 */
	@SuppressWarnings("deprecation")
	private void initSingleSummaryIcon(TextView textview, String iconFont) {
		Typeface custom_font = CobraAppLib_.getInstance_(CobraAppLib_.context)
				.getFleetAppIconsFont();

		TextDrawable textDrawable = new TextDrawable(CobraAppLib_.context);
		textDrawable.setText(iconFont);
		textDrawable.setTextColor(CobraAppLib_.getInstance_(
				CobraAppLib_.context).getAppConfig().getPrimaryColor());
		textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		if (custom_font != null) {
			textDrawable.setTypeface(custom_font);
		}
		textview.setCompoundDrawablesWithIntrinsicBounds(textDrawable, null,
				null, null);
	}

	private int currentSelectedIndex = -1;

	/**
	 * Inflates and fills one trip row: the start–stop time range, cached start and stop addresses,
	 * the distance in the chosen units and, when enabled, a driver-recognition badge. Addresses
	 * not yet cached are resolved by a GeocodeAsyncTask, whose completion triggers a rebind.
	 */
	protected View createTripItem(Trip currentTrip) {

		LayoutInflater vi = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = vi.inflate(R.layout.trip_list_item, null);

		// The listener reads the trip from the view tag set just below, so that tag must stay the
		// Trip.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Trip selectedTrip = (Trip) v.getTag();
				Intent i = new Intent(_activity, TripDetailActivity_.class);
				i.putExtra("TRIPSREPORT_INTENT_KEY", selectedTrip);
				_activity.startActivity(i);
			}
		});
		view.setTag(currentTrip);

		TextView time_label = (TextView) view.findViewById(R.id.time_label);
		TextView address_label_start = (TextView) view
				.findViewById(R.id.address_label_start);
		TextView address_label_stop = (TextView) view
				.findViewById(R.id.address_label_stop);
		TextView distance = (TextView) view.findViewById(R.id.distance);
		TextView drivrerRecognitionLabel = (TextView) view
				.findViewById(R.id.trip_list_item_dr_icon_enabled);

		distance.setTextColor(_activity.appConfig().getPrimaryColor());

		// The formatted text is split on whitespace; the first token is dropped and the second is
		// taken as the time. The string therefore needs at least two tokens (three in 12h mode),
		// or nextToken throws NoSuchElementException.
		String startDate = Utils.formatDateTime(currentTrip.getStartDate(),
				false);
		StringTokenizer tkStart = new StringTokenizer(startDate);
		tkStart.nextToken();
		String timeStart = tkStart.nextToken();
		String stopDate = Utils.formatDateTime(currentTrip.getStopDate(), false);
		StringTokenizer tkStop = new StringTokenizer(stopDate);
		tkStop.nextToken();
		String timeStop = tkStop.nextToken();

		String tFormat = Prefs.getAppPrefs().getTimeFormat();
		// In 12h mode the following token is appended to each time as well.
		if ("12h".equals(tFormat)) {
			timeStart = timeStart + " " + tkStart.nextToken();
			timeStop = timeStop + " " + tkStop.nextToken();
		}

		time_label.setText(timeStart + " - " + timeStop);

		TextDrawable textDrawable = new TextDrawable(view.getContext());
		textDrawable.setText("Q");
		textDrawable.setTextColor(_activity.appConfig().getPrimaryColor());
		textDrawable.setTypeface(CobraAppLib_.getInstance_(_activity)
				.getAppIconsFont());
		time_label.setCompoundDrawablesWithIntrinsicBounds(textDrawable, null,
				null, null);

		// The geocode cache is one JSON object in default SharedPreferences that maps "lat#lon"
		// strings to address text. An unparsable value is treated as an empty cache.
		String cacheString = PreferenceManager.getDefaultSharedPreferences(
				_activity).getString("TRIPGEOFENCECACHE", "");
		JSONObject cache;
		if (cacheString == null || cacheString.length() < 0) {
			cache = new JSONObject();
		} else {
			try {
				cache = new JSONObject(cacheString);
			} catch (JSONException e) {
				cache = new JSONObject();
			}
		}

		// The key is the raw double text joined by #, so latitude 1.5 and longitude 2.25 give
		// "1.5#2.25". Stop coordinates use the same form, so a stop that equals another trip's
		// start shares its entry.
		String cacheKey = currentTrip.getStartLatitude() + "#"
				+ currentTrip.getStartLongitude();
		// Each address shows once it is cached. A cache miss on start or stop hands the whole trip
		// to the geocoder task, which takes a cached start from the cache and fills what is missing.
		if (cache.has(cacheKey)) {
			try {
				String startAddess = cache.getString(cacheKey);
				address_label_start.setVisibility(View.VISIBLE);
				address_label_start.setText(startAddess);
				TextDrawable startAddressDrawable = new TextDrawable(
						view.getContext());
				startAddressDrawable.setText("P");
				startAddressDrawable.setTextColor(_activity.appConfig()
						.getPrimaryColor());
				startAddressDrawable.setTypeface(CobraAppLib_.getInstance_(
						_activity).getAppIconsFont());
				address_label_start.setCompoundDrawablesWithIntrinsicBounds(
						startAddressDrawable, null, null, null);
				// The stop is looked up only after a start hit, so a cached stop is not displayed
				// until the start is cached too.
				cacheKey = currentTrip.getStopLatitude() + "#"
						+ currentTrip.getStopLongitude();
				if (cache.has(cacheKey)) {
					String stopAddess = cache.getString(cacheKey);
					address_label_stop.setVisibility(View.VISIBLE);
					address_label_stop.setText(stopAddess);
					TextDrawable stopAddressDrawable = new TextDrawable(
							view.getContext());
					stopAddressDrawable.setText("l");
					stopAddressDrawable.setTextColor(_activity.appConfig()
							.getPrimaryColor());
					stopAddressDrawable.setTypeface(CobraAppLib_.getInstance_(
							_activity).getAppIconsFont());
					address_label_stop.setCompoundDrawablesWithIntrinsicBounds(
							stopAddressDrawable, null, null, null);

				} else {
					new GeocodeAsyncTask().execute(currentTrip);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		} else {
			new GeocodeAsyncTask().execute(currentTrip);
		}

		// Trip distance is taken as kilometres. Exactly "km, km/h" shows it unchanged; any other
		// value divides by 1.61, so 16.1 km shows as "10.0 mi".
		String units = Prefs.getAppPrefs().getDistanceUnits();
		float dist;
		String dstStr;
		if ("km, km/h".equals(units)) {
			dist = (float) (currentTrip.getDistance() * 1.0);
			dstStr = "km";
		} else {
			dist = (float) (currentTrip.getDistance() / 1.61f);
			dstStr = "mi";
		}
		// String.format uses the default locale, so the decimal separator follows the device, for
		// example "10,0 mi".
		distance.setText(String.format("%.1f %s", dist, dstStr));

		if (isDriveRecognitionEnabled) {
			if (currentTrip.isDrAuthenticated()) {
				drivrerRecognitionLabel.setVisibility(View.VISIBLE);
				TextDrawable textDrawableDr = new TextDrawable(
						view.getContext());
				textDrawableDr.setText("U");
				textDrawableDr.setTextColor(_activity.appConfig()
						.getPrimaryColor());
				drivrerRecognitionLabel
						.setText(view
								.getContext()
								.getString(
										R.string.tripreport_dr_authenticated));
				textDrawableDr.setTypeface(CobraAppLib_.getInstance_(_activity)
						.getFleetAppIconsFont());
				drivrerRecognitionLabel.setCompoundDrawablesWithIntrinsicBounds(
						textDrawableDr, null, null, null);
			} else {
				drivrerRecognitionLabel.setVisibility(View.GONE);
			}
		}

		return view;
	}

	public int getCurrentSelectedIndex() {
		return currentSelectedIndex;
	}

	public void setCurrentSelectedIndex(int currentSelectedIndex) {
		this.currentSelectedIndex = currentSelectedIndex;
	}

	/**
	 * Resolves a trip's start and stop coordinates to address text on a background thread, reusing
	 * and extending the shared SharedPreferences cache. The result value is always null;
	 * completion is signalled only through notifyDataSetChanged when new entries were cached.
	 */
	private class GeocodeAsyncTask extends
			AsyncTask<Trip, Integer, Integer> {

		/**
		 * Set when either address was newly geocoded and stored. It drives both the preference
		 * commit and the rebind in onPostExecute.
		 */
		boolean cacheModified = false;

		public GeocodeAsyncTask() {
			super();
			cacheModified = false;
		}

		@Override
		protected Integer doInBackground(Trip... params) {
			try {

			// Only the first trip passed to execute is handled.
			Trip trip = params[0];
			String cacheString = PreferenceManager.getDefaultSharedPreferences(
					_activity).getString("TRIPGEOFENCECACHE", "");
			JSONObject cache;
			if (cacheString == null || cacheString.length() < 0) {
				cache = new JSONObject();
			} else {
				try {
					cache = new JSONObject(cacheString);
				} catch (JSONException e) {
					cache = new JSONObject();
				}
			}

			// Geocoder.getFromLocation is a blocking lookup, which is why it runs inside
			// doInBackground.
			Geocoder geocoder = new Geocoder(_activity, Locale.getDefault());

			String cacheKey = trip.getStartLatitude() + "#"
					+ trip.getStartLongitude();
			String startAddess = null;
			if (cache.has(cacheKey)) {
				try {
					startAddess = cache.getString(cacheKey);
				} catch (JSONException e) {
					Log.e(TAG, e.getLocalizedMessage(), e);
				}
			} else {
				try {
					List<Address> geoResults;
					geoResults = geocoder.getFromLocation(
							trip.getStartLatitude(), trip.getStartLongitude(),
							1);

					// An empty result sets a fallback label on the trip but is not cached and does
					// not set cacheModified. No rebind follows, and the lookup repeats on the next
					// bind of that trip.
					if (geoResults != null && geoResults.size() != 0) {
						startAddess = addressToString(geoResults.get(0));
						try {
							cache.put(cacheKey, startAddess);
						} catch (JSONException e) {
							Log.e(TAG, e.getLocalizedMessage(), e);
						}
						cacheModified = true;
					} else {
						startAddess = "Unknown Location";
					}
				} catch (Exception e) {
					// Geocoder failures, such as an IOException when the service is unreachable,
					// leave startAddess null, so the trip keeps its previous start address.
					Log.e(TAG, e.getLocalizedMessage(), e);
				}
			}
			if (startAddess != null) {
				// This writes to a Trip held in _trips from a background thread. The rows
				// themselves read addresses from the cache, not from the trip.
				trip.setStartAddress(startAddess);
			}
			cacheKey = trip.getStopLatitude() + "#" + trip.getStopLongitude();
			String stopAddess = null;
			if (cache.has(cacheKey)) {
				try {
					stopAddess = cache.getString(cacheKey);
				} catch (JSONException e) {
					Log.e(TAG, e.getLocalizedMessage(), e);
				}
			} else {
				try {
					List<Address> geoResults = geocoder.getFromLocation(
							trip.getStopLatitude(), trip.getStopLongitude(), 1);

					if (geoResults != null && geoResults.size() != 0) {
						stopAddess = addressToString(geoResults.get(0));
						try {
							cache.put(cacheKey, stopAddess);
						} catch (JSONException e) {
							Log.e(TAG, e.getLocalizedMessage(), e);
						}
						cacheModified = true;
					} else {
						stopAddess = "Unknown location";
					}
				} catch (Exception e) {
					Log.e(TAG, e.getLocalizedMessage(), e);
				}
			}
			if (stopAddess != null) {
				trip.setStopAddress(stopAddess);
			}
			// commit writes synchronously, which happens here off the UI thread.
			if (cacheModified) {
				PreferenceManager.getDefaultSharedPreferences(_activity).edit()
						.putString("TRIPGEOFENCECACHE", cache.toString())
						.commit();
			}
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			return null;
		}

		private String addressToString(Address addr) {
			String result = "";
			int max = addr.getMaxAddressLineIndex();
			for (int i = 0; i <= max; i++) {
				if (i > 0) {
					result = result + ", ";
				}
				result = result + addr.getAddressLine(i);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer integer) {
			super.onPostExecute(integer);
			// Rebinding reruns createTripItem, which now finds the new cache entries. Without it,
			// the row would show no address until it is bound again.
			if (cacheModified) {
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * Fetches one day's aggregate trip totals from the server for the daily recap row. The date
	 * field carries the key to onPostExecute, which runs on the UI thread.
	 */
	private class AggregateValuesAsyncTask extends AsyncTask<Date, Void, AggregateTripValues> {

		private Date date = null;
		private boolean failed = false;
		
		@Override
		protected AggregateTripValues doInBackground(Date... params) {
			AggregateTripValues aggregateValues = null;
			// Set on the worker thread and read in onPostExecute, which AsyncTask runs after
			// doInBackground returns.
			date = params[0];
			try {
				aggregateValues = CobraServerLibrary.getInstance()
						.getFLEETAggregateTripDailyByDriver(params[0]);
			} catch (CobraNetworkException e) {
				Log.d(TAG, e.getLocalizedMessage(), e);
				// The cached entry for this day is dropped on the UI thread in onPostExecute.
				failed = true;
			}
			return aggregateValues;
		}
		
		@Override
		protected void onPostExecute(AggregateTripValues result) {
			if(result != null){
				// A day already filled by an earlier task for the same date is left as it is, so
				// only the first of several tasks for one day triggers a rebind.
				if(!_aggregateTripValuesHashMap.containsKey(date)){
					_aggregateTripValuesHashMap.put(date, result);		
					notifyDataSetChanged();
				}
			} else if(failed && _aggregateTripValuesHashMap.containsKey(date)){
				_aggregateTripValuesHashMap.remove(date);
				notifyDataSetChanged();
			}
		}
		
	}
}
