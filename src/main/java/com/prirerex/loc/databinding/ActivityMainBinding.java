package com.prirerex.loc.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prirerex.loc.R;

import org.osmdroid.views.MapView;

/** The view binding of res/layout/activity_main.xml: a field per id. */
public final class ActivityMainBinding {
    private final FrameLayout rootView;
    public final EditText searchInput;
    public final Button searchButton;
    public final Button settingsButton;
    public final TextView statusText;
    public final TextView licenseText;
    public final MapView map;
    public final ListView resultList;
    public final LinearLayout emptyState;
    public final TextView emptyMessage;
    public final Button exportButton;

    private ActivityMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        searchInput = rootView.findViewById(R.id.searchInput);
        searchButton = rootView.findViewById(R.id.searchButton);
        settingsButton = rootView.findViewById(R.id.settingsButton);
        statusText = rootView.findViewById(R.id.statusText);
        licenseText = rootView.findViewById(R.id.licenseText);
        map = rootView.findViewById(R.id.map);
        resultList = rootView.findViewById(R.id.resultList);
        emptyState = rootView.findViewById(R.id.emptyState);
        emptyMessage = rootView.findViewById(R.id.emptyMessage);
        exportButton = rootView.findViewById(R.id.exportButton);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
