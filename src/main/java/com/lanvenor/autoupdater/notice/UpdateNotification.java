/*
 * Posts a system notification announcing an available update, choosing its tap target the same way
 * as the dialog does. show picks the first installed market from the profile and, when market
 * relay is allowed and one was found, makes the notification open that market's page; otherwise
 * tapping starts DownloadManagerService with the package URL. The content text reuses the dialog's
 * updateMessage format but blanks the app name and release notes slots, and puts the release notes
 * in the sub text instead.
 */
package com.lanvenor.autoupdater.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.lanvenor.autoupdater.Constants;
import com.lanvenor.autoupdater.downloader.DownloadManagerService;
import com.lanvenor.autoupdater.utils.FriendlySize;
import com.lanvenor.autoupdater.utils.ImageUtil;
import com.lanvenor.autoupdater.utils.LayoutResIDUtils;
import com.lanvenor.autoupdater.utils.PackageUtils;
import com.lanvenor.autoupdater.version.MarketProber;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.util.ArrayList;

public class UpdateNotification {
	public static void show(Context context, VersionProfile versionProfile) {
		ResolveInfo market = marketPick(context, versionProfile.marketArray());
		PendingIntent pendingIntent;
		if (versionProfile.marketRelay() && market != null) {
			pendingIntent = goToMarket(context, market);
		} else {
			pendingIntent = goToDownload(context, versionProfile.downloadUrl(),
					versionProfile.breakpointSupport());
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setTicker(
				context.getString(LayoutResIDUtils.getStringResIDByName(context,
						"updateTitle")))
				.setSmallIcon(context.getApplicationInfo().icon)
				.setLargeIcon(
						ImageUtil.readBitMap(context,
								context.getApplicationInfo().icon))
				.setContentTitle(
						context.getString(LayoutResIDUtils
								.getStringResIDByName(context, "updateTitle")))
				.setContentText(
						context.getResources().getString(
								LayoutResIDUtils.getStringResIDByName(context,
										"updateMessage"),
								"",
								context.getResources().getString(
										LayoutResIDUtils.getStringResIDByName(
												context, "versionDownloadable"),
										versionProfile.versionName()),
								context.getResources()
										.getString(
												LayoutResIDUtils
														.getStringResIDByName(
																context,
																"sizeDownloadable"),
												FriendlySize
														.friendlized(versionProfile
																.packageSize())), "")
				)
				.setSubText(
						context.getResources().getString(
								LayoutResIDUtils.getStringResIDByName(context,
										"releaseNotes"),
								versionProfile.releaseNotes()))
				.setContentIntent(pendingIntent);
		// AUTO_CANCEL removes the notification when it is tapped, and the defaults add sound and
		// vibration.
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_SHOW_LIGHTS;
		notification.defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 means a later call replaces the notification already shown instead of
		// adding a second one.
		notificationManager.notify(0, notification);
	}

	private static ResolveInfo marketPick(Context context,
			ArrayList<String> marketArray) {
		for (String market : marketArray) {
			if (PackageUtils.isAppInstalled(context, market)) {
				return MarketProber.getUrlHandlerActivity(context, market);
			}
		}
		return null;
	}

	private static PendingIntent goToMarket(Context context,
			ResolveInfo market) {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		goToMarket.setClassName(market.activityInfo.packageName,
				market.activityInfo.name);
		// One specific market package uses its own URI schema, and all other markets use the
		// general one, each followed by this app's package name.
		if (market.activityInfo.packageName.equals("com.oppo.market")) {
			goToMarket.setData(Uri.parse(Constants.OPPO_MARKET_SCHEMA
					+ context.getPackageName()));
		} else {
			goToMarket.setData(Uri.parse(Constants.MARKET_SCHEMA
					+ context.getPackageName()));
		}
		return PendingIntent.getActivity(context, 0, goToMarket, 1);
	}

	private static PendingIntent goToDownload(Context context, String url,
			boolean breakpointSupport) {
		Intent downloadIntent = new Intent(context,
				DownloadManagerService.class);
		downloadIntent.setAction(DownloadManagerService.ACTION_ADD_TASK);
		downloadIntent.putExtra("BreakPointSupport", breakpointSupport);
		downloadIntent.putExtra("DownloadUrl", url);
		downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With request code 0 and FLAG_UPDATE_CURRENT, a pending intent that already exists keeps
		// its identity but has its URL and resume flag replaced by these values.
		return PendingIntent.getService(context, 0, downloadIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
