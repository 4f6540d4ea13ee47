/*
 * Checks the Europe tab's web browser through Robolectric's WebView shadow: its start page, typed
 * addresses, video links, the refresh item and the back key, then the bookmarks screen's pick,
 * add, edit, default, share and delete actions. The browser sits two levels deep, WebActivity
 * inside the Web group inside the Europe tab, so results and menus are routed through MainTabs and
 * its toolbar. Page loads are read back as the shadow's last loaded URL and its counts of reload
 * and go-back calls.
 */
package es.eldera.acb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import es.eldera.acb.euroleague.EuroTabs;
import es.eldera.acb.euroleague.WebActivity;
import es.eldera.acb.utils.BookmarksMgr;

/** Europe: the web browser with its history and bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class EuropeTest {

    /**
     * Set by browser(). It is needed later for the exit toast's string and as the top activity
     * that App.result hands results through.
     */
    private MainTabs main;

    /**
     * Starts the app, selects the Europe tab, then reads the nested WebActivity from the Web
     * group's own LocalActivityManager.
     */
    private WebActivity browser() throws Exception {
        main = App.start().get();
        EuroTabs europe = App.tab(main, "Europe");
        return (WebActivity) ((android.app.ActivityGroup) europe.getLocalActivityManager().getActivity("Web"))
                .getLocalActivityManager().getActivity("WebActivity");
    }

    @Test
    public void browserStartPageAddressFieldVideosRefreshAndBack() throws Exception {
        WebActivity web = browser();
        WebView page = web.findViewById(R.id.WebView01);
        assertEquals("http://www.euroleague.net", shadowOf(page).getLastLoadedUrl());

        EditText address = web.findViewById(R.id.urlField);
        address.setText("www.eurocupbasketball.com");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://www.eurocupbasketball.com", shadowOf(page).getLastLoadedUrl());
        // The page engine keeps the history of the pages loaded.
        shadowOf(page).pushEntryToHistory("http://www.euroleague.net");
        // Two entries are pushed so that the first back press below has a page to go back to.
        shadowOf(page).pushEntryToHistory("http://www.eurocupbasketball.com");

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.eurocupbasketball.com/final4.mp4"));
        Intent video = App.started();
        assertEquals("video/*", video.getType());

        // Loading: the refresh item stops; loaded: it reloads.
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://www.eurocupbasketball.com", null);
        // While a page is loading, the refresh item stops it. Once the page has finished, the same
        // item reloads, so only the second selection counts as a reload.
        App.menu(WebActivity.UPDATE_ID);
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://www.eurocupbasketball.com");
        App.menu(WebActivity.UPDATE_ID);
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // Back walks the page history, then goes up to MainTabs.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        // With no page left to go back to, the key reaches MainTabs, which shows its
        // press-again-to-exit toast.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.clicktoexit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookmarksPickAddEditDeleteDefaultAndShare() throws Exception {
        WebActivity web = browser();
        WebView page = web.findViewById(R.id.WebView01);

        App.menu(WebActivity.BMK_ID);
        BookmarksActivity bookmarks = App.launch(App.started());
        ListView list = bookmarks.getListView();
        // The bookmarks screen starts with six bookmarks. Rows are found by text, so the test does
        // not depend on their order.
        assertEquals(6, list.getAdapter().getCount());
        int nba = App.rowIndex(list, "http://www.nba.com");

        // Picked: the page opens in the browser, through its tab and group.
        list.performItemClick(null, nba, nba);
        assertTrue(bookmarks.isFinishing());
        // The pick finishes the screen with a result. App.result passes it down from main to the
        // Europe child with request code 1, which makes the browser load the picked page.
        App.result(main, "Europe", 1, Activity.RESULT_OK, shadowOf(bookmarks).getResultIntent());
        assertEquals("http://www.nba.com", shadowOf(page).getLastLoadedUrl());

        // Added from the page shown, made the default.
        App.menu(WebActivity.ADD_BMK_ID);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.title)).setText("NBA");
        ((android.widget.CheckBox) edit.findViewById(R.id.checkbox_home)).setChecked(true);
        // The positive button saves the page on screen under the typed title. The checked box also
        // makes it the default bookmark.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals("http://www.nba.com", BookmarksMgr.loadDefaultBookmark(web));

        // A new bookmarks screen is opened so that its list is read from the saved bookmarks,
        // including the one just added.
        bookmarks = App.launch(new Intent(web, BookmarksActivity.class));
        list = bookmarks.getListView();
        assertTrue(App.rows(list), App.rows(list).contains("NBA\nhttp://www.nba.com"));
        // The same position is used for every long press below, so the row must stay where it is
        // after being edited and made the default.
        int acb = App.rowIndex(list, "http://www.acb.com");

        // Edited, made the default, shared and deleted from its long-press menu.
        list.getOnItemLongClickListener().onItemLongClick(list, null, acb, acb);
        // In the long-press menu, item 0 makes the bookmark the default, item 1 edits it, item 2
        // deletes it and item 3 shares it.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.title)).setText("Liga Endesa");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        // The edited title shows without reopening the screen, so the open list is refreshed after
        // the dialog saves.
        assertTrue(App.rows(list).contains("Liga Endesa\nhttp://www.acb.com"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, acb, acb);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("http://www.acb.com", BookmarksMgr.loadDefaultBookmark(web));
        list.getOnItemLongClickListener().onItemLongClick(list, null, acb, acb);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        // The share is wrapped in a chooser, whose EXTRA_INTENT carries the bookmark's address.
        Intent share = App.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.acb.com"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, acb, acb);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        assertFalse(App.rows(list).contains("http://www.acb.com"));
    }
}
