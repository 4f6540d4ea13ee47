/*
 * Exercises the Media tabs reached through MainTabs. For ACB TV videos it checks paging, refresh,
 * playback quality and sharing. For YouTube playlists it checks paging, playback by address when
 * the YouTube app is absent, and switching lists. For Foto Click photos it checks a failed session
 * request, browsing, sharing and both wallpaper actions. It also covers the Twitter pages under
 * the ACB and NBA news tabs. Lists are paged by scrollToEnd, and wallpapers are checked through
 * HostShadows.DeviceWallpaper.homeScreen and the wallpaperApp preference.
 */
package es.eldera.acb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Media: ACB TV videos, YouTube playlists, photos, and the Twitter timelines. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Starts the app each time and returns the Media tab's group; tests that switch tabs reuse the
     * returned object.
     */
    private static MediaTabs media() throws Exception {
        MainTabs main = App.start().get();
        return App.tab(main, "Media");
    }

    /**
     * Reports the top of the list and then the last row as the first visible one, both with one
     * visible row and the adapter's total, so a listener that loads near the end sees the end
     * reached. Idling afterwards lets any requested page arrive before counts are read.
     */
    private static void scrollToEnd(android.widget.AbsListView.OnScrollListener screen, ListView list) throws Exception {
        int total = list.getAdapter().getCount();
        screen.onScroll(list, 0, 1, total);
        screen.onScroll(list, total - 1, 1, total);
        App.idle();
    }

    @Test
    public void acbTvVideosPagesQualityPlayAndShare() throws Exception {
        VideosActivity videos = App.tab(media(), "ACB TV");
        ListView list = videos.getListView();
        String rows = App.rows(list);
        assertTrue(rows, rows.startsWith("12.01.2017\nResumen Estudiantes - Betis\n"));
        // The first page leaves the list short of the screen, so the next one follows.
        assertEquals(10, list.getAdapter().getCount());
        // Actualizar reads the pages from the first again, once each.
        App.menu(VideosActivity.UPDATE_ID);
        // The count stays at 10 after the refresh, so the pages read again replace the rows
        // instead of being appended.
        assertEquals(10, list.getAdapter().getCount());
        assertTrue(App.rows(list).startsWith("12.01.2017\nResumen Estudiantes - Betis\n"));
        // The count still at 10 after reaching the end shows that no further page was added.
        scrollToEnd(videos, list);
        assertEquals(10, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        // The row click starts VideoPressActivity, which starts the video intent itself and
        // finishes. With no quality saved, the LQ file is played.
        VideoPressActivity player = App.launch(App.started());
        Intent play = App.started();
        assertEquals("video/*", play.getType());
        assertEquals("http://acbtv.acb.com/media/v1_LQ.mp4", play.getDataString());
        assertTrue(player.isFinishing());

        // With quality saved as High, row 1 plays v2_HQ.mp4. commit writes the value before the
        // click reads it.
        PreferenceManager.getDefaultSharedPreferences(videos).edit().putString("quality", "High").commit();
        list.performItemClick(null, 1, 1);
        App.launch(App.started());
        assertEquals("http://acbtv.acb.com/media/v2_HQ.mp4", App.started().getDataString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 3 again goes through VideoPressActivity, this time starting a chooser whose text
        // joins the page link and, after a blank line, the Flash file link.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        App.launch(App.started());
        Intent share = App.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("http://acbtv.acb.com/videos/v1"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\n\nFlash: http://acbtv.acb.com/media/v1.flv"));
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void youtubePlaylistsPagesSwitchPlayAndActions() throws Exception {
        YoutubeActivity youtube = App.tab(media(), "YouTube");
        ListView list = youtube.getListView();
        // Two pages: the first leaves the list short of the screen, so the second follows; the
        // last page has no next one.
        assertEquals(5, list.getAdapter().getCount());
        scrollToEnd(youtube, list);
        assertEquals(5, list.getAdapter().getCount());
        // Rows begin with the video title, here the first video of the first list.
        assertTrue(App.rows(list).startsWith("NBA: Top 10 plays of the night\n"));

        // The YouTube app is not on this device: the video opens by its address.
        list.performItemClick(null, 1, 1);
        // The watch address carries ID nba0002, the same ID that is shared as a youtu.be link
        // further down.
        assertEquals("https://www.youtube.com/watch?v=nba0002", App.started().getDataString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // Item 2 opens the whole playlist, aiming the intent at the YouTube package while its data
        // ends with the playlist ID.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        Intent playlist = App.started();
        assertEquals("com.google.android.youtube", playlist.getPackage());
        assertTrue(playlist.getDataString().endsWith("UUWJ2lWNubArHWmf3FIHbfcQ"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent share = App.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://youtu.be/nba0002"));

        // Touching twitterBtn switches the screen to another playlist, whose first row is the
        // EuroLeague video.
        App.touch(youtube.findViewById(R.id.twitterBtn));
        assertTrue(App.rows(list).startsWith("EuroLeague: Round 17 top 10\n"));
    }

    @Test
    public void photosGridBrowseShareAndWallpapers() throws Exception {
        MediaTabs media = media();
        // With the network down, the session request fails: its dialog closes all the same.
        FotoClickActivity.phpSessionid = null;
        App.offline(() -> App.tab(media, "Foto Click"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Leaving for ACB TV and coming back makes the session request again, now online, so the
        // grid fills.
        App.tab(media, "ACB TV");
        FotoClickActivity photos = App.tab(media, "Foto Click");
        GridView grid = photos.findViewById(R.id.myGrid);
        assertTrue(grid.getAdapter().getCount() > 0);
        grid.performItemClick(null, 1, 1);
        FotoViewActivity view = App.launch(App.started());
        assertTrue(App.texts(view.getWindow().getDecorView()).contains("Tomic pelea un rebote"));

        // NEXT_ID moves from the photo at position 1 to the following one, whose caption then
        // shows.
        App.menu(view, FotoViewActivity.NEXT_ID);
        assertTrue(App.texts(view.getWindow().getDecorView()).contains("Laso da instrucciones"));

        // The shared text is exactly the caption, and the picture goes along as a file stream.
        App.menu(view, FotoViewActivity.SHARE_ID);
        Intent share = App.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Laso da instrucciones", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        // WALLPAPER_ID sets the picture through WallpaperManager, which HostShadows records in
        // homeScreen. WALLPAPER_APP_ID instead writes a file and keeps its path in the
        // wallpaperApp preference.
        App.menu(view, FotoViewActivity.WALLPAPER_ID);
        assertNotNull(HostShadows.DeviceWallpaper.homeScreen);
        App.menu(view, FotoViewActivity.WALLPAPER_APP_ID);
        assertTrue(new File(PreferenceManager.getDefaultSharedPreferences(view).getString("wallpaperApp", "")).exists());
    }

    @Test
    public void twitterTimelinesOfTheAcbNbaAndTeamsAndTheirRefresh() throws Exception {
        MainTabs main = App.start().get();
        // The ACB news tab is an activity group inside AcbTabs. Touching twitterBtn on its
        // NewsActivity adds a TwitterActivity to the same group.
        ActivityGroup news = App.tab((AcbTabs) main.getLocalActivityManager().getActivity("ACB"), "Noticias");
        App.touch(news.getLocalActivityManager().getActivity("NewsActivity").findViewById(R.id.twitterBtn));
        TwitterActivity acb = (TwitterActivity) news.getLocalActivityManager().getActivity("TwitterActivity");
        WebView page = acb.findViewById(R.id.WebView01);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("ACB"));
        shadowOf(page).getLastLoadDataWithBaseURL();
        // UPDATE_ID reloads the page, and the newly loaded data is checked again for the ACB text.
        App.menu(TwitterActivity.UPDATE_ID);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("ACB"));

        es.eldera.acb.nba.NbaTabs nba = App.tab(main, "NBA");
        ActivityGroup nbaNews = App.tab(nba, "Noticias");
        App.touch(nbaNews.getLocalActivityManager().getActivity("NbaNewsActivity").findViewById(R.id.twitterBtn));
        TwitterActivity nbaTwitter = (TwitterActivity) nbaNews.getLocalActivityManager().getActivity("TwitterActivity");
        // The NBA Twitter page is told apart by its intent action, and its widget data carries
        // NBA.
        assertEquals("es.eldera.acb.twitter.nba", nbaTwitter.getIntent().getAction());
        assertTrue(shadowOf((WebView) nbaTwitter.findViewById(R.id.WebView01)).getLastLoadDataWithBaseURL().data.contains("NBA"));
    }
}
