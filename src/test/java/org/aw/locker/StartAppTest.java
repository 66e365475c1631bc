/*
 * Decides which activity to start, runs it through its full lifecycle under Robolectric, and runs
 * the main looper's pending tasks. It then walks the window's view tree depth first, printing each
 * visible view that has an id or text, indented two spaces per level. The assertion fails when
 * nothing beyond the header line was printed.
 */
package org.aw.locker;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the launcher activity (or the declared activity named by
 * -Dactivity=...) under Robolectric and prints the screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void startsActivityAndPrintsScreen() throws Exception {
        // An empty default stands for no -Dactivity property, so the launcher activity is used.
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            // The intent is limited to this app's package. get(0) takes the first match and throws
            // if no launcher activity is declared.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, PackageManager.MATCH_ALL).get(0);
            name = info.activityInfo.name;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Runs tasks posted during setup, so views they add or change appear in the printout.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder screen = new StringBuilder("Screen of " + name + ":\n");
        print(activity.getWindow().getDecorView(), screen, "");
        System.out.println(screen);
        // The header is the name plus 12 characters. The limit of the name plus 20 therefore needs
        // at least one printed view line; for a 30-character name the length must exceed 50.
        assertTrue(screen.toString(), screen.length() > name.length() + 20);
    }

    private static void print(View view, StringBuilder out, String indent) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // Ids that are not defined in resources make this lookup throw, and the view then
                // prints without an id.
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
                id = "";
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither id nor text is not printed, but its children are still walked one
        // level deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            out.append(indent).append(view.getClass().getSimpleName()).append(id).append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out, indent + "  ");
            }
        }
    }
}
