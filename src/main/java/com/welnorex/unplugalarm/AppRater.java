package com.welnorex.unplugalarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * Prompt user to rate app if user uses it often enough.
 */
public class AppRater {
	/**
	 * Both thresholds must be met before the dialog appears: at least this many days since the
	 * stored first launch, and at least LAUNCHES_UNTIL_PROMPT launches.
	 */
	private final static int DAYS_UNTIL_PROMPT = 3;// Min number of days
	private final static int LAUNCHES_UNTIL_PROMPT = 7;// Min number of launches

	/**
	 * Display dialog if app is started at least LAUNCHES_UNTIL_PROMPT times and
	 * at least DAYS_UNTIL_PROMPT days after the first launch, and allow user to
	 * rate the app on Google play.
	 */
	public static void app_launched(Context mContext, String mAppPackage, String mAppTitle) {
		try {
			SharedPreferences prefs = mContext
					.getSharedPreferences("apprater", Context.MODE_PRIVATE);
			// Once this flag is true the rater stays silent for good; only the rate button sets
			// it.
			if (prefs.getBoolean("dontshowagain", false)) {
				return;
			}

			SharedPreferences.Editor editor = prefs.edit();

			// Increment launch counter
			long launch_count = prefs.getLong("launch_count", 0) + 1;
			editor.putLong("launch_count", launch_count);

			// Get date of first launch
			Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
			// Zero means no first launch was stored yet, so the current time becomes the start of
			// the waiting period.
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstLaunch);
			}

			// Wait at least n days before opening
			if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
				// The offset is computed in int: 3 days is 259,200,000 ms, and more than 24 days
				// would overflow before widening to long.
				if (System.currentTimeMillis() >= date_firstLaunch
						+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
					// The dialog returns at once, so the commit below still saves the new launch
					// count; the buttons commit again later through the same editor.
					showRateDialog(mContext, editor, mAppPackage, mAppTitle);
				}
			}

			// An exception above skips this commit, so that launch is not counted.
			editor.commit();
		} catch(Exception e) {
			Log.e("AppRater", "app_launched: " + e.getMessage());
		}
	}


	/**
	 * Displays a dialog that allows the user to rate the application in order
	 * to get ratings for the applications.
	 */
	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor, final String mAppPackage, final String mAppTitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		builder.setTitle(mContext.getResources().getString(R.string.dialog_rate_title));
		
		builder.setMessage(mContext.getResources().getString(R.string.dialog_rate_message));

		// Rate app
		builder.setPositiveButton(mContext.getResources().getString(R.string.dialog_rate_button_rate),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The store id is taken from the third argument
						mContext.startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + mAppPackage)));
						if (editor != null) {
							editor.putBoolean("dontshowagain", true);
							editor.commit();
						}
						dialog.cancel();
					}

				});

		// Remind later
		builder.setNeutralButton(mContext.getResources().getString(R.string.dialog_rate_button_askmelater),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (editor != null) {
							// Resetting both values means another full wait for the launch and day
							// thresholds.
							editor.putLong("launch_count", 0);
							editor.putLong("date_firstlaunch",
									System.currentTimeMillis());
							editor.commit();
						}
						dialog.cancel();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
