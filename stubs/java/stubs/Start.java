/*
 * The start command: stands in for the Android host. Starts the service.example stand-in, then
 * launches cn.talleria.Home from the packaged manifest under Robolectric, lets its main looper and
 * background pool run, and prints the texts of the visible views. -Dkeys=123456 types those digits
 * on the on-screen keypad and submits; -Dpng=file saves the window as a PNG.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talleria.Home;
import cn.talleria.home.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs as one Robolectric test: run builds Home, settles, clicks matching views found depth-first
 * by press, waits on the status text, then prints each visible TextView in tree order, with the
 * hint shown for empty text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class Start {
    @Test public void run() throws Exception {
        Service.start();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        settle(2000);
        String keys = System.getProperty("keys", "");
        if (!keys.isEmpty()) {
            for (char key : keys.toCharArray()) press(home.getWindow().getDecorView(), String.valueOf(key));
            press(home.getWindow().getDecorView(), "激活并进入桌面  →");
            TextView status = home.findViewById(R.id.direct_status);
            // Polls at most 200 times of 50 ms, about ten seconds, and skips waiting if the status
            // view is absent.
            for (int i = 0; i < 200 && status != null && status.getText().toString().startsWith("正在"); i++) settle(50);
        }
        System.out.println("==== 屏幕 ====");
        print(home.getWindow().getDecorView());
        String png = System.getProperty("png", "");
        if (!png.isEmpty()) {
            View root = home.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("PNG: " + png);
        }
    }

    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do { Shadows.shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); } while (System.currentTimeMillis() < end);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the first visible view whose text is the label. */
    private static boolean press(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label) && view.isClickable()) {
            view.performClick(); Shadows.shadowOf(Looper.getMainLooper()).idle(); return true;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (press(((ViewGroup) view).getChildAt(i), label)) return true;
        return false;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            System.out.println(text.isEmpty() ? "[" + ((TextView) view).getHint() + "]" : text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
