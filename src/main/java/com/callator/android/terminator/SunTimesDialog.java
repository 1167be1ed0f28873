/*
 * Shows sunrise, solar noon and sunset times in a dialog whose title is a given date or a default
 * title. The caller passes the values through setSunTimes, onStart copies them into the views, and
 * onSaveInstanceState keeps them when the system recreates the dialog.
 */
package com.callator.android.terminator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SunTimesDialog extends DialogFragment {
	TextView mSunriseView;
	TextView mSolarNoonView;
	TextView mSunsetView;
	Button mDismissButton;
	String mDefaultTitle;
	String mTitle;
	
	String mSunrise;
	String mSolarNoon;
	String mSunset;
	
	AlertDialog mDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog that the system recreates, as on rotation, gets its times and title back from
		// the saved state, since setSunTimes is not called for it.
		if (savedInstanceState != null) {
			setSunTimes(savedInstanceState.getString("sunrise"), savedInstanceState.getString("solarnoon"),
					savedInstanceState.getString("sunset"), savedInstanceState.getString("title"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("sunrise", mSunrise);
		outState.putString("solarnoon", mSolarNoon);
		outState.putString("sunset", mSunset);
		outState.putString("title", mTitle);
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.sun_times_dialog, null);
        mSunriseView = (TextView)view.findViewById(R.id.sunrise);
        mSolarNoonView = (TextView)view.findViewById(R.id.solarnoon);
        mSunsetView = (TextView)view.findViewById(R.id.sunset);
        

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
        	.setIcon(R.drawable.sunset_icon);

        // Read here because a resource string needs the fragment to be attached to an activity.
        mDefaultTitle = getString(R.string.dialog_st_title);

        dialog.setView(view)
	        .setNeutralButton(R.string.btn_close,
	            new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				}
	        );
        
        return dialog.create();
    }

    /**
     * A null date selects mDefaultTitle, which is still null if onCreateDialog has not run yet;
     * onStart fills in the default in that case.
     */
    public void setSunTimes(String sunrise, String solarNoon, String sunset, String date) {
    	mSunrise = sunrise;
    	mSolarNoon = solarNoon;
    	mSunset = sunset;
    	
    	if( date == null )
    		mTitle = mDefaultTitle;
    	else
    		mTitle = date;
    }
    
    @Override
	public void onStart() {
		// onCreateDialog runs before onStart, so the view fields are assigned by now; null times
		// show as empty text.
		mSunriseView.setText(mSunrise);
		mSolarNoonView.setText(mSolarNoon);
		mSunsetView.setText(mSunset);
		// Covers a title set while the default was not yet known, or a saved state that held no
		// title.
		if( mTitle == null )
			mTitle = mDefaultTitle;
		getDialog().setTitle(mTitle);
		super.onStart();
	}
}
