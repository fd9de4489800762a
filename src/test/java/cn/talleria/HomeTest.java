/*
 * Robolectric tests of Home's activation gate and the cache provider: without a token Home shows
 * the activation-code views, a short code is turned away at once, and a full one refused by the
 * stub licence server keeps the input; a stored licence refused on start is wiped and the gate
 * returns; a downloaded archive is served back by CacheFiles.
 */
package cn.talleria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;



import cn.talleria.home.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before public void service() throws Exception { stubs.Service.start(); }

    /** Runs the main looper while the background pool answers, until the status leaves "正在…". */
    static void settle(TextView status) throws InterruptedException {
        // At most 400 rounds 25 ms apart, about ten seconds, after which the caller's assertions
        // report whatever status is left.
        for (int i = 0; i < 400; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (!status.getText().toString().startsWith("正在")) return;
            Thread.sleep(25);
        }
    }

    @Test
    public void withoutTokenHomeOpensTheActivationGate() {
        // Nothing is stored in the access preferences, so setup() alone lands on the gate.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertNotNull(home.<LinearLayout>findViewById(R.id.activation_content));
        assertNotNull(home.<EditText>findViewById(R.id.activation_code));
        assertNotNull(home.<TextView>findViewById(R.id.code_label));
        assertNotNull(home.<LinearLayout>findViewById(R.id.direct_actions));
        assertNotNull(home.<LinearLayout>findViewById(R.id.direct_options));
        assertEquals("请输入6位数字激活码",
                home.<TextView>findViewById(R.id.direct_status).getText().toString());
    }

    @Test
    public void activationIsRefusedByTheLicenceServerAndKeepsTheInput() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        EditText code = home.findViewById(R.id.activation_code);
        TextView status = home.findViewById(R.id.direct_status);
        // The three-digit code is judged at once, without settle, while the six-digit one below
        // waits for the server's answer.
        code.setText("123");
        code.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals("还未输入完整，请填写6位数字激活码。", status.getText().toString());
        code.setText("123456");
        code.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        settle(status);
        assertEquals("激活码无效，或本机未获授权", status.getText().toString());
        assertEquals("123456", code.getText().toString());
        assertFalse(home.authorized);
    }

    @Test
    public void refusedHeartbeatClearsTheStoredLicenceAndReopensTheGate() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The stored licence value is one the stub service refuses, so Home must clear it and
        // reopen the gate.
        context.getSharedPreferences("access", Context.MODE_PRIVATE).edit().putString("license", "old").commit();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Polls until the gate's status view exists, up to 400 rounds of 25 ms.
        for (int i = 0; i < 400 && home.findViewById(R.id.direct_status) == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull(home.findViewById(R.id.activation_code));
        assertFalse(context.getSharedPreferences("access", Context.MODE_PRIVATE).contains("license"));
    }

    @Test
    public void downloadedAppIsServedToTheInstallerByTheCacheProvider() throws Exception {
        File apk = new File("target/stubs/shared.apk");
        Api.upload("token", "共享应用", apk, (done, total) -> { });
        // The uploaded app is taken as the last item of the token's apps list.
        org.json.JSONArray apps = Api.call("GET", "apps", "token", null).getJSONArray("items");
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        File file = Api.download("token", apps.getJSONObject(apps.length() - 1), context.getCacheDir(), (done, total) -> { });
        Robolectric.setupContentProvider(CacheFiles.class, "cn.talleria.home.files");
        ContentResolver resolver = context.getContentResolver();
        // The URI carries only the file name, the form CacheFiles resolves inside the cache
        // directory.
        Uri uri = Uri.parse("content://cn.talleria.home.files/" + file.getName());
        // getType returns the package-archive type for every URI.
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }
}
