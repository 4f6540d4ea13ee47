package es.eldera.acb;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as a user does, from the launcher's intent, and walks its nested screens. */
public final class App {

    private App() {
    }

    /** The launcher's intent for the app, as the package manager resolves it from the manifest. */
    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("es.eldera.acb");
    }

    public static ActivityController<MainTabs> start() throws Exception {
        return start(launcherIntent());
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<MainTabs> start(Intent intent) throws Exception {
        AppHost.start();
        Class<MainTabs> main = (Class<MainTabs>) Class.forName(intent.getComponent().getClassName());
        ActivityController<MainTabs> controller = Robolectric.buildActivity(main, intent).setup();
        idle();
        return controller;
    }

    /**
     * Lets the app's background fetches finish and their results reach the screen: waits until
     * the shared scheduler runs nothing and the main thread has nothing left to do (5 s at most).
     */
    public static void idle() throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) es.eldera.acb.utils.Scheduler.getScheduler();
        for (int i = 0, quiet = 0; i < 100 && quiet < 5; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            quiet = pool.getActiveCount() == 0 && ShadowLooper.shadowMainLooper().isIdle() ? quiet + 1 : 0;
        }
    }

    /** Selects a tab of a tab host by its tag and gives back the activity it shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(android.app.TabActivity host, String tag) throws InterruptedException {
        TabHost tabs = host.getTabHost();
        tabs.setCurrentTabByTag(tag);
        idle();
        return (T) host.getLocalActivityManager().getActivity(tag);
    }

    /** The texts a user sees on a view and the screens nested in it, one a line. */
    public static String texts(android.view.View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(android.view.View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            if (text.length() > 0) {
                texts.append(text).append('\n');
            }
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Opens the toolbar's menu, as the screen in front builds it, and picks the item. */
    public static boolean menu(int itemId) throws InterruptedException {
        return menu(MainTabs.tb, itemId);
    }

    /** The same, on the toolbar of a screen with its own (a game's screens), or a screen's own menu. */
    public static boolean menu(Activity toolbar, int itemId) throws InterruptedException {
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(toolbar);
        toolbar.onCreateOptionsMenu(menu);
        android.view.MenuItem item = menu.findItem(itemId);
        if (item == null) {
            throw new AssertionError("no menu item " + itemId + " in " + menu);
        }
        boolean handled = toolbar.onOptionsItemSelected(item);
        idle();
        return handled;
    }

    /** The round on screen: the Jornada tab of the ACB tab. */
    public static JornadaVirtualBeta round(MainTabs main) {
        return (JornadaVirtualBeta) ((AcbTabs) main.getLocalActivityManager().getActivity("ACB")).getLocalActivityManager().getActivity("Jornada");
    }

    /** The shown view that holds a view showing the text: a row of a table or a list. */
    public static android.view.View rowWith(android.view.View root, String text) {
        android.view.View view = find(root, text, true);
        while (view != null && !(view.getParent() instanceof android.widget.TableLayout)) {
            view = (android.view.View) view.getParent();
        }
        return view;
    }

    /** Clicks the shown view whose text is the given one. */
    public static void click(android.view.View root, String text) throws InterruptedException {
        android.view.View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text + " in\n" + texts(root));
        }
        view.performClick();
        idle();
    }

    public static android.view.View find(android.view.View view, String text) {
        return find(view, text, false);
    }

    /** The first shown view whose text is the given one, or holds it. */
    public static android.view.View find(android.view.View view, String text, boolean part) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof android.widget.TextView) {
            String shown = ((android.widget.TextView) view).getText().toString();
            if (part ? shown.contains(text) : shown.equals(text)) {
                return view;
            }
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = find(group.getChildAt(i), text, part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next activity the app asked to start, in itself or in another app. */
    public static Intent started() {
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity of an intent the app built, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        idle();
        return activity;
    }

    /** The texts of every row of a list, as its adapter draws them. */
    public static String rows(android.widget.ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.append(textsOf(list.getAdapter().getView(i, null, list)));
        }
        return texts.toString();
    }

    /** The position of the first row of a list that shows the text. */
    public static int rowIndex(android.widget.ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (textsOf(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " in no row of\n" + rows(list));
    }

    private static String textsOf(android.view.View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return "";
        }
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
            texts.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.append(textsOf(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /**
     * Hands a result to the screen that asked for it, as Android does: through the top activity,
     * to its embedded child of that id. (Robolectric records no child for a request made
     * through a parent.)
     */
    public static void result(Activity top, String childId, int requestCode, int resultCode, Intent data) throws InterruptedException {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, top, "dispatchActivityResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, childId),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, data),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.app.ComponentCaller.class, null),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "result"));
        idle();
    }

    /** A step of a test, which may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /** Runs a step with the network down: every request fails to connect. */
    public static void offline(Step step) throws Exception {
        String http = System.getProperty("http.proxyPort");
        String https = System.getProperty("https.proxyPort");
        System.setProperty("http.proxyPort", "1");
        System.setProperty("https.proxyPort", "1");
        try {
            step.run();
        } finally {
            System.setProperty("http.proxyPort", http);
            System.setProperty("https.proxyPort", https);
        }
    }

    /** A finger lifted from a view, for the buttons that act on touch. */
    public static void touch(android.view.View view) throws InterruptedException {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }
}
