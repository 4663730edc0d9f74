/*
 * Shows a dialog offering a new app version, built from a JSON version profile passed in the
 * launching intent, and acts on the user's choice. onCreate looks up every layout, view and string
 * resource by name, parses the profile, fills in the message, wires one shared click listener to
 * the three buttons and starts a countdown that presses OK by itself. The OK path either opens an
 * installed app market's page for this package or asks DownloadManagerService to download the
 * package URL. Each outcome is logged through EventsCache, and any button press finishes the
 * activity.
 */
package com.lanvenor.autoupdater.notice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvenor.autoupdater.Constants;
import com.lanvenor.autoupdater.cache.EventsCache;
import com.lanvenor.autoupdater.downloader.DownloadManagerService;
import com.lanvenor.autoupdater.utils.FriendlySize;
import com.lanvenor.autoupdater.utils.LayoutResIDUtils;
import com.lanvenor.autoupdater.utils.LogHelper;
import com.lanvenor.autoupdater.utils.PackageUtils;
import com.lanvenor.autoupdater.version.MarketProber;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class UpdateDialogActivity extends Activity {
	private VersionProfile versionProfile;
	private ResolveInfo market;
	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResIDUtils.getLayoutResIDByName(this,
				"auto_update_dialog"));
		final TextView updateContent = findViewById(LayoutResIDUtils
				.getIdResIDByName(this, "update_content"));
		final int update_id_ok = LayoutResIDUtils.getIdResIDByName(this,
				"update_id_ok");
		final int update_id_cancel = LayoutResIDUtils.getIdResIDByName(this,
				"update_id_cancel");
		final int update_id_ignore = LayoutResIDUtils.getIdResIDByName(this,
				"update_id_ignore");
		final Button updateButtonOk = findViewById(update_id_ok);
		final Button updateButtonCancel = findViewById(update_id_cancel);
		final Button updateButtonIgnore = findViewById(update_id_ignore);
		final String updateNow = LayoutResIDUtils.getStringByStringResIDByName(
				this, "UpdateNow");
		// Runs for 6000 ms and ticks every 500 ms; integer division turns 5999 ms left into "5s",
		// so the label counts down from 5 to 0 before onFinish clicks OK for the user.
		timer = new CountDownTimer(3000 * 2, 500) {

			@Override
			public void onTick(long millisUntilFinished) {
				updateButtonOk.setText(updateNow
						+ (millisUntilFinished / 1000) + "s");
			}

			@Override
			public void onFinish() {
				updateButtonOk.performClick();
			}
		};
		final View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelled first so that a running countdown cannot fire a second OK click after
				// the user has already chosen.
				timer.cancel();
				if (v.getId() == update_id_ok) {
					// The market is used only when the profile allows market relay and marketPick
					// found an installed market; otherwise the package is downloaded directly.
					if (versionProfile.marketRelay() && market != null) {
						goToMarket(market);
						EventsCache.appendEvent(
								getApplicationContext(),
								"ButtonOK", null);
						EventsCache.appendEvent(
								getApplicationContext(),
								"ButtonOKEx",
								new HashMap<String, String>() {
									private static final long serialVersionUID = 1L;
									{
										put("Target", "Market");
									}
								});
					} else {
						goToDownload(versionProfile.downloadUrl(),
								versionProfile.breakpointSupport());
						EventsCache.appendEvent(
								getApplicationContext(),
								"ButtonOK", null);
						EventsCache.appendEvent(
								getApplicationContext(),
								"ButtonOKEx",
								new HashMap<String, String>() {
									private static final long serialVersionUID = 1L;
									{
										put("Target", "Download");
									}
								});
					}
				} else if (v.getId() == update_id_cancel) {
					EventsCache.appendEvent(getApplicationContext(),
							"ButtonCancel", null);
				} else if (v.getId() == update_id_ignore) {
					SharedPreferences sp = getSharedPreferences(Constants.PREFS_FILENAME, MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					// The key includes the version code, so "ignore" hides only this version and a
					// later version is offered again.
					ed.putBoolean(Constants.DONT_SHOW_AGAIN_PREF_KEY + versionProfile.versionCode(),
							true);
					ed.commit();
					EventsCache.appendEvent(getApplicationContext(),
							"ButtonIgnore", null);
				}
				// Reached on every button, so any choice closes the dialog.
				UpdateDialogActivity.this.finish();
			}

		};
		Intent intent = getIntent();
		// Without the profile extra the method returns before the listeners are attached or the
		// timer is started.
		if (!intent.hasExtra(Constants.VERSION_PROFILE)) {
			LogHelper.w(Constants.LOG_TAG,
					"UpdateDialogActivity got a invalid intent.");
			return;
		}
		try {
			versionProfile = new VersionProfile(
					intent.getStringExtra(Constants.VERSION_PROFILE));
			market = marketPick(versionProfile.marketArray());
			// The updateMessage format takes four arguments in order: the app name line, the
			// version line, the human-readable size line and the release notes line.
			updateContent.setText(getString(LayoutResIDUtils
					.getStringResIDByName(this, "updateMessage"), getString(
					LayoutResIDUtils.getStringResIDByName(this, "appName"),
					PackageUtils.getApplicationName(this)), getString(LayoutResIDUtils
					.getStringResIDByName(this, "versionDownloadable"),
					versionProfile.versionName()), getString(
							LayoutResIDUtils
									.getStringResIDByName(this,
											"sizeDownloadable"),
							FriendlySize
									.friendlized(versionProfile.packageSize())),
					getString(LayoutResIDUtils.getStringResIDByName(this,
							"releaseNotes"), versionProfile.releaseNotes())));
			updateButtonOk.setOnClickListener(listener);
			updateButtonCancel.setOnClickListener(listener);
			updateButtonIgnore.setOnClickListener(listener);
		} catch (JSONException e) {
			e.printStackTrace();
			// A profile that fails to parse closes the dialog before the ShowEvent is logged or
			// the timer is started.
			finish();
			return;
		}
		EventsCache.appendEvent(getApplicationContext(),
				"ButtonShow", null);
		timer.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so onFinish cannot click OK after the activity is gone.
		timer.cancel();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		timer.cancel();
		// Back is logged as a cancel, the same as the Cancel button.
		EventsCache.appendEvent(getApplicationContext(),
				"ButtonCancel", null);
	}

	/**
	 * Returns the handler for the first installed market in list order, or null when none is
	 * installed or the list is empty.
	 */
	private ResolveInfo marketPick(ArrayList<String> marketArray) {
		for (String market : marketArray) {
			if (PackageUtils.isAppInstalled(this, market)) {
				return MarketProber.getUrlHandlerActivity(this, market);
			}
		}
		return null;
	}

	private void goToMarket(ResolveInfo market) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(market.activityInfo.packageName,
				market.activityInfo.name);
		// One specific market package gets its own URI schema; every other market gets the general
		// schema followed by this app's package name.
		if (market.activityInfo.packageName.equals("com.oppo.market")) {
			intent.setData(Uri.parse(Constants.OPPO_MARKET_SCHEMA
					+ getPackageName()));
		} else {
			intent.setData(Uri.parse(Constants.MARKET_SCHEMA + getPackageName()));
		}
		startActivity(intent);
	}

	private void goToDownload(String url, boolean breakpointSupport) {
		Intent downloadIntent = new Intent(this, DownloadManagerService.class);
		downloadIntent.setAction(DownloadManagerService.ACTION_ADD_TASK);
		downloadIntent.putExtra("BreakPointSupport", breakpointSupport);
		downloadIntent.putExtra("DownloadUrl", url);
		// Hands the URL and resume flag to the download service under the ACTION_ADD_TASK action.
		downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(downloadIntent);
	}

}
