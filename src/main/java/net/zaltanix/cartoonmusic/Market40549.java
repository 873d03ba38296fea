/*
 * Opens a store page for the path in the Market40549_sublink string resource, checking Amazon
 * device, then alternate market, then default, and passing a store-scheme link plus a web link to
 * MarketLinks.openLink.
 */
package net.zaltanix.cartoonmusic;

import android.content.Context;
import android.widget.Toast;

public class Market40549 {

	public void runIntent(Context context) {

		//Open marketplace market
		String mlink = context.getApplicationContext().getResources().getString(R.string.Market40549_sublink);

		if(MarketLinks.isAmazonDevice()){

			//Amazon App Link
			String amaz_app_id = MarketLinks.amazonAppId(mlink);

			// An empty Amazon id leaves nothing to open, so only a toast is shown.
			if(amaz_app_id.length() > 0){
				String mklink = "amzn://apps/" + amaz_app_id;
				String httplink = "http://www.amazon.com/gp/mas/dl/" + amaz_app_id;
				MarketLinks.openLink(context, mklink, httplink);
			}
			else{
				//Unable to open market link in the app
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}else if(MarketLinks.isAlternateMarket()){

			//Alternate Market
			String altlink = MarketLinks.alternateMarketLink(context, mlink);

			if(altlink != null && !altlink.equals("")){
				MarketLinks.openLink(context, altlink, altlink);
			}
		}else{

			//All other markets
			String mklink = "market://" + mlink;
			String httplink = mlink.startsWith("details?") || mlink.startsWith("developer?") ? "http://play.google.com/store/apps/" + mlink : "http://play.google.com/store/" + mlink;

			MarketLinks.openLink(context, mklink, httplink);
		}
	}
}
