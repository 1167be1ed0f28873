/*
 * Shows a fixed alert dialog whose icon, title and message come from resources, with one close
 * button that dismisses the fragment. It keeps no state, and its onCreate and onStart only call
 * through to the superclass.
 */
package com.callator.android.terminator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class OldAndroidDialog extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder mb = new AlertDialog.Builder(getActivity());
		mb.setIcon(R.drawable.old_folks_icon);
		mb.setTitle(R.string.dialog_oldandroid_title);
		// getString needs the fragment attached to its activity, which holds by the time
		// onCreateDialog runs.
		mb.setMessage(getString(R.string.dialog_oldandroid_text));
		mb.setNeutralButton(R.string.btn_close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dismiss();
					}
				});
		return mb.create();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
