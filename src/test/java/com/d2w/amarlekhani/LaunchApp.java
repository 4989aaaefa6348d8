/*
 * Resolves the launcher activity declared in the manifest through the package manager, starts it
 * with Robolectric and prints its visible view tree. launch prints the resolved class name, loads
 * that class by reflection and makes the intent explicit before setup, and dump then walks the
 * decor view depth first.
 */
package com.d2w.amarlekhani;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Not a test: starts the manifest's MAIN/LAUNCHER activity and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity gives null when nothing matches, and reading activityInfo would then
        // throw.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        System.out.println("launcher = " + ri.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
        // With the component set, the activity receives the same explicit intent the launcher
        // would give it.
        main.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        Activity a = Robolectric.buildActivity(cls, main).setup().get();
        dump(a.getWindow().getDecorView(), "");
    }

    private static void dump(View v, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Each line gives the class, the id's entry name when the id is positive, and any text and
        // hint, with two more spaces of indent per level.
        System.out.println(indent + v.getClass().getSimpleName()
                + (v.getId() > 0 ? " id=" + v.getResources().getResourceEntryName(v.getId()) : "")
                + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "")
                + (v instanceof TextView && ((TextView) v).getHint() != null ? " hint=\"" + ((TextView) v).getHint() + "\"" : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
