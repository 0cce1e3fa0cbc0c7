// Stand-in for Google Maps (com.google.android.gms.maps.SupportMapFragment; the served
// play-services-maps is AndroidX only, this one is a support-library Fragment). Its view is a
// blank frame that draws no map; dragging a finger over it scrolls the camera as on the real
// map. The GoogleMap exists from the creation of the view until its destruction.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext());
        map = new GoogleMap(surface);
        surface.map = map;
        for (OnMapReadyCallback callback : waitingCallbacks) {
            deliver(callback);
        }
        waitingCallbacks.clear();
        return surface;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /**
     * The map, or null while the fragment has no view (deprecated in the real library in favour of
     * getMapAsync).
     */
    @Deprecated
    public final GoogleMap getMap() {
        return map;
    }

    /**
     * Hands the map to the callback on the main thread, later rather than from inside this call,
     * as soon as the fragment's view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            deliver(callback);
        } else {
            waitingCallbacks.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    callback.onMapReady(map);
                } else {
                    waitingCallbacks.add(callback);
                }
            }
        });
    }

    /**
     * The map's view: it draws nothing and turns finger drags into camera scrolls.
     */
    private static class MapSurface extends FrameLayout {
        GoogleMap map;
        private float lastX;
        private float lastY;

        MapSurface(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                    if (map != null && (dx != 0 || dy != 0)) {
                        // The map follows the finger, so the camera moves the other way.
                        map.moveCamera(CameraUpdateFactory.scrollBy(-dx, -dy));
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
