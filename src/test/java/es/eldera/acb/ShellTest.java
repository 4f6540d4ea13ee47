package es.eldera.acb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shell: start, settings, app wallpaper, the ACB app, shortcuts, exit and recreation. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private static String tabs(MainTabs main) {
        TabHost host = main.getTabHost();
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < host.getTabWidget().getTabCount(); i++) {
            host.setCurrentTab(i);
            tags.append(i == 0 ? "" : ",").append(host.getCurrentTabTag());
        }
        return tags.toString();
    }

    @Test
    public void startsWithTheToolbarAndFourTabsInTheHomeOrder() throws Exception {
        MainTabs main = App.start().get();
        LinearLayout toolbarHolder = main.findViewById(R.id.menu_toolbar);
        assertSame(toolbarHolder, MainTabs.tb.getWindow().getDecorView().getParent());
        assertNotNull(MainTabs.tb.findViewById(R.id.my_toolbar));
        assertEquals("ACB,Media,NBA,Europe", tabs(main));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("home", "Euroleague").commit();
        assertEquals("Europe,ACB,Media,NBA", tabs(App.start().get()));
    }
}
