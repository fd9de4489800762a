/*
 * Drives a Robolectric-hosted Home activity from tests. signedIn builds the activity and marks it
 * as licensed. The other helpers walk the decor view's TextViews to find text, keep idling the
 * main looper so background replies are delivered, and act on the latest AlertDialog. Each polling
 * helper goes through until, which checks up to 400 times with 25 ms sleeps (about 10 seconds). On
 * timeout it fails and appends every text currently on screen.
 */
package cn.talleria;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: a signed-in Home and the texts of the page it shows. */
final class Pages {
    private Pages() {}

    /** Puts Home past the licence gate with the given flags, as an accepted activation would. */
    static Home signedIn(String token, String... flags) throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.license = Api.json("customer", "测试客户", "customer_id", 7, "device_id", 9, "expires", 0);
        // Each flag is stored as true in the licence JSON; a repeated flag just overwrites the
        // same key.
        for (String flag : flags) home.license.put(flag, true);
        home.token = token;
        home.authorized = true;
        // Called only after license, token and authorized are all assigned, so it sees the
        // signed-in state rather than what setup() left.
        home.desktop();
        return home;
    }

    /**
     * Depth-first, with a parent before its children in child-index order. Matches are appended to
     * found, which is also returned so callers can pass a fresh list inline.
     */
    static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Runs the main looper while background calls answer, until a text starting with prefix shows. */
    static TextView await(Home home, String prefix) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a captured local.
        TextView[] found = new TextView[1];
        until(() -> {
            for (TextView text : texts(home.getWindow().getDecorView(), new ArrayList<>()))
                if (text.getText().toString().startsWith(prefix)) { found[0] = text; return true; }
            return false;
        }, "no text " + prefix + " in ", home);
        return found[0];
    }

    static void until(BooleanSupplier done, String failure, Home home) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // The looper is idled before each check so that results posted from background threads
            // reach the UI first.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        // A null home, as toast passes, fails with only the message and no screen dump.
        throw new AssertionError(failure + (home == null ? "" : shown(home)));
    }

    static void toast(String text) throws InterruptedException {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()), "no toast " + text + ", last " + ShadowToast.getTextOfLatestToast(), null);
        // Resetting means a later toast call for the same text waits for a new toast instead of
        // matching this one again.
        ShadowToast.reset();
    }

    /** Fills the field that Screen.field placed under its label. */
    static void type(Home home, String label, String value) throws InterruptedException {
        TextView note = await(home, label);
        // Assumes the EditText is the label's next sibling in the same parent; any other layout
        // throws ClassCastException.
        ViewGroup column = (ViewGroup) note.getParent();
        ((EditText) column.getChildAt(column.indexOfChild(note) + 1)).setText(value);
    }

    static void item(int which) {
        // which is the zero-based position in the dialog's item list.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a launchable app with the given label, as the system's package manager lists it. */
    static void install(String pkg, String label) {
        ShadowPackageManager manager = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        // Returns the existing entry if the component is already there, so installing the same
        // package again only relabels it.
        ActivityInfo activity = manager.addActivityIfNotPresent(component);
        activity.exported = true;
        activity.nonLocalizedLabel = label;
        activity.applicationInfo.nonLocalizedLabel = label;
        // The MAIN action plus the LAUNCHER category is what makes the activity appear in
        // launcher-app queries.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        manager.addIntentFilterForActivity(component, filter);
    }

    static void click(Home home, String prefix) throws InterruptedException {
        // await both finds the view and waits for it, so the click never runs before the text is
        // shown.
        await(home, prefix).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static String shown(Home home) {
        StringBuilder all = new StringBuilder();
        for (TextView text : texts(home.getWindow().getDecorView(), new ArrayList<>())) all.append(text.getText()).append('\n');
        return all.toString();
    }
}
