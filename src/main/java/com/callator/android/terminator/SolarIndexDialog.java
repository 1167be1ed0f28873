/*
 * Shows solar flux, A-index and K-index values and a solar image in a dialog. The indices are kept
 * in shared preferences, and the image is kept as a file in app storage. onCreate loads the saved
 * values, then onCreateDialog builds the views and fillDialog shows the cached data and starts
 * background downloads when the cached copies are too old. Two AsyncTasks fetch the text report
 * and the image; their onPostExecute runs on the UI thread. For the report, it parses the text
 * through parseWWVtext into setIndices and writes preferences. When the fragment is detached, or a
 * commit fails, it sets mark flags so onStart can store the values later.
 */
package com.callator.android.terminator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SolarIndexDialog extends DialogFragment {
	
	/**
	 * Each marker is searched as literal text in the downloaded report; the leading newline on the
	 * issued and flux markers ties them to the start of a line.
	 */
	static final String WWV_LINE_ISSUED = "\n:Issued: ";
	static final String WWV_LINE_SFI = "\nSolar flux ";
	static final String WWV_LINE_AP =  " planetary A-index ";
	static final String WWV_LINE_K = " K-index at ";
	
	private static String URL_INDEX_TEXT_FILE = "http://services.swpc.noaa.gov/text/wwv.txt";
	private static String URL_SOLAR_IMAGE = "http://sohowww.nascom.nasa.gov/data/realtime/hmi_igr/512/latest.jpg";
	private static String FILE_SOLAR_IMAGE = "solarimage.jpg";

	Activity mActivity;
	TextView mSfiView;
	TextView mApView;
	TextView mKView;
	ImageView mSolarImageView;
	String mWwvText;
	File mFileDirectory;
	Drawable mSolarImageDrawable;
	TextView mUpdatingView;
	
	String mIssuedTime;
	String mSfi;
	String mAp;
	String mK;

	/**
	 * Milliseconds since the epoch of the last successful download; 0 means none yet, so every age
	 * check in checkForUpdates passes.
	 */
	long mSavedIndicesTime;
	long mSavedImageTime;
	
	SharedPreferences mPrefs;	// To store SFI, Ap, and K indices (not the image)
	/**
	 * Preference keys resolved once from string resources and used by the store methods;
	 * loadSavedData resolves the same resources itself.
	 */
	String mPrefSavedIndicesTime;
	String mPrefSolarSfi;
	String mPrefSolarAp;
	String mPrefSolarK;
	String mPrefSolarIssuedTime;
	String mPrefSavedImageTime;
	
	boolean mDialogCreated;		// Has onCreateDialog() been completed?
	boolean mImageFilled;		// Was image view previously filled with image?
	boolean mDownloadingIndices;	// Already downloading indices?
	boolean mDownloadingImage;	// Already downloading image?
	/**
	 * Set when a commit failed or a download finished while detached, so onStart writes the values
	 * on the next start.
	 */
	boolean mMarkIndicesForStorage;
	boolean mMarkImageTimeForStorage;
	SolarIndexDialog mThis;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mThis = this;
		
		mMarkIndicesForStorage = false;
		mMarkImageTimeForStorage = false;
		mDownloadingIndices = false;
		mDownloadingImage = false;
		// The image path is built by concatenating this directory with FILE_SOLAR_IMAGE, both here
		// and in the download task.
		mFileDirectory = getActivity().getFilesDir();
		mDialogCreated = false;
		mImageFilled = false;
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mPrefSavedIndicesTime = getString(R.string.pref_solar_update_time);
        mPrefSolarSfi = getString(R.string.pref_solar_sfi);
        mPrefSolarAp = getString(R.string.pref_solar_ap);
        mPrefSolarK = getString(R.string.pref_solar_k);
        mPrefSolarIssuedTime = getString(R.string.pref_solar_issued_time);
        mPrefSavedImageTime = getString(R.string.pref_solar_image_time);
		
		// Needs mPrefs to be assigned first; fills the fields with stored values or defaults
		// before any dialog exists.
		loadSavedData();
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {   
    	mActivity = getActivity();
        
        LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.solar_index_dialog, null);
        mSfiView = (TextView)view.findViewById(R.id.sfi);
        mApView = (TextView)view.findViewById(R.id.ap);
        mKView = (TextView)view.findViewById(R.id.k);
        mUpdatingView = (TextView)view.findViewById(R.id.update_status);
        mSolarImageView = (ImageView)view.findViewById(R.id.solar_image);
               
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity)
        .setIcon(R.drawable.sunspots_icon)
        .setTitle(R.string.dialog_si_title)
        .setView(view)
        .setNeutralButton(R.string.btn_close,
            new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			}
        )
        .setPositiveButton(R.string.btn_raw_solar_indices,
                new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_INDEX_TEXT_FILE)));
        				dismiss();
        			}
        		}
        );
       
        Dialog d = alert.create();
        // Set before fillDialog so that setIndices and onStart know the view fields have been
        // assigned.
        mDialogCreated = true;
        fillDialog();
        return d;
    }

    private void fillDialog() {
    	long now = System.currentTimeMillis();
    	
    	if( !mThis.isDetached() ) {
    		// Indices older than a day are shown as unknown
    		if( now - mSavedIndicesTime > 86400000L ) {
				mUpdatingView.setText("--");
				mSfiView.setText("--");
				mApView.setText("--");
				mKView.setText("--");
    		} else {
    			mUpdatingView.setText(mIssuedTime);
    			mSfiView.setText(mSfi);
    			mApView.setText(mAp);
    			mKView.setText(mK);
    		}
    		
    		// A nonzero time means an image download has succeeded at some point, so a file should
    		// exist; it is decoded from disk on each fill.
    		if( mSavedImageTime > 0 ) {
    			mSolarImageDrawable = Drawable.createFromPath(mFileDirectory + FILE_SOLAR_IMAGE);		
    			mSolarImageView.setImageDrawable(mSolarImageDrawable);
    		}
    		
    		// Runs after the cached values are shown, so the user sees the old data until the
    		// downloads replace it.
    		checkForUpdates(now);
    	}
    }
    
    /**
     * Indices are refetched when older than 120000 ms (two minutes) and the image when older than
     * 600000 ms (ten minutes). With a saved time of 0 both fetches start on the first fill; the
     * busy flags stop a second task of the same kind while one is running.
     */
    private void checkForUpdates(long now) {
    	if( !mDownloadingIndices && (now - mSavedIndicesTime) > 120000L ) {
    		mDownloadingIndices = true;
    		downloadSolarIndices();
    	}
    	
    	if( !mDownloadingImage && (now - mSavedImageTime) > 600000L) {
    		mDownloadingImage = true;
    		downloadSolarImage();
    	}
    	
    }
    
    /**
     * Called by parseWWVtext on success; only writes preferences and views while attached, and
     * touches views only once onCreateDialog has run.
     */
    public void setIndices(String sfi, String ap, String k, String timeOfReport) {
    	mSfi = sfi;
    	mAp = ap;
    	mK = k;
    	mIssuedTime = timeOfReport;
    	
    	if( !mThis.isDetached() ) {
    		storeIndices();
    		if( mDialogCreated ) {
    			mUpdatingView.setText(mIssuedTime);
    			mSfiView.setText(mSfi);
    			mApView.setText(mAp);
    			mKView.setText(mK);
    		}
    	}
    }
    
    private void loadSavedData() {

        // Missing keys give "?" for the text values and 0 for the times, which makes fillDialog
        // show "--" and start both downloads.
        mSavedIndicesTime = mPrefs.getLong(getString(R.string.pref_solar_update_time), 0);
        mSfi = mPrefs.getString(getString(R.string.pref_solar_sfi), "?");
        mAp = mPrefs.getString(getString(R.string.pref_solar_ap), "?");
        mK = mPrefs.getString(getString(R.string.pref_solar_k), "?");
        mIssuedTime = mPrefs.getString(getString(R.string.pref_solar_issued_time), "?");
        mSavedImageTime = mPrefs.getLong(getString(R.string.pref_solar_image_time), 0);
    }
    
    /**
     * commit() writes synchronously and returns false on failure; an exception also counts as
     * failure. The inverted result sets the mark flag, so onStart retries until a commit succeeds.
     */
    private boolean storeIndices() {
    	boolean result = false;
    	
    	try {   
	        SharedPreferences.Editor ed = mPrefs.edit();
			ed.putLong(mPrefSavedIndicesTime, mSavedIndicesTime);
			ed.putString(mPrefSolarSfi, mSfi);
			ed.putString(mPrefSolarAp, mAp);
			ed.putString(mPrefSolarK, mK);
			ed.putString(mPrefSolarIssuedTime, mIssuedTime);
			result = ed.commit();
    	} catch( Exception e ) {}
    	
    	mMarkIndicesForStorage = !result;
    	return result;
    }
    
    private boolean storeImageTime() {
    	boolean result = false;
    	
    	try {

	        SharedPreferences.Editor ed = mPrefs.edit();
			ed.putLong(mPrefSavedImageTime, mSavedImageTime);
			result = ed.commit();
    	} catch( Exception e ) {}
    	
    	mMarkImageTimeForStorage = !result;
    	return result;
    }
	
    @Override
	public void onStart() {
    	// Pending stores are retried before the refresh so the preferences catch up with values
    	// downloaded while detached.
    	if( mMarkIndicesForStorage )
    		storeIndices();

    	if( mMarkImageTimeForStorage )
    		storeImageTime();
    	
    	// On the first start onCreateDialog has already filled the views; later starts refill them
    	// and may start new downloads.
    	if( mDialogCreated )
    		fillDialog();
    	
        super.onStart();
    }

    
	private void downloadSolarIndices() {
		DownloadSolarIndices dsi = new DownloadSolarIndices();
		dsi.execute(URL_INDEX_TEXT_FILE);
	}
	
	private class DownloadSolarIndices extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... sUrl) {
        	int result = 0;
        	InputStream input = null;
           try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // download the file
                input = new BufferedInputStream(url.openStream());
                int total = 0;
                StringBuilder output = new StringBuilder();

                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.append(new String(data,"UTF-8").substring(0, count));
                }
                input.close();
                
                // Written on the background thread and read by parseWWVtext in onPostExecute,
                // which runs only after this method returns.
                mWwvText = output.toString();

            } catch (Exception e) {
            	Log.e(Main.TAG, "Solar index URL connection failure: " + e);
            	result = 1;
            } finally {
            	// After a failed read the stream is still open, so it is closed here.
            	try {
            		if (input != null) input.close();
            	} catch (Exception e) {}
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On failure the saved time is left unchanged, so the next checkForUpdates starts
            // another attempt.
            if(result != 0)
            	Log.w(Main.TAG, "Failed to download solar index file: " + result);
            else {
            	// A parse failure clears the busy flag and returns without stamping a new time, so
            	// the next check retries.
            	boolean parseOk = parseWWVtext();
            	if( !parseOk ) {
            		mDownloadingIndices = false;
            		return;
            	}
            	
            	// Stamped only after the parse succeeds; the storeIndices call that follows saves
            	// this new time.
            	mSavedIndicesTime = System.currentTimeMillis();

            	if( mThis.isDetached() ) {
            		// Store the values later
            		mMarkIndicesForStorage = true;
            	} else {
            		// Try to update the GUI
	           		try {
	   		    		storeIndices();
	   		    		mUpdatingView.setText(mIssuedTime);
	   		    		mSfiView.setText(mSfi);
	   		    		mApView.setText(mAp);
	   		    		mKView.setText(mK);
	            	} catch( Exception e ) {
	            		Log.w(Main.TAG, "onPostExecute() DownloadSolarIndices: detached, but should be attached?? " + e);
	            		mMarkIndicesForStorage = true;
	            	}
            	}
            	
            }
            
            // Cleared on both the failure and the success path so later checks can start a new
            // download.
            mDownloadingIndices = false;
        }
    }    // End of download-to-text-string task
	
	private void downloadSolarImage() {
		DownloadSolarImage dsi = new DownloadSolarImage();
		dsi.execute(URL_SOLAR_IMAGE);
	}
	
	private class DownloadSolarImage extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... sUrl) {
        	int result = 0;
        	InputStream input = null;
        	OutputStream output = null;
           try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream());
                long total = 0;
                // Opening the stream replaces any previous image file at the same path.
                output = new FileOutputStream(mFileDirectory + FILE_SOLAR_IMAGE);

                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
            	Log.e(Main.TAG, "Solar image URL connection failure: " + e);
            	result = 1;
            } finally {
            	// After a failed read or write the streams are still open, so they are closed here.
            	try {
            		if (output != null) output.close();
            	} catch (Exception e) {}
            	try {
            		if (input != null) input.close();
            	} catch (Exception e) {}
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(result != 0)
            	Log.w(Main.TAG, "Failed to download solar image file: " + result);
            else {
            	// The image time is stamped only after the whole file has been written without
            	// error.
            	mSavedImageTime = System.currentTimeMillis();

            	if( mThis.isDetached() ) {
            		// Store the values later
            		mMarkImageTimeForStorage = true;
            	} else {
            		// Try to update the GUI
            		
	           		try {
	   		    		storeImageTime();
	   		    		// The new file is decoded again from disk rather than from the downloaded
	   		    		// bytes.
	   		    		mSolarImageDrawable = Drawable.createFromPath(mFileDirectory + FILE_SOLAR_IMAGE);		
	   		    		mSolarImageView.setImageDrawable(mSolarImageDrawable);
	            	} catch( Exception e ) {
	            		Log.w(Main.TAG, "onPostExecute() DownloadSolarImage: detached, but should be attached?? " + e);
	            		mMarkImageTimeForStorage = true;
	            	}
            	}	
            	
            }
            
            // Cleared on every path so the next checkForUpdates may fetch again.
            mDownloadingImage = false;
        }
    }    // End of download-image task

	/**
	 * The do/while(false) block lets each failed step break out with result false; setIndices is
	 * called only when all four values were found. Each search starts where the previous value
	 * ended.
	 */
	private boolean parseWWVtext() {
		boolean result = false;
		do {
			if( TextUtils.isEmpty(mWwvText) )
				break;
			
			int idx;
			int startIdx = 0;
			idx = mWwvText.indexOf(WWV_LINE_ISSUED, startIdx);
			if( idx < 0 ) {
				Log.w(Main.TAG, "parseWWVtext() did not find 'Issued' line" );
				break;
			}
			// The report time runs from just past the marker to the end of that line, trimmed of
			// spaces.
			idx += WWV_LINE_ISSUED.length();
			startIdx = mWwvText.indexOf('\n', idx);
			if( startIdx < 0 ){
				Log.w(Main.TAG, "parseWWVtext() did not find end of 'Issued' line" );
				break;
			}
			String timeOfReport = mWwvText.substring(idx,startIdx).trim();
			
			idx = mWwvText.indexOf(WWV_LINE_SFI, startIdx);
			if( idx < 0 ) {
				Log.w(Main.TAG, "parseWWVtext() did not find 'Sfi' line");
				break;
			}
			startIdx = idx + WWV_LINE_SFI.length();
			// The flux value ends at the next space, e.g. "Solar flux 150 and" gives "150".
			idx = mWwvText.indexOf(' ', startIdx);
			if( idx < 0 ) {
				Log.w(Main.TAG, "parseWWVtext() did not find 'Sfi' text end" );
				break;
			}
			int sfi;
			try {
				sfi = Integer.parseInt(mWwvText.substring(startIdx, idx));
			} catch (Exception e) {
				Log.w(Main.TAG, "parseWWVtext() failed to parse SFI [" + mWwvText.substring(startIdx, idx) + "]");
				break;
			}
			
			// Searched from the space that ended the flux value, so an earlier A-index text cannot
			// match.
			idx = mWwvText.indexOf(WWV_LINE_AP, idx);
			if( idx < 0 ) {
				Log.w(Main.TAG, "parseWWVtext() did not find 'Ap' text");
				break;
			}
			startIdx = idx + WWV_LINE_AP.length();
			// The A value runs up to the next period, e.g. " planetary A-index 12." gives "12";
			// non-digits make parseInt throw, which breaks out.
			idx = mWwvText.indexOf('.', startIdx);
			if( idx < 0 ) {
				Log.w(Main.TAG, "parseWWVtext() did not find 'Ap' text end");
				break;
			}
			int ap;
			try {
				ap = Integer.parseInt(mWwvText.substring(startIdx, idx));
			} catch (Exception e) {
				Log.w(Main.TAG, "parseWWVtext() failed to parse Ap [" + mWwvText.substring(startIdx, idx) + "]");
				break;
			}
			
			idx = mWwvText.indexOf(WWV_LINE_K, idx);
			if( idx < 0 ) {
				Log.w(Main.TAG, "parseWWVtext() did not find 'K' line");
				break;
			}
			startIdx = idx + WWV_LINE_K.length();
			idx = mWwvText.indexOf('.', startIdx);
			if( idx < 0 ) {
				Log.w(Main.TAG, "parseWWVtext() did not find 'K' text end");
				break;
			}
			// Backs up from the period to the space before the value, e.g. "K-index at 1200 UTC
			// was 3." gives " 3", trimmed to 3.
			startIdx = mWwvText.lastIndexOf(' ', idx);
			if( startIdx < 0 ) {
				Log.w(Main.TAG, "parseWWVtext() did not find 'K' text start");
				break;
			}
			int k;
			try {
				k = Integer.parseInt(mWwvText.substring(startIdx, idx).trim());
			} catch (Exception e) {
				Log.w(Main.TAG, "parseWWVtext() failed to parse K [" + mWwvText.substring(startIdx, idx) + "]");
				break;
			}
			// The values pass through int parsing, so only plain integer strings reach the views
			// and preferences.
			setIndices(String.valueOf(sfi), String.valueOf(ap), String.valueOf(k), timeOfReport);
			result = true;
		} while( false );		
		
		return result;
	}
}
