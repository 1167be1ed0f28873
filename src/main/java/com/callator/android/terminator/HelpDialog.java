/*
 * Shows a fixed help message in an alert dialog with a single close button that dismisses the
 * fragment. The title is removed by the style set in onCreate.
 */
package com.callator.android.terminator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.TextView;

public class HelpDialog extends DialogFragment {
	Button mDismissButton;
	TextView mSunriseView;
	TextView mSunsetView;

	String mSunrise, mSunset;

	public HelpDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The style has to be set here, before onCreateDialog builds the dialog, to take effect.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setMessage(R.string.dialog_help_text);
		alert.setNeutralButton(R.string.btn_close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Dismissing the fragment closes its dialog as well.
						dismiss();
					}
				});

		return alert.create();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
}
