package com.dalnerel.interinsuranceDev;

/**
 * Handles the PlayerCallback from a player when an item is being loaded.
 */
final class ItemLoadCallback implements PlayerLoader.PlayerCallback {
	final Audioplayer_1597067623_a865376683 audioplayer;
	final AudioItem item;

	/**
	 * Creates an instance.
	 *
	 * @param audioplayer
	 *            The activity.
	 * @param item
	 *            The item being loaded.
	 */
	ItemLoadCallback(Audioplayer_1597067623_a865376683 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	/**
	 * Notifies the callback about an error.
	 *
	 * @param message
	 *            Error message.
	 * @param errorCode
	 *            Error code.
	 */
	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 record the message on the activity. Every other code is
		// ignored and leaves any earlier errorMessage in place.
		if (errorCode == -3 || errorCode == -1)
			audioplayer.errorMessage = message;
	}

	/**
	 * Called when the audio file has been loaded.
	 *
	 * @param player
	 *            The player used to load the audio.
	 */
	@Override
	public final void onLoaded(Player player) {
		// Passes the item captured at construction, so the activity knows which load finished.
		audioplayer.onItemLoaded(item, player);
	}
}
