/*
 * Shows the game settings screen built from an XML resource and keeps each setting's summary
 * showing its current value. onResume fills every summary and then registers a change listener,
 * which onPause removes, so live updates only arrive while the screen is visible. List settings
 * with readable choices show the chosen entry text. The nickname and the three start settings show
 * the stored string, with defaults BlockFighter and 0.
 */
package com.talrelor.blockfighter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class GamePreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private EditTextPreference nicknamePref;
	/**
	 * Each field is looked up in onCreate under the same key that onSharedPreferenceChanged tests.
	 */
	private ListPreference controlHandPref, buttonSizePref, buttonMarginPref,
							singleStartPref, singleFightStartPref,
							singleFightAiSpeedPref, doubleFightStartPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.game_preferences);
		// The casts assume the XML declares each key with this preference type.
		nicknamePref = (EditTextPreference) getPreferenceScreen().findPreference("nickname");
		controlHandPref = (ListPreference) getPreferenceScreen().findPreference("controlhand");
		buttonSizePref = (ListPreference) getPreferenceScreen().findPreference("buttonsize");
		buttonMarginPref = (ListPreference) getPreferenceScreen().findPreference("buttonmargin");
		
		singleStartPref = (ListPreference) getPreferenceScreen().findPreference("singlestart");
		singleFightStartPref = (ListPreference) getPreferenceScreen().findPreference("singlefightstart");
		singleFightAiSpeedPref = (ListPreference) getPreferenceScreen().findPreference("singlefightaispeed");
		doubleFightStartPref = (ListPreference) getPreferenceScreen().findPreference("doublefightstart");
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Summaries are set before the listener is registered, so changes made while the screen
		// was paused still show.
		nicknamePref.setSummary(""+getPreferenceScreen().getSharedPreferences().getString("nickname", "BlockFighter"));
		// getEntry gives the readable text of the selected value rather than the stored string.
		controlHandPref.setSummary(controlHandPref.getEntry());
		buttonSizePref.setSummary(buttonSizePref.getEntry());
		buttonMarginPref.setSummary(buttonMarginPref.getEntry());
		
		singleStartPref.setSummary(""+getPreferenceScreen().getSharedPreferences().getString("singlestart", "0"));
		singleFightStartPref.setSummary(""+getPreferenceScreen().getSharedPreferences().getString("singlefightstart", "0"));
		singleFightAiSpeedPref.setSummary(singleFightAiSpeedPref.getEntry());
		doubleFightStartPref.setSummary(""+getPreferenceScreen().getSharedPreferences().getString("doublefightstart", "0"));
		
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Only the eight keys below update a summary. Any other key is ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Update the summary of the changed preference
		if (key.equals("nickname")) {
			nicknamePref.setSummary(sharedPreferences.getString(key, "BlockFighter"));
		} else if (key.equals("controlhand")) {
			controlHandPref.setSummary(controlHandPref.getEntry());
		} else if (key.equals("buttonsize")) {
			buttonSizePref.setSummary(buttonSizePref.getEntry());
		} else if (key.equals("buttonmargin")) {
			buttonMarginPref.setSummary(buttonMarginPref.getEntry());
		} else if (key.equals("singlestart")) {
			singleStartPref.setSummary(""+sharedPreferences.getString(key, "0"));
		} else if (key.equals("singlefightstart")) {
			singleFightStartPref.setSummary(""+sharedPreferences.getString(key, "0"));
		} else if (key.equals("singlefightaispeed")) {
			singleFightAiSpeedPref.setSummary(singleFightAiSpeedPref.getEntry());
		} else if (key.equals("doublefightstart")) {
			doubleFightStartPref.setSummary(""+sharedPreferences.getString(key, "0"));
		}
	}
}
