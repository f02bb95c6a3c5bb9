/*
 * Static helpers used across the app: date and time formatting that reads the stored patterns from
 * Prefs on every call, error-message mapping, lookup of string resources by name, button tinting,
 * drawable-to-bitmap conversion, Encoded Polyline encoding, whole-file read and write, and unit
 * conversions. The date and time helpers create a fresh Prefs through Prefs.getAppPrefs() each
 * time, so a format change saved in preferences applies to the next call. Methods that read
 * CobraAppLib_.context need that context to be set first. Apart from the logging tag, the class
 * keeps no state.
 */
package com.tordefen.mobile.appframework;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;

import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Utils {
   private static final String TAG = Utils.class.getSimpleName();

   /**
    * Return a date parsed from a time string. Returns null if date string could not be parsed
    */
   public static Date parseDateString(String str, String fmt) {
      // Returns null when the string is null or empty, without parsing. Any exception is swallowed
      // and also gives null, including one from an invalid or null pattern. For example,
      // "28/09/2015" with "dd/MM/yyyy" parses, while "2015-09-28" with the same pattern does not
      // and yields null. The parser uses the default locale.
      Date d = null;
      if (!(str == null || str.length() == 0)) {
         try {
            SimpleDateFormat f = new SimpleDateFormat(fmt);
            d = f.parse(str);
         } catch (Exception e) {}
      }
      return d;
   }

   /**
    * Return a string with a formatted time
    */
   public static String formatTime(Date d, boolean includeSeconds) {
      String rettime = "";
      if (d != null) {
         String timeformat = "HH:mm";
         // Only the exact value "12h" picks a 12-hour pattern. Any other stored value, including
         // the default "24h", keeps 24-hour output. For example, 14:05 becomes "02:05 PM" in 12h
         // mode and "14:05" otherwise.
         String tFormat = Prefs.getAppPrefs().getTimeFormat();
         if (tFormat.equals(Prefs.TIME_FORMAT_12H)) {
            if (includeSeconds) {
               timeformat = "hh:mm:ss a";
            } else {
               timeformat = "hh:mm a";
            }
         } else {
            if (includeSeconds) {
               timeformat = "HH:mm:ss";
            }
         }
         SimpleDateFormat f = new SimpleDateFormat(timeformat);
         rettime = f.format(d);
      }
      return rettime;
   }

   /**
    * Create a Drawable from a icon code
    */
   public static TextDrawable createIconDrawable(Context ctxt, String icon, float size, int iconColor) {
      TextDrawable d = new TextDrawable(ctxt);
      d.setTextColor(iconColor);
      d.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
      // The glyph in icon is drawn as text in the app icon font, taken from the instance reached
      // through the application context.
      d.setTypeface(CobraAppLib_.getInstance_(ctxt.getApplicationContext()).getAppIconsFont());
      d.setText(icon);
      return d;
   }

   /**
    * Tint a button, with a fallback for API levels below 21
    */
   public static void tintButton(Button btn, int bgColor, int textColor) {
      btn.setTextColor(textColor);
      // From API 21 the tint goes through the AppCompat support tint list or Drawable.setTint.
      // Below that, the background must be a StateListDrawable, or the cast fails.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         if (btn instanceof AppCompatButton) {
            ((AppCompatButton) btn).setSupportBackgroundTintList(ColorStateList.valueOf(bgColor));
         } else {
            btn.getBackground().setTint(bgColor);
         }
      } else {
         // Get the background, which has been compiled to a StateListDrawable object.
         StateListDrawable buttonDrawable = (StateListDrawable) btn.getBackground().mutate();
         // Get the StateListDrawable's children
         DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) buttonDrawable.getConstantState();
         Drawable[] drawableItems = drawableContainerState.getChildren();
         for (int i = 0; i < drawableItems.length; i++) {
            Drawable container = drawableItems[i];
            if (container instanceof LayerDrawable) {
               LayerDrawable ld = (LayerDrawable) container;
               // Only LayerDrawable children that contain a layer with id mattebg are recoloured.
               // Other states keep their original look.
               GradientDrawable gd = (GradientDrawable) ld.findDrawableByLayerId(R.id.mattebg);
               if (gd != null) {
                  gd.setColor(bgColor);
               }
            }
         }
         // The mutated drawable is set back on the button so that the recoloured states are used.
         btn.setBackgroundDrawable(buttonDrawable);
      }
   }

   /**
    * Return a string with a formatted date
    */
   public static String formatDate(Date d) {
      return Utils.formatDate(d, "");
   }

   /**
    * Return a string with a formatted time
    */
   public static String formatTime(Date d) {
      // This overload uses the fixed pattern HH:mm:ss and ignores the stored 12h/24h preference,
      // unlike formatTime(Date, boolean).
      return Utils.formatTime(d, "");
   }

   /**
    * Formats a date
    */
   public static String formatDate(Date d, String nullValue) {
      String ret = nullValue;
      if (d != null) {
         // The pattern is the stored date format, which defaults to dd/MM/yyyy when none is set.
         SimpleDateFormat f = new SimpleDateFormat(Prefs.getAppPrefs().getDateFormat());
         ret = f.format(d);
      }
      return ret;
   }

   /**
    * Formats a time
    */
   public static String formatTime(Date d, String nullValue) {
      String ret = nullValue;
      if (d != null) {
         SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
         ret = f.format(d);
      }
      return ret;
   }

   /**
    * Return a "last updated" message
    */
   public static String getLastUpdateString(Date refDate) {
      String s;
      // Builds the date and time without seconds, then inserts them into the localized
      // last_updated_msg template.
      String upString = formatDateTime(refDate, false);
      s = CobraAppLib_.context.getString(R.string.last_updated_msg, upString);
      return s;
   }

   /**
    * Translate a raw exception into a more human readable error
    */
   public static String getPrettyErrorMessage(Exception x, String defaultMsg) {
      // defaultMsg is returned for a null exception, any exception that is not a
      // CobraNetworkException, and any error code not listed below. ERR_JSON and ERR_COMMAND share
      // one template that embeds the exception message. ERR_GENERIC returns the raw message, which
      // may be null.
      String msg = defaultMsg;
      if (x != null) {
         if (x instanceof CobraNetworkException) {
            CobraNetworkException ex = (CobraNetworkException) x;
            switch (ex.getErrorCode()) {
               case CobraNetworkException.ERR_NO_CONNECTION:
                  msg = CobraAppLib_.context.getString(R.string.err_no_connection);
                  break;
               case CobraNetworkException.ERR_HTTP:
                  msg = CobraAppLib_.context.getString(R.string.err_http_error);
                  break;
               case CobraNetworkException.ERR_JSON:
               case CobraNetworkException.ERR_COMMAND:
                  msg = CobraAppLib_.context.getString(R.string.err_invalid_command, ex.getMessage());
                  break;
               case CobraNetworkException.ERR_GENERIC:
                  msg = ex.getMessage();
                  break;
            }
         }
      }
      return msg;
   }

   /**
    * Return a string with a formatted date and time
    * 
    * @return A string with the format "[date] [HH:mm or hh:mm a]". Example: "28/09/2015 10:50 AM"
    */
   public static String formatDateTime(Date d, boolean includeSeconds) {
      String rettime = "";
      if (d != null) {
         // Example with the default prefs in 12h mode: without seconds the pattern is "dd/MM/yyyy
         // hh:mm a", giving "28/09/2015 10:50 AM", and with seconds it is "dd/MM/yyyy hh:mm:ss a".
         // Only the exact value "24h" selects HH:mm here, so an unknown stored value falls to
         // 12-hour output, the reverse of formatTime(Date, boolean).
         String formatStr = Prefs.getAppPrefs().getDateFormat() + " ";
         String tFormat = Prefs.getAppPrefs().getTimeFormat();
         if (Prefs.TIME_FORMAT_24H.equals(tFormat)) {
            formatStr += "HH:mm";
            if (includeSeconds) {
               formatStr += ":ss";
            }
         } else {
            formatStr += "hh:mm";
            if (includeSeconds) {
               formatStr += ":ss a";
            } else {
               formatStr += " a";
            }
         }
         SimpleDateFormat f = new SimpleDateFormat(formatStr);
         rettime = f.format(d);
      }
      return rettime;
   }

   /**
    * Conversor de density-independent pixels (dp) a píxeles reales (px)
    * 
    * @param dpValue
    *           Valor dp que se quiere transformar
    * @return px (valor en píxeles reales)
    */
   public static int dpToPx(float dpValue, Resources res) {
      final float scale = res.getDisplayMetrics().density;
      // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values. For
      // example, density 2.75 with 10 dp gives 27.5 + 0.5, which is 28 px.
      return (int) (scale * dpValue + 0.5);
   }

   /**
    * Convert a drawable into a bitmap
    * 
    * @param drawable
    *           The drawable to be converted
    * @return The bitmap resulting from the conversion
    */
   public static Bitmap drawableToBitmap(Drawable drawable) {
      Bitmap bitmap;
      // A BitmapDrawable that has a bitmap returns that same Bitmap object, with nothing drawn.
      if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
         bitmap = ((BitmapDrawable) drawable).getBitmap();
         return bitmap;
      } else {
         if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
         } else {
            // Drawables without an intrinsic size, which report -1 such as plain colour drawables,
            // are drawn into a 1x1 bitmap.
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
         }
      }
      Canvas canvas = new Canvas(bitmap);
      // This changes the bounds of the drawable passed in as a side effect of drawing it full-size
      // onto the canvas.
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
      return bitmap;

   }

   /***
    * Get application string from resources given its name. Returns the name
    * itself if no such resource exists
    */
   public static String getString(String name) {
      // Returns null if the context or name is null, returns the name unchanged when no string
      // resource has that name, and otherwise returns the resolved text. The four getString
      // overloads follow the same steps and differ only in where the context comes from and
      // whether format arguments are applied.
      String ret = null;
      Context ctxt = CobraAppLib_.context;
      if (ctxt != null && name != null) {
         Resources res = ctxt.getResources();
         if (res != null) {
            ret = name;
            int id = res.getIdentifier(name, "string", ctxt.getPackageName());
            if (id != 0) {
               ret = res.getString(id);
            }
         }
      }
      return ret;
   }

   /***
    * Get application string from resources given its name and the context
    */
   public static String getString(Context ctxt, String name) {
      String ret = null;
      if (ctxt != null && name != null) {
         Resources res = ctxt.getResources();
         if (res != null) {
            ret = name;
            int id = res.getIdentifier(name, "string", ctxt.getPackageName());
            if (id != 0) {
               ret = res.getString(id);
            }
         }
      }
      return ret;
   }

   /***
    * Get application string from resources given its name, and with parameters (format placeholders)
    */
   public static String getString(String name, Object... params) {
      String ret = null;
      Context ctxt = CobraAppLib_.context;
      if (ctxt != null && name != null) {
         Resources res = ctxt.getResources();
         if (res != null) {
            ret = name;
            int id = res.getIdentifier(name, "string", ctxt.getPackageName());
            if (id != 0) {
               // The params fill the resource's format placeholders the way String.format does.
               ret = res.getString(id, params);
            }
         }
      }
      return ret;
   }

   /***
    * Get application string from resources given its name, and with parameters (format placeholders)
    */
   public static String getString(Context ctxt, String name, Object... params) {
      String ret = null;
      if (ctxt != null && name != null) {
         Resources res = ctxt.getResources();
         if (res != null) {
            ret = name;
            int id = res.getIdentifier(name, "string", ctxt.getPackageName());
            if (id != 0) {
               ret = res.getString(id, params);
            }
         }
      }
      return ret;
   }

   /**
    * Encodes the path in the Encoded Polyline Algorithm Format. Each coordinate is scaled by 1e5
    * and rounded, then written as the difference from the previous point, with the first point
    * measured from 0,0. An empty list gives "". For example, latitude 38.5 becomes 3850000, and a
    * next point at 38.50001 adds a delta of 1.
    */
   public static String encodePolyLine(List<LatLng> path) {
      long lastLat = 0;
      long lastLng = 0;
      StringBuffer result = new StringBuffer();

      for (LatLng point : path) {
         long lat = Math.round(point.latitude * 1e5);
         long lng = Math.round(point.longitude * 1e5);

         long dLat = lat - lastLat;
         long dLng = lng - lastLng;

         encode(dLat, result);
         encode(dLng, result);

         lastLat = lat;
         lastLng = lng;
      }
      return result.toString();
   }

   private static void encode(long v, StringBuffer result) {
      // This zigzag step moves the sign into the lowest bit so the value is non-negative. For
      // example, 1 becomes 2, and -1 becomes ~(-2), which is 1.
      v = v < 0 ? ~(v << 1) : v << 1;
      // The value is written in 5-bit chunks, lowest first. Every chunk except the last carries
      // the continuation bit 0x20, and 63 is added to each so the result is printable ASCII. For
      // example, 2 becomes 'A' (65) and 1 becomes '@' (64).
      while (v >= 0x20) {
         result.append(Character.toChars((int) ((0x20 | v & 0x1f) + 63)));
         v >>= 5;
      }
      result.append(Character.toChars((int) (v + 63)));
   }

   public static void writeFile(File mediaFile, byte[] data) throws Exception {
      // The file must have a parent path, because new File(null) throws. A missing directory tree
      // is created, and any existing file is deleted before it is rewritten. The results of mkdirs
      // and delete are not checked.
      File dir = new File(mediaFile.getParent());
      if (!dir.exists()) {
         dir.mkdirs();
      }
      if (mediaFile.exists()) {
         mediaFile.delete();
      }
      FileOutputStream fo = new FileOutputStream(mediaFile);
      fo.write(data);
      fo.flush();
      fo.close();
   }

   public static byte[] readFile(File mediaFile) throws Exception {
      // Reads the file in 16 KB chunks until read returns -1 or 0, then returns all the bytes as
      // one array. An empty file gives an empty array.
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      FileInputStream f = new FileInputStream(mediaFile);
      byte[] buff = new byte[16 * 1024];
      int n = 0;
      do {
         n = f.read(buff);
         if (n > 0) {
            bs.write(buff, 0, n);
         }
      } while (n > 0);
      f.close();
      return bs.toByteArray();
   }

   /** Transforma dimensiones en dips a dimensiones en píxeles. */
   public static float getPixelDimensionByDip(float dip, Context context) {
      // A null context gives 0 instead of a conversion.
      if (context != null) {
         final android.content.res.Resources r = context.getResources();
         return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
      } else {
         return 0.0f;
      }
   }

   public static Float convertCelsiusToFahrenheit(Float celsius) {
      Float fahrenheit = null;
      // A null input returns null. Otherwise the result is C * 1.8 + 32, so 25 °C gives 77 °F.
      if (celsius != null) {
         try {
            fahrenheit = celsius * 1.8F + 32.0F;
         } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
         }
      }
      return fahrenheit;
   }

   public static Float convertKmToMiles(Float distanceInKm) {
      Float miles = null;
      if (distanceInKm != null) {
         try {
            // Uses 1.61 km per mile, so 161 km gives 100 miles. A null input returns null.
            miles = distanceInKm / 1.61F;
         } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
         }
      }
      return miles;
   }

   public static Float convertLitresToGallons(Float litres) {
      Float gallons = null;
      // A null input returns null. For example, 10 litres gives about 2.2 gallons.
      if (litres != null) {
         try {
            // One imperial gallon is 4.54609 litres
            gallons = litres / 4.54609F;
         } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
         }
      }
      return gallons;
   }

}
