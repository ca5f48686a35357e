/*
 * Reads the app's own declared activities from the package manager, leaves itself out, and lists
 * the labels of the rest. The stations and titles lists are filled in the same order, so a tapped
 * row's position picks the class name to start.
 */
package com.mivorio.dev396765.app379971;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the stations the app declares, each under its title, and a tap opens one.
 */
public class LauncherActivity extends ListActivity {

    private final List<String> stations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        try {
            PackageManager packages = getPackageManager();
            for (ActivityInfo activity : packages.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Comparing with this class's name keeps the launcher out of its own list.
                if (!activity.name.equals(getClass().getName())) {
                    stations.add(activity.name);
                    titles.add(activity.loadLabel(packages).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail, so a failure ends the
            // screen with an unchecked exception.
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        startActivity(new Intent().setClassName(this, stations.get(position)));
    }
}
