/*
 * The start: Robolectric plays the Android host. It starts the app named in the manifest, opens
 * the launcher activity and prints the texts and controls shown on its screen.
 */
package brisabex.darc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Resolves and starts the launcher activity with the launch intent, then prints its visible
     * view tree.
     */
    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity that answers MAIN with the LAUNCHER category in the app's own
        // package; get(0) throws if the manifest declares none.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // Loads that class by name, so whatever activity the manifest names is the one built.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        System.out.println("App " + app.getClass().getName() + " started; screen " + type.getName() + ":");
        show(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the view tree depth-first. It prints each visible TextView with its text, or with its
     * hint in brackets when the text is empty, and each visible non-group view by class name. A
     * view that is not VISIBLE hides its whole subtree, and indent is passed down unchanged.
     */
    static void show(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(indent + v.getClass().getSimpleName() + ": " + t.getText()
                    + (t.getHint() != null && t.getText().length() == 0 ? "[" + t.getHint() + "]" : ""));
        } else if (!(v instanceof ViewGroup)) {
            System.out.println(indent + v.getClass().getSimpleName());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
