package com.mivorio.dev396765.app379971;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the stations, and a tap opens one.
 */
public class LauncherActivity extends ListActivity {

    static final Class<?>[] STATIONS = {
            Radio69247.class,
    };
    private static final int[] TITLES = {
            R.string.Radio69247_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) titles[i] = getString(TITLES[i]);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        startActivity(new Intent(this, STATIONS[position]));
    }
}
