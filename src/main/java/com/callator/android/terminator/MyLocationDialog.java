/*
 * Shows the user's latitude, longitude and optional grid text in an alert dialog with a single
 * close button. The caller passes the three strings through setMyLocation. onSaveInstanceState and
 * onCreate carry them across recreation. onCreateDialog inflates the layout and keeps the views,
 * and onStart later copies the strings into them. A row for the grid appears only when a grid
 * string is present.
 */
package com.callator.android.terminator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

public class MyLocationDialog extends DialogFragment {
	
	// Objects
	TextView mLatitudeView;
	TextView mLongitudeView;
	TableRow mGridRow;
	TextView mGridView;
	Button mDismissButton;

	// Data
	String mLatitude;
	String mLongitude;
	String mGrid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog that the system recreates, as on rotation, gets its location back from the
		// saved state, since setMyLocation is not called for it.
		if (savedInstanceState != null) {
			setMyLocation(savedInstanceState.getString("latitude"), savedInstanceState.getString("longitude"), savedInstanceState.getString("grid"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads back, or a recreated dialog shows empty
		// fields.
		outState.putString("latitude", mLatitude);
		outState.putString("longitude", mLongitude);
		outState.putString("grid", mGrid);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.my_location_dialog, null);
		// These views are kept in fields because onStart fills them, and the DialogFragment
		// lifecycle runs onCreateDialog before onStart.
		mLatitudeView = (TextView) v.findViewById(R.id.latitude);
		mLongitudeView = (TextView) v.findViewById(R.id.longitude);
		mGridRow = (TableRow) v.findViewById(R.id.grid_row);
		mGridView = (TextView) v.findViewById(R.id.grid);

		AlertDialog.Builder mb = new AlertDialog.Builder(getActivity());
		mb.setIcon(R.drawable.location_dialog_icon);
		mb.setTitle(R.string.dialog_my_l_title);
		mb.setView(v);
		mb.setNeutralButton(R.string.btn_close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Dismissing the fragment, not just the dialog, removes it from the
						// fragment manager too.
						dismiss();
					}
				});

		return mb.create();
	}

	public void setMyLocation(String lat, String lon, String grid) {
		mLatitude = lat;
		mLongitude = lon;
		mGrid = grid;
	}

	@Override
	public void onStart() {
		mLatitudeView.setText(mLatitude);
		mLongitudeView.setText(mLongitude);
		mGridView.setText(mGrid);
		// Handle visibility of Grid entry
		if (TextUtils.isEmpty(mGrid)) {
			// A null or empty grid hides the whole row, label included, so no blank grid entry
			// shows.
			mGridRow.setVisibility(View.GONE);
		} else {
			mGridRow.setVisibility(View.VISIBLE);
			mGridView.setText(mGrid);
		}
		super.onStart();
	}
}
