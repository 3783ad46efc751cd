/*
 * Shows a splash layout, then a background thread waits two seconds and, unless the activity is
 * already finishing, opens MainActivity and closes itself.
 */
package com.rendavik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LaunchAD extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch_ad);
		Thread thread = new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
					// Skips the hand-off if the user left during the wait.
					if (!isFinishing()) {
						startActivity(new Intent(LaunchAD.this, MainActivity.class));
						finish();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
}
