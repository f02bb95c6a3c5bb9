// Stand-in for Google Maps (com.google.android.gms.maps.MapFragment), which no registry serves: a framework fragment that hands over its map through getMapAsync and shows it plainly: a background by map type, its lines and markers around the camera, and a panel listing the markers' titles and snippets.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * Draws no map tiles, and it places points by a flat projection rather than the Web Mercator one
 * the real map uses.
 */
public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext()) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? 0xFF4E5D45 : 0xFFE0E0E0);
                CameraPosition cam = map.getCameraPosition();
                // 256·2^zoom pixels span 360 degrees of longitude, and latitude gets the same
                // linear scale, so shapes away from the equator differ from the real map; at zoom
                // 2 one degree is about 2.8 px.
                float scale = (float) (256 * Math.pow(2, cam.zoom) / 360), cx = getWidth() / 2f, cy = getHeight() / 2f;
                // A fixed 8 px stroke, whatever width the PolylineOptions gave.
                paint.setStrokeWidth(8);
                for (Polyline line : map.getPolylines()) {
                    paint.setColor(line.getColor());
                    List<LatLng> pts = line.getPoints();
                    for (int i = 1; i < pts.size(); i++) {
                        canvas.drawLine(x(pts.get(i - 1), cam, scale, cx), y(pts.get(i - 1), cam, scale, cy), x(pts.get(i), cam, scale, cx), y(pts.get(i), cam, scale, cy), paint);
                    }
                }
                float density = getResources().getDisplayMetrics().density, line = 16 * density, top = getHeight() - map.getMarkers().size() * 2 * line - 12 * density;
                paint.setTextSize(12 * density);
                for (Marker m : map.getMarkers()) {
                    float mx = x(m.getPosition(), cam, scale, cx), my = y(m.getPosition(), cam, scale, cy);
                    if (m.getIcon() != null) {
                        Bitmap b = m.getIcon().getBitmap();
                        canvas.drawBitmap(b, mx - b.getWidth() / 2f, my - b.getHeight(), paint);
                    }
                    paint.setColor(0xFF000000);
                    canvas.drawCircle(mx, my, 3 * density, paint);
                }
                if (map.getMarkers().isEmpty()) return;
                paint.setColor(0xE6FFFFFF);
                canvas.drawRect(4 * density, top - 4 * density, getWidth() * 0.7f, top + map.getMarkers().size() * 2 * line + 8 * density, paint);
                for (int i = 0; i < map.getMarkers().size(); i++) {
                    Marker m = map.getMarkers().get(i);
                    if (m.getIcon() != null) {
                        Bitmap b = m.getIcon().getBitmap();
                        float w = 1.6f * line * b.getWidth() / b.getHeight();
                        canvas.drawBitmap(b, null, new RectF(6 * density + (1.6f * line - w) / 2, top + 2 * i * line, 6 * density + (1.6f * line + w) / 2, top + (2 * i + 2) * line), paint);
                    }
                    paint.setColor(0xFF000000);
                    canvas.drawText(m.getTitle() == null ? "" : m.getTitle(), 10 * density + 1.6f * line, top + (2 * i + 1) * line, paint);
                    canvas.drawText(m.getSnippet() == null ? "" : m.getSnippet().replace('\n', ' '), 10 * density + 1.6f * line, top + (2 * i + 2) * line - 4 * density, paint);
                }
            }
        };
    }

    private static float x(LatLng p, CameraPosition cam, float scale, float cx) {
        return cx + (float) (p.longitude - cam.target.longitude) * scale;
    }

    private static float y(LatLng p, CameraPosition cam, float scale, float cy) {
        return cy - (float) (p.latitude - cam.target.latitude) * scale;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
