/*
 * Switches its preference manager to the wallpaper's named preferences file before inflating the
 * screen, so each preference binds to and writes the file the engine reads.
 */
package com.dorsarel.beer_livewallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, opened from the wallpaper picker. It writes the preferences
 * that the running engine listens to.
 */
public class WallpaperSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(Wallpaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.wallpapersettings);
	}
}
