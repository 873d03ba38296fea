/*
 * Shows the main layout and starts AudioCacheService with the START action as soon as the activity
 * is created. It wires the open_app_page and open_developer_page views to runIntent of Market40549
 * and Market40550, with this activity.
 */
package net.zaltanix.cartoonmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		startService(new Intent(this, AudioCacheService.class).setAction("net.zaltanix.cartoonmusic.AudioCache.action.START"));
		findViewById(R.id.open_app_page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Market40549().runIntent(MainActivity.this);
			}
		});
		findViewById(R.id.open_developer_page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Market40550().runIntent(MainActivity.this);
			}
		});
	}
}
