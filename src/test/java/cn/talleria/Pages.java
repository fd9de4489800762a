package cn.talleria;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Test helpers: a signed-in Home and the texts of the page it shows. */
final class Pages {
    private Pages() {}

    /** Puts Home past the licence gate with the given flags, as an accepted activation would. */
    static Home signedIn(String token, String... flags) throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.license = Api.json("customer", "测试客户", "customer_id", 7, "device_id", 9, "expires", 0);
        for (String flag : flags) home.license.put(flag, true);
        home.token = token;
        home.authorized = true;
        home.desktop();
        return home;
    }

    static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Runs the main looper while background calls answer, until a text starting with prefix shows. */
    static TextView await(Home home, String prefix) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (TextView text : texts(home.getWindow().getDecorView(), new ArrayList<>()))
                if (text.getText().toString().startsWith(prefix)) return text;
            Thread.sleep(25);
        }
        throw new AssertionError("no text " + prefix + " in " + shown(home));
    }

    static void click(Home home, String prefix) throws InterruptedException {
        await(home, prefix).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static String shown(Home home) {
        StringBuilder all = new StringBuilder();
        for (TextView text : texts(home.getWindow().getDecorView(), new ArrayList<>())) all.append(text.getText()).append('\n');
        return all.toString();
    }
}
