package com.dalnerel.interinsuranceDev;

import android.widget.Toast;

/**
 * Shows a "Unable to get track info" message.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1597067623_a865376683 audioplayer;

	/**
	 * Creates an instance.
	 *
	 * @param audioplayer
	 *            The activity.
	 */
	TrackInfoErrorRunnable(Audioplayer_1597067623_a865376683 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 before the toast, using the activity as the toast's context.
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
