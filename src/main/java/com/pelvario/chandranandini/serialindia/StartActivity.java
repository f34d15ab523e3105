/*
 * Turns the title resources into strings and shows them in a ListView built in code. A tap starts
 * the activity named by the SCREENS entry at that position, resolved by class name within the
 * app's package.
 */
package com.pelvario.chandranandini.serialindia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start screen: lists the ten audio screens by their titles and opens the one tapped.
 */
public class StartActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * SCREENS and TITLES must stay parallel: the row at index i shows TITLES[i] and opens
	 * SCREENS[i].
	 */
	static final String[] SCREENS = { "Audio259663", "Audio259665", "Audio259666", "Audio259668",
			"Audio259669", "Audio259670", "Audio259672", "Audio259674", "Audio259675", "Audio259676" };
	static final int[] TITLES = { R.string.Audio259663_activity_title, R.string.Audio259665_activity_title,
			R.string.Audio259666_activity_title, R.string.Audio259668_activity_title,
			R.string.Audio259669_activity_title, R.string.Audio259670_activity_title,
			R.string.Audio259672_activity_title, R.string.Audio259674_activity_title,
			R.string.Audio259675_activity_title, R.string.Audio259676_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The class is named by a string, so a SCREENS entry with no such activity fails only when
		// its row is tapped.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}
}
