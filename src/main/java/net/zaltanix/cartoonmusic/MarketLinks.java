package net.zaltanix.cartoonmusic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links for the device's own market: Google Play, Amazon's Appstore, or the alternate
 * market of a maker that runs its own store.
 */
public class MarketLinks {

	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The Amazon id of a details?id=PKG sublink; "" for any other. */
	public static String amazonAppId(String sublink) {
		// "details?id=com.example.app" gives "android?p=com.example.app".
		return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring("details?id=".length()) : "";
	}

	public static boolean isAlternateMarket() {
		return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The alternate market's link of a details? sublink; null for any other. */
	public static String alternateMarketLink(Context context, String sublink) {
		return sublink.startsWith("details?") ? "appmarket://" + sublink : null;
	}

	/** Opens the market link, or the web link when no app takes it. */
	public static void openLink(Context context, String marketLink, String httpLink) {
		try {
			// The intents carry no FLAG_ACTIVITY_NEW_TASK, so context should be an Activity.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)));
		}
		catch (ActivityNotFoundException e) {
			// If no app takes the web link either, this second ActivityNotFoundException reaches
			// the caller.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(httpLink)));
		}
	}
}
