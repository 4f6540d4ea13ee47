package es.eldera.acb;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host side: Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabSpec keep
 * tabs in a list and never start their activities, and its Activity shadow answers getParent()
 * with null for an embedded activity and never tells the parent of a child's finish(). These
 * shadows replace them, so the framework's real code runs: each tab's activity starts in the
 * LocalActivityManager, knows its parent, and finishes through it, as on a device. Named in
 * robolectric.properties.
 */
public final class RealTabs {

    private RealTabs() {
    }

    @Implements(Activity.class)
    public static class RealParentActivity extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(real, "mParent");
        }

        @Implementation
        protected void finish() {
            if (getParent() != null) {
                getParent().finishFromChild(real);
            } else {
                super.finish();
            }
        }
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealParentActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends RealParentActivity {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
