/*
 * Binds a running engine, opens the settings activity that the picker names, and changes two
 * preferences through the screen's list, checking each value in the shared preferences and in the
 * engine's fields. Each click idles the main looper so dialogs and change callbacks finish before
 * the asserts.
 */
package com.dorsarel.beer_livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen that the picker opens writes the preferences that a running engine takes. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {

	@Test
	public void screenWritesSettingsThatTheRunningEngineTakes() throws Exception {
		Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) new WallpaperHost().bind().engine;
		PreferenceActivity settings = (PreferenceActivity) WallpaperHost.openSettings();
		SharedPreferences prefs = settings.getPreferenceManager().getSharedPreferences();
		ListView list = settings.getListView();
		// Gives the list child views, so getChildAt in click has a row to pass.
		shadowOf(list).populateItems();

		click(list, settings.findPreference("show_drops"));
		assertFalse(prefs.getBoolean("show_drops", true));
		assertFalse(engine.SETTINGS_Drops);

		LevelPreference level = (LevelPreference) settings.findPreference("level");
		click(list, level);
		// Nothing is stored yet, so the bar shows the fallback 90.
		assertEquals(90, level.seekBar.getProgress());
		level.seekBar.setProgress(30);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, prefs.getInt("level", 90));
		assertEquals(30, engine.SETTINGS_LEVEL);
	}

	static void click(ListView list, Object preference) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches by identity; a preference not in the adapter is never clicked, and only the
			// asserts after show it.
			if (list.getAdapter().getItem(i) == preference) list.performItemClick(list.getChildAt(i), i, i);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
