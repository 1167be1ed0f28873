/*
 * Lets the user choose between automatic and manual location, and edit the manual latitude,
 * longitude and grid while the three are kept in step. The public setters or the saved state
 * supply the strings and flags, and onStart copies them into the views and validates them. Text
 * watchers store each edit, validate it, and derive the other fields from it. A valid latitude or
 * longitude recomputes the grid through Utilities.latLongToGrid, and a valid grid recomputes both
 * coordinates through gridToLatLong. The Set button writes the mode and the manual location to
 * Main's preferences and calls checkLocationChange, but only when all three validity flags hold.
 */
package com.callator.android.terminator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class LocationSetDialog extends DialogFragment {
	/**
	 * This colour goes on the row of the selected mode, and the unselected colour goes on the
	 * other row; setManualPrefColors swaps them.
	 */
	static int COLOR_LOCATION_MODE_SELECTED = 0xff106010;

	static int COLOR_LOCATION_MODE_UNSELECTED = 0xff303030;
	
	/**
	 * An ARGB value of 0 is fully transparent, so a valid manual row shows no tint.
	 */
	static int COLOR_MANUAL_LOCATION_VALID = 0;
	
	static int COLOR_MANUAL_LOCATION_INVALID = 0xff601010;
	
	// Auto Location Views
	TableRow mAutoView;
	TextView mAutoLatitudeView;
	TextView mAutoLongitudeView;
	TextView mAutoGridView;
	TableRow mAutoGridRow;
	
	// Manual Location Views
	TableRow mManualView;
	TableRow mManualLatitudeRow;
	TableRow mManualLongitudeRow;
	TableRow mManualGridRow;
	EditText mManualLatitudeView;
	EditText mManualLongitudeView;
	EditText mManualGridView;
	
	// Buttons    
	Button mAutoSelectButton;
	Button mManualSelectButton;
	
	// Manual Location Data
	String mManualLatitude;
	String mManualLongitude;
	String mManualGrid;

	// Auto Location Data
	String mAutoLatitude;
	String mAutoLongitude;
	String mAutoGrid;

	// Manual History
	String mOldManualLatitude;
	String mOldManualLongitude;
	String mOldManualGrid;
	/**
	 * Each validate method rewrites its own flag, and the Set listener needs all three to be true.
	 */
	boolean mValidManualLatitude;
	boolean mValidManualLongitude;
	boolean mValidManualGrid;
	
	// Location status
	boolean mPrefManualLocation;
	
	// User Preferences
	boolean mPrefShowGrid;

	Utilities mUtil;

	/**
	 * The listener is kept in a field so that the button handler installed in onStart can call it
	 * directly.
	 */
	DialogInterface.OnClickListener mSetLocationListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUtil = new Utilities(getActivity());
		// The flags start true, and onStart re-validates every field, so they match the shown text
		// before any click.
		mValidManualGrid = true;
		mValidManualLongitude = true;
		mValidManualLatitude = true;
		// A dialog that the system recreates, as on rotation, gets its fields back from the saved
		// state, since the setters are not called for it.
		if (savedInstanceState != null) {
			mManualLatitude = savedInstanceState.getString("manual_latitude");
			mManualLongitude = savedInstanceState.getString("manual_longitude");
			mManualGrid = savedInstanceState.getString("manual_grid");
			setAutoLocation(savedInstanceState.getString("auto_latitude"), savedInstanceState.getString("auto_longitude"), savedInstanceState.getString("auto_grid"));
			setPrefs(savedInstanceState.getBoolean("manual_location"), savedInstanceState.getBoolean("show_grid"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("manual_latitude", mManualLatitude);
		outState.putString("manual_longitude", mManualLongitude);
		outState.putString("manual_grid", mManualGrid);
		outState.putString("auto_latitude", mAutoLatitude);
		outState.putString("auto_longitude", mAutoLongitude);
		outState.putString("auto_grid", mAutoGrid);
		outState.putBoolean("manual_location", mPrefManualLocation);
		outState.putBoolean("show_grid", mPrefShowGrid);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.location_set_dialog, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setIcon(R.drawable.location_dialog_icon);
		alert.setTitle(R.string.dialog_locationset_title);
		alert.setView(v);

		alert.setPositiveButton(R.string.btn_set_location, mSetLocationListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// If all fields are valid, the dialog saves, asks Main to check for a location
				// change, and dismisses itself. Otherwise it shows a toast and stays open.
				if(mValidManualLatitude && mValidManualLongitude && mValidManualGrid){
					editPreferences();
					((Main) getActivity()).checkLocationChange();
					dismiss();
				} else {
					Toast.makeText(getActivity(), R.string.toast_manual_location_error, Toast.LENGTH_LONG).show();
				}
			}
		});

		alert.setNegativeButton(R.string.btn_cancel_set_location, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dismiss();
			}
		});

		mAutoView = (TableRow) v.findViewById(R.id.auto_location_row);
		mAutoLatitudeView = (TextView) v.findViewById(R.id.auto_latitude);
		mAutoLongitudeView = (TextView) v.findViewById(R.id.auto_longitude);
		mAutoGridView = (TextView) v.findViewById(R.id.auto_grid);
		mAutoGridRow = (TableRow) v.findViewById(R.id.auto_grid_row);
		mManualView = (TableRow) v.findViewById(R.id.manual_location_row);
		mManualLatitudeRow = (TableRow) v.findViewById(R.id.manual_latitude_row);
		mManualLongitudeRow = (TableRow) v.findViewById(R.id.manual_longitude_row);
		mManualGridRow = (TableRow) v.findViewById(R.id.manual_grid_row);
		mManualLatitudeView = (EditText) v.findViewById(R.id.manual_latitude);
		mManualLatitudeView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String latStr = s.toString();	
				// Text equal to the stored string is ignored. Code that stores a value and then
				// sets the field therefore does not re-enter this handler, which stops the
				// latitude, longitude and grid watchers from triggering each other.
				if (!latStr.equals(mManualLatitude)){
					 mManualLatitude = latStr;
					 // Only a latitude in range drives the grid; a bad one just tints its row.
					 if(validateManualLatitude()) manualLatitudeChanged();
				}
			}
		});
		mManualLongitudeView = (EditText) v.findViewById(R.id.manual_longitude);
		mManualLongitudeView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String lonStr = s.toString();	
				if (!lonStr.equals(mManualLongitude)){
					 mManualLongitude = lonStr;
					 // As with latitude, only a longitude in range recomputes the grid.
					 if(validateManualLongitude()) manualLongitudeChanged();
				}
			}
		});
		mManualGridView = (EditText) v.findViewById(R.id.manual_grid);
		mManualGridView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String gridStr = s.toString();	
				if (!gridStr.equals(mManualGrid)){
					 mManualGrid = gridStr;
					 // A valid grid rewrites both coordinate fields.
					 if(validateManualGrid()) manualGridChanged();
				}
			}
		});
		mAutoSelectButton = (Button) v.findViewById(R.id.auto_location_select);
		mAutoSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking a mode changes only the in-memory flag and the row colours; it reaches
				// preferences only when Set succeeds.
				mPrefManualLocation = false;
				setManualPrefColors();
			}
		});
		mManualSelectButton = (Button) v.findViewById(R.id.manual_location_select);
		mManualSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPrefManualLocation = true;
				setManualPrefColors();
			}
		});

		return alert.create();
	}

	/**
	 * Set Data
	 */
	public void setManualLocation(double latitude, double longitude, String grid) {
		// The values are narrowed to float before becoming text, so the fields hold float
		// precision, the same type the grid conversions parse and return.
		mManualLatitude = String.valueOf((float)latitude);
		mManualLongitude = String.valueOf((float)longitude);
		mManualGrid = grid;
	}

	public void setAutoLocation(String latitude, String longitude, String grid) {
		mAutoLatitude = latitude;
		mAutoLongitude = longitude;
		mAutoGrid = grid;
	}

	public void setPrefs(boolean manualLocation, boolean showGrid) {
		mPrefManualLocation = manualLocation;
		mPrefShowGrid = showGrid;
	}
	
	// Lifecycle
	@Override
	public void onStart() {
		super.onStart();
		// The Set button calls the listener itself, so that the dialog is not dismissed when the
		// listener refuses invalid fields; the listener dismisses it after a save.
		final AlertDialog dialog = (AlertDialog) getDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSetLocationListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			}
		});
		// Setting these texts fires the watchers, but the texts equal the stored strings, so the
		// watchers return without changes.
		mAutoLatitudeView.setText(mAutoLatitude);
		mAutoLongitudeView.setText(mAutoLongitude);
		mManualLatitudeView.setText(mManualLatitude);
		mManualLongitudeView.setText(mManualLongitude);
		// The grid rows are shown only when the grid preference is on. Otherwise both rows are
		// hidden and the grid field's text is not set here.
		if (mPrefShowGrid) {
			mAutoGridView.setText(mAutoGrid);
			mManualGridView.setText(mManualGrid);
			mAutoGridRow.setVisibility(View.VISIBLE);
			mManualGridRow.setVisibility(View.VISIBLE);
		} else {
			mAutoGridRow.setVisibility(View.GONE);
			mManualGridRow.setVisibility(View.GONE);
		}
		setManualPrefColors();
		mOldManualLatitude = mManualLatitude;
		mOldManualLongitude = mManualLongitude;
		mOldManualGrid = mManualGrid;
		// This validation tints the rows and sets the flags from the supplied values, so Set works
		// on an unedited dialog.
		validateManualLocation();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// Text change handlers
	private void manualLatitudeChanged() {
		float lat;
		float lon;
		try {
			lat = Float.parseFloat(mManualLatitude);
			lon = Float.parseFloat(mManualLongitude);
		} catch (NumberFormatException e) {
			// the other coordinate is not a number yet
			return;
		}
		// The grid field is replaced only when the conversion returns non-empty text. Otherwise
		// the old grid stays.
		String g = mUtil.latLongToGrid(lat, lon, true);
		if(!TextUtils.isEmpty(g)) {
			mManualGrid = g;
			mManualGridView.setText(g);
			// The grid watcher skips a text that the field already holds, so the new grid is
			// validated here.
			validateManualGrid();
		}
	}

	private void manualLongitudeChanged() {
		// A change to either coordinate recomputes the grid from both of them.
		manualLatitudeChanged();
	}

	private void manualGridChanged() {
		float[] ll = mUtil.gridToLatLong(mManualGrid, true);
		// The coordinate fields are replaced only when both returned values are non-zero.
		if(ll[0] != 0 && ll[1] != 0) {
			mManualLatitude = String.valueOf(ll[0]);
			mManualLatitudeView.setText(mManualLatitude);
			mManualLongitude = String.valueOf(ll[1]);
			mManualLongitudeView.setText(mManualLongitude);
			// As for the grid above, the watchers skip these texts, so they are validated here.
			validateManualLatitude();
			validateManualLongitude();
		}
	}       

	/**
	 * Exactly one of the two mode rows carries the selected colour at any time.
	 */
	private void setManualPrefColors() {
		if (mPrefManualLocation) {
			mAutoView.setBackgroundColor(COLOR_LOCATION_MODE_UNSELECTED);
			mManualView.setBackgroundColor(COLOR_LOCATION_MODE_SELECTED);
		} else {
			mAutoView.setBackgroundColor(COLOR_LOCATION_MODE_SELECTED);
			mManualView.setBackgroundColor(COLOR_LOCATION_MODE_UNSELECTED);
		}
	}

	/**
	 * Manual Location Validation
	 */
	private boolean validateManualLocation(){
		// The && stops at the first failure. For example, if the latitude is invalid, longitude
		// and grid are not checked, so their flags and tints keep their earlier state.
		return (validateManualLatitude() && validateManualLongitude() && validateManualGrid());	
	}

	/**
	 * Manual Latitude Validation
	 */
	private boolean validateManualLatitude(){
		// Any parse failure, such as empty text, letters or null, leaves valid false and tints the
		// row. The range is inclusive: "90" passes and "90.1" fails. "NaN" parses but fails both
		// comparisons.
		boolean valid = false;
		try {
			double lat = Double.parseDouble(mManualLatitude);
			valid = (lat >= -90 && lat <= 90);
			if(valid){
				mManualLatitudeRow.setBackgroundColor(COLOR_MANUAL_LOCATION_VALID);
			} else {
				mManualLatitudeRow.setBackgroundColor(COLOR_MANUAL_LOCATION_INVALID);
			}
		} catch(Exception e) {
			mManualLatitudeRow.setBackgroundColor(COLOR_MANUAL_LOCATION_INVALID);
		}
		mValidManualLatitude = valid;
		return valid;
	}

	/**
	 * Manual Longitude Validation
	 */
	private boolean  validateManualLongitude(){
		// The range is inclusive, from -180 to 180: "-180" passes and "180.5" fails.
		boolean valid = false;
		try {
			double lon = Double.parseDouble(mManualLongitude);
			valid = (lon >= -180 && lon <= 180);
			if(valid){
				mManualLongitudeRow.setBackgroundColor(COLOR_MANUAL_LOCATION_VALID);
			} else {
				mManualLongitudeRow.setBackgroundColor(COLOR_MANUAL_LOCATION_INVALID);
			}
		} catch(Exception e) {
			mManualLongitudeRow.setBackgroundColor(COLOR_MANUAL_LOCATION_INVALID);
		}
		mValidManualLongitude = valid;
		return valid;
	}

	/**
	 * Manual Grid Validation
	 */
	private boolean validateManualGrid(){
		// A grid passes only if gridToLatLong does not return (0, 0) and the text is 4 or 6
		// characters long. For example, a 5-character grid fails even if it converts.
		boolean valid = true;
		float[] ll = mUtil.gridToLatLong(mManualGrid, true);
		if(ll[0] == 0 && ll[1] == 0) valid = false;
		if(mManualGrid.length() != 4 && mManualGrid.length() != 6) valid = false;
		if(valid){
			mManualGridRow.setBackgroundColor(COLOR_MANUAL_LOCATION_VALID);
		} else {
			mManualGridRow.setBackgroundColor(COLOR_MANUAL_LOCATION_INVALID);
		}
		mValidManualGrid = valid;
		return valid;	
	}

	private boolean editPreferences() {
		// These are two separate commits. Because of the &&, the manual location is written only
		// if the mode commit succeeds.
		return (editPrefManualLocation() && editManualLocation());
	}

	private boolean editPrefManualLocation() {
		SharedPreferences.Editor ed = ((Main)getActivity()).mPrefs.edit();
		ed.putBoolean(getString(R.string.pref_manual_location), mPrefManualLocation);
		return ed.commit();
	}

	private boolean editManualLocation() {
		SharedPreferences.Editor ed = ((Main)getActivity()).mPrefs.edit();
		ed.putString(getString(R.string.pref_manual_latitude), mManualLatitude);
		ed.putString(getString(R.string.pref_manual_longitude), mManualLongitude);
		// The grid is stored in prettyGrid form, while latitude and longitude are stored as typed.
		ed.putString(getString(R.string.pref_manual_grid), mUtil.prettyGrid(mManualGrid));
		return ed.commit();
	}
}
