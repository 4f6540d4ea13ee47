/*
 * Robolectric tests that drive the app's tabbed main screen through the App helpers. Each test
 * starts MainTabs, triggers menu items, dialog rows or key events, and then checks the tab order,
 * the stored preferences, the intents the app started and the activity results. The preference
 * values written by the settings screen or seeded by a test live in the default SharedPreferences,
 * and each later App.start() builds a fresh MainTabs that reads them. Because of this, a value
 * must be written before the start it is meant to affect.
 */
package es.eldera.acb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.eldera.acb.nba.NbaJornadaVirtual;
import es.eldera.acb.nba.NbaTabs;

/** The shell: start, settings, app wallpaper, the ACB app, shortcuts, exit and recreation. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Returns the tab labels in display order, joined by commas, for example
     * "ACB,Media,NBA,Europe". Each label is read from the tabsText view inside each indicator of
     * the TabWidget.
     */
    private static String tabs(MainTabs main) {
        TabHost host = main.getTabHost();
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < host.getTabWidget().getTabCount(); i++) {
            // The first tab gets no leading comma, so the string has exactly count-1 separators
            // and compares directly against a literal.
            tags.append(i == 0 ? "" : ",").append(((android.widget.TextView) host.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsText)).getText());
        }
        return tags.toString();
    }

    /**
     * The same default store that the settings screen's preferences persist to, so tests can seed
     * values before a start or read back what a screen saved.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startsWithTheToolbarAndFourTabsInTheHomeOrder() throws Exception {
        // With no "home" value stored, the tabs come up in the default order checked at the end of
        // this test.
        MainTabs main = App.start().get();
        LinearLayout toolbarHolder = main.findViewById(R.id.menu_toolbar);
        assertSame(toolbarHolder, MainTabs.tb.getWindow().getDecorView().getParent());
        assertNotNull(MainTabs.tb.findViewById(R.id.my_toolbar));
        // This order is the one the "JV" default of the home setting gives in the next test.
        assertEquals("ACB,Media,NBA,Europe", tabs(main));
    }

    @Test
    public void settingsScreenSetsWhatTheScreensRead() throws Exception {
        App.start();
        App.menu(7);
        // App.started() returns the intent the menu item fired, and App.launch brings up the
        // activity it names; the cast below shows it is a PreferenceActivity.
        Activity settings = App.launch(App.started());
        ListPreference home = (ListPreference) ((android.preference.PreferenceActivity) settings).findPreference("home");
        // The default value "JV" produces the ACB-first order, not a tab literally named JV.
        assertEquals("JV", home.getValue());
        // The chosen tab moves to the front and the rest keep their default relative order:
        // "Media" gives Media,ACB,NBA,Europe. A new start is needed to see the change because the
        // order is read when MainTabs is created.
        home.setValue("Media");
        assertEquals("Media,ACB,NBA,Europe", tabs(App.start().get()));

        home.setValue("NBA");
        assertEquals("NBA,ACB,Media,Europe", tabs(App.start().get()));

        // The other settings, with the values that the screens compare.
        android.preference.PreferenceActivity screen = (android.preference.PreferenceActivity) settings;
        ListPreference transparency = (ListPreference) screen.findPreference("transparency");
        assertEquals("75", transparency.getValue());
        // setValueIndex stores the entry value at that index, not the index itself; the assertions
        // below show that index 5 stores "150", index 1 stores "Ampliada" and index 2 stores
        // "Flash".
        transparency.setValueIndex(5);
        ListPreference statistics = (ListPreference) screen.findPreference("statistics");
        assertEquals("Resumida", statistics.getValue());
        statistics.setValueIndex(1);
        ListPreference quality = (ListPreference) screen.findPreference("quality");
        assertEquals("Normal", quality.getValue());
        quality.setValueIndex(2);
        // ListPreference writes each change to the default SharedPreferences right away, so the
        // stored strings can be read back without leaving the screen.
        assertEquals("150", preferences().getString("transparency", null));
        assertEquals("Ampliada", preferences().getString("statistics", null));
        assertEquals("Flash", preferences().getString("quality", null));
    }

    /**
     * Writes a real 40x30 JPEG at quality 90 so the app can decode it as an image, then returns
     * the same file so calls can be nested.
     */
    private static File picture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void appWallpaperFromTheCameraOrAPictureAndRemoved() throws Exception {
        // Seeded before the start so the wallpaper applied later takes this value; the alpha check
        // below expects exactly 120.
        preferences().edit().putString("transparency", "120").commit();
        MainTabs main = App.start().get();

        App.menu(6);
        // Row 0 of the wallpaper dialog starts the camera path.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent camera = App.started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app supplies its own output file in EXTRA_OUTPUT. The test writes the picture there,
        // as a camera would, and delivers RESULT_OK with null data, so the app must read the
        // output path rather than the result intent.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()));
        shadowOf((Activity) main).receiveResult(camera, Activity.RESULT_OK, null);
        // The stored path must point to an existing file; it is kept in "saved" to check that the
        // next wallpaper removes it.
        String saved = preferences().getString("wallpaperApp", null);
        assertTrue(new File(saved).exists());
        BitmapDrawable background = (BitmapDrawable) main.findViewById(R.id.relative).getBackground();
        // The stored transparency is applied as the drawable's alpha: "120" gives alpha 120.
        assertEquals(120, background.getAlpha());

        App.menu(6);
        // Row 1 fires a chooser whose wrapped EXTRA_INTENT is the ACTION_GET_CONTENT picker.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent chooser = App.started();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg"));
        // A file manager's address: its provider has no picture row for it, so the address's path is used.
        ShadowContentResolver.registerProviderInternal("files", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // An empty cursor that still has the requested columns, so any lookup finds zero rows
            // and no picture entry.
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // The returned Uri has authority "files" and, as its path, the absolute path of the cached
        // picture, matching the provider registered above.
        shadowOf((Activity) main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files" + photo.getPath())));
        String picked = preferences().getString("wallpaperApp", null);
        assertTrue(picked.endsWith("beach.jpg"));
        // Choosing a new wallpaper deletes the file of the previous one.
        assertFalse("the earlier one is replaced", new File(saved).exists());

        App.menu(6);
        // Row 2 removes the wallpaper: the preference is cleared, the background is dropped and
        // the file is deleted.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        assertNull(preferences().getString("wallpaperApp", null));
        assertNull(main.findViewById(R.id.relative).getBackground());
        assertFalse(new File(picked).exists());
    }

    @Test
    public void acbAppOrItsStorePage() throws Exception {
        App.start();
        App.menu(8);
        // No launcher activity for com.acb is registered yet, so the menu item offers the store
        // page in a dialog.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's queued work run so the started intent is recorded before App.started()
        // reads it.
        App.idle();
        assertEquals(Uri.parse("market://details?id=com.acb"), App.started().getData());

        Intent acbLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.acb");
        // After this launcher entry exists, the same menu item starts the ACB app directly with no
        // dialog, which is why App.started() is read right away.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(acbLauncher, resolve("com.acb", "com.acb.Main"));
        App.menu(8);
        assertEquals("com.acb", App.started().getComponent().getPackageName());
    }

    /**
     * Builds the smallest ResolveInfo that names a package and an activity class, which is enough
     * for the shadow PackageManager to answer the launcher query.
     */
    private static android.content.pm.ResolveInfo resolve(String pkg, String name) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        return info;
    }

    @Test
    public void launcherShortcutOpensTheChosenTab() throws Exception {
        // An explicit create-shortcut request aimed at MainTabs, as a launcher would send it.
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("es.eldera.acb", "es.eldera.acb.MainTabs");
        // Back on the dialog: the launcher gets no shortcut.
        MainTabs cancelled = App.start(create).get();
        ShadowDialog.getLatestDialog().onBackPressed();
        App.idle();
        // Backing out of the chooser both finishes the activity and reports RESULT_CANCELED, so
        // the launcher adds nothing.
        assertTrue(cancelled.isFinishing() && shadowOf((Activity) cancelled).getResultCode() == Activity.RESULT_CANCELED);
        MainTabs creator = App.start(create).get();
        // The chooser is read as an AlertDialog list first. The custom shortcut_list view is the
        // fallback when that dialog has no built-in list.
        ListView choices = (ListView) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        if (choices == null) {
            choices = ShadowDialog.getLatestDialog().findViewById(R.id.shortcut_list);
        }
        // A real row view is passed so a listener that reads the clicked view gets one. Row 2
        // yields the "ACB Noticias" shortcut checked below.
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
        assertTrue(creator.isFinishing());
        Intent result = shadowOf((Activity) creator).getResultIntent();
        assertEquals("ACB Noticias", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // Starting MainTabs from the shortcut's own intent must open the ACB tab and, inside it,
        // the Noticias sub-tab.
        MainTabs main = App.start((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).get();
        assertEquals("ACB", main.getTabHost().getCurrentTabTag());
        AcbTabs acb = (AcbTabs) main.getLocalActivityManager().getActivity("ACB");
        assertEquals("Noticias", acb.mTabHost.getCurrentTabTag());
    }

    @Test
    public void exitFromTheMenuOrWithBackTwice() throws Exception {
        MainTabs main = App.start().get();
        // This menu item finishes MainTabs at once.
        App.menu(9);
        assertTrue(main.isFinishing());

        main = App.start().get();
        // Back presses go to the screen shown inside the ACB tab, the activity on which the key is
        // delivered below.
        Activity round = main.getCurrentActivity() instanceof AcbTabs ? ((AcbTabs) main.getCurrentActivity()).getCurrentActivity() : null;
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back only shows the clicktoexit toast; a second Back with the same event
        // finishes MainTabs.
        round.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.clicktoexit), ShadowToast.getTextOfLatestToast());
        round.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void recreationKeepsTheTabAndTheChildsRoundDayAndTab() throws Exception {
        ActivityController<MainTabs> controller = App.start();
        MainTabs main = controller.get();
        AcbTabs acb = App.tab(main, "ACB");
        JornadaVirtualBeta jv = (JornadaVirtualBeta) acb.getLocalActivityManager().getActivity("Jornada");
        // "<" steps the round screen back one round, giving the path ending in /16.
        App.click(jv.getWindow().getDecorView(), "<");
        assertEquals("/jornada/LACB/62/16", jv.jornada);
        // A labelled block used only to scope the first standings variable, so a new one can be
        // declared after the recreation.
        TabGroupStandings: {
            App.tab(acb, "Clasificación");
            StandingsActivity standings = (StandingsActivity) ((android.app.ActivityGroup) acb.getLocalActivityManager().getActivity("Clasificación"))
                    .getLocalActivityManager().getActivity("StandingsActivity");
            App.click(standings.getWindow().getDecorView(), "<");
            // The standings step back independently of the round screen: round 15 here while that
            // screen shows 16.
            assertEquals(15, standings.currentRound);
        }
        // recreate destroys and rebuilds MainTabs with its saved state. The idle call lets the
        // restored tabs and children finish loading before they are inspected.
        main = controller.recreate().get();
        App.idle();
        acb = (AcbTabs) main.getLocalActivityManager().getActivity("ACB");
        assertEquals("Clasificación", acb.mTabHost.getCurrentTabTag());
        StandingsActivity standings = (StandingsActivity) ((android.app.ActivityGroup) acb.getLocalActivityManager().getActivity("Clasificación"))
                .getLocalActivityManager().getActivity("StandingsActivity");
        // The child's round, the open sub-tab and the round screen's path all survive recreation.
        assertEquals(15, standings.currentRound);
        jv = App.tab(acb, "Jornada");
        assertEquals("/jornada/LACB/62/16", jv.jornada);

        NbaTabs nba = App.tab(main, "NBA");
        NbaJornadaVirtual day = (NbaJornadaVirtual) nba.getLocalActivityManager().getActivity("Jornada");
        App.click(day.getWindow().getDecorView(), "<");
        // The week after stepping back one day is recorded so the value after recreation can be
        // compared exactly, whatever date the test runs on.
        long yesterday = nba.nbaCurrentWeek;
        main = controller.recreate().get();
        App.idle();
        // The selected top tab, NBA here, is also restored.
        assertEquals("NBA", main.getTabHost().getCurrentTabTag());
        assertEquals(yesterday, ((NbaTabs) main.getLocalActivityManager().getActivity("NBA")).nbaCurrentWeek);
    }
}
