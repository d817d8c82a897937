/*
 * Shows the home screen's titles in a list and, on a tap, starts the activity whose class name
 * sits at the same position in a parallel resource array.
 */
package com.mivorio.dev641155.app653382;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the playlist screens by title and opens the one tapped.
 */
public class HomeActivity extends ActionBarListDashboardActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.home);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The tapped position indexes this array, so it must keep the titles' order and have at
        // least as many entries, or the lookup throws ArrayIndexOutOfBoundsException.
        String screen = getResources().getStringArray(R.array.home_screen_classes)[position];
        // The class name resolves within this app's package; if no such activity is declared,
        // startActivity throws ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, screen));
    }
}
