// Stand-in for the YouTube app's player API: the player intent names the YouTube app, which nothing here resolves to.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {

    private YouTubeStandalonePlayer() {
    }

    public static Intent createPlaylistIntent(Activity activity, String developerKey, String playlistId,
            int startIndex, int timeMillis, boolean autoplay, boolean lightboxMode) {
        return new Intent("com.google.android.youtube.api.StandalonePlayerActivity.START")
                .setPackage(YouTubeIntents.PACKAGE)
                .putExtra("playlist_id", playlistId)
                .putExtra("current_index", startIndex)
                .putExtra("start_time_millis", timeMillis)
                .putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightboxMode);
    }

    public static YouTubeInitializationResult getReturnedInitializationResult(Intent data) {
        // Always SERVICE_MISSING, ignoring data; the real method reads the result the player
        // returned in it.
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
