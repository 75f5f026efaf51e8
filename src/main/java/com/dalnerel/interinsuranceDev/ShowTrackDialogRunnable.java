package com.dalnerel.interinsuranceDev;

/**
 * Shows the track dialog without any track info.
 */
final class ShowTrackDialogRunnable implements Runnable {
	final Audioplayer_1597067623_a865376683 audioplayer;
	final AudioItem item;

	/**
	 * Creates an instance.
	 *
	 * @param audioplayer
	 *            The activity.
	 * @param item
	 *            The item requesting the track dialog.
	 */
	ShowTrackDialogRunnable(Audioplayer_1597067623_a865376683 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);

		// Fill in the item's properties but no track info
		audioplayer.resetTrackDialog();
		audioplayer.trackTitle = item.title;
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum = "";
		audioplayer.trackGenre = "";
		audioplayer.trackComment = "";
		audioplayer.trackDescription = item.description;
		audioplayer.applyTrackInfo();
		audioplayer.trackDialogRequested = true;
		audioplayer.updateTrackDialog();

		// Show the audio properties
		audioplayer.showDialog(2);
	}
}
