/*
 * Robolectric tests for MainActivity that check which store page each button opens, depending on a
 * faked device manufacturer and on which apps can resolve the link. The tap helper clicks a button
 * and reduces the next started activity intent to "action data", or null if no activity was
 * started. Some tests also inspect the latest toast.
 */
package net.zaltanix.cartoonmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh activity; setup()
	 * drives it to resumed, so its buttons exist.
	 */
	final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	String tap(int buttonId) {
		activity.findViewById(buttonId).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		return started == null ? null : started.getAction() + " " + started.getData();
	}

	@Test
	public void launchShowsTwoStoreButtonsAndStartsCacheService() {
		Button app = activity.findViewById(R.id.open_app_page);
		Button developer = activity.findViewById(R.id.open_developer_page);
		assertEquals(View.VISIBLE, app.getVisibility());
		assertEquals("Rate this app", app.getText().toString());
		assertEquals("More apps from Zaltanix", developer.getText().toString());
		// The service was started during setup(), before any button is clicked.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(AudioCacheService.class.getName(), service.getComponent().getClassName());
		assertEquals("net.zaltanix.cartoonmusic.AudioCache.action.START", service.getAction());
	}

	@Test
	public void buttonsOpenGooglePlayPages() {
		assertEquals(Intent.ACTION_VIEW + " market://details?id=net.zaltanix.cartoonmusic", tap(R.id.open_app_page));
		assertEquals(Intent.ACTION_VIEW + " market://developer?id=Zaltanix", tap(R.id.open_developer_page));
	}

	@Test
	public void amazonDeviceOpensAmazonLinkOrShowsToast() {
		// Set after setup(), yet it changes the links, so the store is chosen when a button is
		// clicked.
		ShadowBuild.setManufacturer("amazon");
		assertEquals(Intent.ACTION_VIEW + " amzn://apps/android?p=net.zaltanix.cartoonmusic", tap(R.id.open_app_page));
		// No Amazon developer link is opened here; a toast reports it instead.
		assertNull(tap(R.id.open_developer_page));
		assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alternateMarketDeviceOpensItsLinkOrNothing() {
		ShadowBuild.setManufacturer("HUAWEI");
		assertEquals(Intent.ACTION_VIEW + " appmarket://details?id=net.zaltanix.cartoonmusic", tap(R.id.open_app_page));
		// As on Amazon, no developer page opens, but unlike Amazon no toast is shown.
		assertNull(tap(R.id.open_developer_page));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void webPageOpensWhenNoAppTakesMarketLink() {
		String web = "http://play.google.com/store/apps/developer?id=Zaltanix";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only the web URL resolves; with activity checking on, starting the unresolved market
		// link fails and the activity falls back to this page.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		shadowOf(activity.getApplication()).checkActivities(true);
		assertEquals(Intent.ACTION_VIEW + " " + web, tap(R.id.open_developer_page));
	}
}
