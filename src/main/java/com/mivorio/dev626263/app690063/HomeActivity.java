/*
 * Builds a list of section titles from an array of fully qualified activity class names and starts
 * the matching activity when one is tapped. Each title is read from a string resource named after
 * the class's simple name plus "_activity_title", looked up by name at run time. A position in the
 * list is the same as a position in the class array.
 */
package com.mivorio.dev626263.app690063;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sections of R.array.activity_000_classes by their titles and opens the
 * one tapped.
 */
public class HomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            // Example: a class named PlayerActivity in any package reads the string
            // PlayerActivity_activity_title. If that string is missing, getIdentifier returns 0
            // and getString throws.
            String simpleName = classes[i].substring(classes[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(R.id.sections);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(HomeActivity.this, classes[position]));
            }
        });
    }
}
