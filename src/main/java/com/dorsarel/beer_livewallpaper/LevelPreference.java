/*
 * A dialog preference for the stored liquid level: its view is a SeekBar from 0 to 100 filled from
 * the persisted int, and only a positive close that the change listener accepts writes the bar's
 * position back.
 */
package com.dorsarel.beer_livewallpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * The liquid level in percent, 0 to 100, picked on a SeekBar and stored as an int.
 */
public class LevelPreference extends DialogPreference {

	SeekBar seekBar;

	public LevelPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// A dialog with its own view shows no message unless it is set here.
		builder.setMessage(getDialogMessage());
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		seekBar.setMax(100);
		// 90 is the level that the engine reads when none is stored.
		seekBar.setProgress(getPersistedInt(90));
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// A cancel or a listener veto writes nothing, so the stored level stays as it was.
		if (positiveResult && callChangeListener(seekBar.getProgress())) {
			persistInt(seekBar.getProgress());
		}
	}
}
