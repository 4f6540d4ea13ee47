// Stand-in for the YouTube app's player API: the intents name the YouTube app, which nothing here resolves to.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {

    static final String PACKAGE = "com.google.android.youtube";

    private YouTubeIntents() {
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(PACKAGE);
    }

    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId, boolean fullscreen, boolean finishOnEnd) {
        return view("https://www.youtube.com/watch?v=" + videoId).putExtra("force_fullscreen", fullscreen).putExtra("finish_on_ended", finishOnEnd);
    }

    public static Intent createOpenPlaylistIntent(Context context, String playlistId) {
        return view("https://www.youtube.com/playlist?list=" + playlistId);
    }

    public static Intent createPlayPlaylistIntent(Context context, String playlistId) {
        return view("https://www.youtube.com/playlist?list=" + playlistId).putExtra("autoplay", true);
    }

    public static Intent createUserIntent(Context context, String userName) {
        return view("https://www.youtube.com/user/" + userName);
    }

    public static Intent createSearchIntent(Context context, String query) {
        return view("https://www.youtube.com/results?search_query=" + Uri.encode(query));
    }
}
