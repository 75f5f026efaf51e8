package com.dalnerel.interinsuranceDev;

/**
 * Handles successful loading of track info.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audioplayer_1597067623_a865376683 audioplayer;
	final AudioItem item;

	/**
	 * Creates an instance.
	 *
	 * @param audioplayer
	 *            The activity.
	 * @param item
	 *            The item requesting the track info.
	 */
	TrackInfoLoadedCallback(Audioplayer_1597067623_a865376683 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	/**
	 * Called when the track info has been loaded.
	 *
	 * @param info
	 *            The track info that was loaded.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Track info has been loaded. We no longer need the dialog.
		audioplayer.removeDialog(3);

		// The dialog is reset before the fields are filled, so nothing from an earlier track
		// survives.
		audioplayer.resetTrackDialog();

		audioplayer.trackTitle = item.title;

		// Copy the track info, if any
		if (info != null) {
			audioplayer.trackArtist = info.artist;
			audioplayer.trackAlbum = info.album;
			audioplayer.trackGenre = info.genre;
		} else {
			// With no track info, these fields are set to empty strings rather than left holding
			// earlier values.
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackGenre = "";
		}

		audioplayer.trackComment = "";

		// Use the item's description
		audioplayer.trackDescription = item.description;

		// Show the audio properties and track info
		audioplayer.applyTrackInfo();
		// The flag is set before updateTrackDialog and showDialog, which follow it in that order.
		audioplayer.trackDialogRequested = true;
		audioplayer.updateTrackDialog();
		audioplayer.showDialog(2);
	}
}
