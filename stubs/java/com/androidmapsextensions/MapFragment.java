// Stand-in for android-maps-extensions' MapFragment: shows the stand-in GoogleMap's plain view.
package com.androidmapsextensions;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private GoogleMap map_;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map_ = new GoogleMap(inflater.getContext());
        return map_.view_;
    }

    /** Hands the map to the callback on the main thread, once the fragment's view exists. */
    public void getExtendedMapAsync(final OnMapReadyCallback callback) {
        // Called before onCreateView, this hands the callback a null map, whereas the library's
        // callback always receives a map.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map_);
            }
        });
    }
}
