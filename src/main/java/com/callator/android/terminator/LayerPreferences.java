/*
 * Shows the map-layer preference screen and logs every changed preference key as an analytics
 * event. onCreate picks one of two layer layouts and registers the activity as a listener on the
 * default shared preferences, and onDestroy unregisters it.
 */
package com.callator.android.terminator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

public class LayerPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	SharedPreferences mPrefs;
	Context mCtx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Devices whose memory class is 32 or more get the full layers layout; the others get the
        // older variant.
        if (Main.sMemoryClass >= 32)
        	addPreferencesFromResource(R.xml.layers);
        else
        	addPreferencesFromResource(R.xml.layers_old_android);
        mCtx = this;
        setTitle("Layers");
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// A finished screen stops listening, so each change is logged once.
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		FlurryAgent.onEvent("Layer_changed="+key);
	}
}
