package cn.talleria;

import static cn.talleria.Pages.await;
import static cn.talleria.Pages.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMappedFile.class)
public class ExchangeTest {

    @Before public void service() throws Exception { stubs.Service.start(); }

    /** Uploads target/stubs/shared.apk under title and shares it with code; returns the app id. */
    static long share(String token, String title, String code) throws Exception {
        JSONObject app = Api.upload(token, title, new File("target/stubs/shared.apk"), (done, total) -> { });
        Api.call("POST", "shares", token, Api.json("apps", new JSONArray().put(app.getLong("id")), "code", code));
        return app.getLong("id");
    }

    @Test
    public void receivedAppIsDownloadedValidatedAndHandedToTheInstallerThroughTheProvider() throws Exception {
        String token = Api.random();
        share(token, "共享播放器", "RECV0001");
        Api.call("POST", "share-codes/redeem", token, Api.json("code", "RECV0001"));
        Home home = Pages.signedIn(token, "receive");
        home.received();
        click(home, "共享播放器");
        click(home, "下载并安装");
        Shadows.shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(true);
        click(home, "打开系统安装器");
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("cn.talleria.home.files", intent.getData().getAuthority());
        Robolectric.setupContentProvider(CacheFiles.class, "cn.talleria.home.files");
        try (InputStream in = home.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(Files.readAllBytes(new File("target/stubs/shared.apk").toPath()), in.readAllBytes());
        }
    }
}
