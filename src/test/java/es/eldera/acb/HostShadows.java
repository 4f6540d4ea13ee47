package es.eldera.acb;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host side: Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabSpec keep
 * tabs in a list and never start their activities, and its Activity shadow answers getParent()
 * with null for an embedded activity and never tells the parent of a child's finish(). These
 * shadows replace them, so the framework's real code runs: each tab's activity starts in the
 * LocalActivityManager, knows its parent, and finishes through it, as on a device. And as on a
 * device, where the alarm service is one for the whole system, an activity's alarms are the
 * application's (Robolectric gives each context its own). Robolectric's shadow of the wallpaper
 * service needs a class that SDK 35 lacks; a plain one records the wallpaper instead. Named in
 * robolectric.properties.
 */
public final class HostShadows {

    private HostShadows() {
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
        protected Object getSystemService(String name) {
            if (Context.ALARM_SERVICE.equals(name)) {
                return RuntimeEnvironment.getApplication().getSystemService(name);
            }
            return reflector(ActivityDirect.class, real).getSystemService(name);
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

    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct
        Object getSystemService(String name);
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

    /** The device's wallpaper service: it keeps the home screen's picture. */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper {
        static Bitmap homeScreen;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect visibleCrop, boolean allowBackup, int which) {
            homeScreen = bitmap;
            return 1;
        }
    }
}
