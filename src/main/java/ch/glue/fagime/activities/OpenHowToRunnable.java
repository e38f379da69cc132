/*
 * Opens HowToActivity from the given MainActivity with "isMain" set to true; MainActivity posts it
 * on the first launch.
 */
package ch.glue.fagime.activities;

import android.content.Intent;

class OpenHowToRunnable implements Runnable {

	MainActivity activity;

	OpenHowToRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Intent intent = new Intent(activity, HowToActivity.class);
		intent.putExtra("isMain", true);
		activity.startActivity(intent);
	}
}
