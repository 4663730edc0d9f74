/*
 * Builds a view intent for this app's market details link, pinned to one market package, and
 * returns the first activity of that package that can handle it.
 */
package com.lanvenor.autoupdater.version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanvenor.autoupdater.Constants;

import java.util.List;

public class MarketProber {
	/**
	 * @return the activity of the market app that opens this app's details link, or null
	 */
	public static ResolveInfo getUrlHandlerActivity(Context context, String marketPackage) {
		// One particular market package needs its own link schema; every other package uses the
		// common one.
		String schema = marketPackage.equals("com.oppo.market") ? Constants.OPPO_MARKET_SCHEMA
				: Constants.MARKET_SCHEMA;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schema + context.getPackageName()));
		intent.setPackage(marketPackage);
		List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(intent, 0);
		// Null when the package is not installed or has no activity for the link.
		return handlers.isEmpty() ? null : handlers.get(0);
	}
}
