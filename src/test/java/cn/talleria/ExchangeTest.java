/*
 * Robolectric tests of sharing apps between devices and of self-update, driving Home through Pages
 * against the stub service. share() uploads an archive and publishes it under a share code; tests
 * then redeem codes, walk the received, catalog and own-share pages, and follow downloads until an
 * ACTION_VIEW intent reaches the installer through the cn.talleria.home.files provider or a
 * refusal shows. acceptUpdate() publishes a release and accepts its offer, and withdrawRelease()
 * deletes that release after every test.
 */
package cn.talleria;

import static cn.talleria.Pages.await;
import static cn.talleria.Pages.click;
import static cn.talleria.Pages.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMappedFile.class)
public class ExchangeTest {

    @Before public void service() throws Exception { stubs.Service.start(); }

    /** Uploads target/stubs/shared.apk under title and shares it with code; returns the app id. */
    static long share(String token, String title, String code) throws Exception {
        return share(token, title, code, new File("target/stubs/shared.apk"));
    }

    /**
     * The share body names the app by the id that upload returned, so the share covers just that
     * one archive.
     */
    static long share(String token, String title, String code, File apk) throws Exception {
        JSONObject app = Api.upload(token, title, apk, (done, total) -> { });
        Api.call("POST", "shares", token, Api.json("title", title, "apps", new JSONArray().put(app.getLong("id")), "code", code));
        return app.getLong("id");
    }

    @Test
    public void receivedAppIsDownloadedValidatedAndHandedToTheInstallerThroughTheProvider() throws Exception {
        String token = Api.random();
        share(token, "共享播放器", "RECV0001");
        // Redeeming with the same token puts the shared app into that token's received list.
        Api.call("POST", "share-codes/redeem", token, Api.json("code", "RECV0001"));
        Home home = Pages.signedIn(token, "receive");
        home.received();
        click(home, "共享播放器");
        click(home, "下载并安装");
        // The shadow package manager allows package installs before the installer button is
        // tapped.
        Shadows.shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(true);
        click(home, "打开系统安装器");
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("cn.talleria.home.files", intent.getData().getAuthority());
        // The provider is registered under the URI's authority so the content resolver can read
        // the handed-over file and compare it with the uploaded bytes.
        Robolectric.setupContentProvider(CacheFiles.class, "cn.talleria.home.files");
        try (InputStream in = home.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(Files.readAllBytes(new File("target/stubs/shared.apk").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void pickedApkIsSubmittedForReviewAndListedInTheCatalog() throws Exception {
        Home home = Pages.signedIn(Api.random(), "upload");
        home.catalog();
        click(home, "选择 APK 文件");
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picker's result hands back a file URI of the stub archive as if the user had chosen
        // it.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("target/stubs/shared.apk").getAbsoluteFile())));
        type(home, "应用名称", "上传播放器");
        click(home, "确认有权分发并提交审核");
        Pages.toast("已提交，请等待管理员审核");
        // The new catalog row names the app and marks it as shareable.
        assertTrue(await(home, "上传播放器").getText().toString().contains("可分享"));
    }

    @Test
    public void shareOfSelectedAppsShowsItsCodeAndQr() throws Exception {
        String token = Api.random();
        Api.upload(token, "合集播放器", new File("target/stubs/shared.apk"), (done, total) -> { });
        Home home = Pages.signedIn(token, "share");
        home.catalog();
        click(home, "创建分享");
        click(home, "合集播放器");
        click(home, "下一步");
        // The code is typed in lower case and must appear upper-cased.
        type(home, "自定义分享码", "make0012");
        click(home, "生成分享码");
        await(home, "MAKE0012");
        ArrayList<View> qr = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(qr, "分享二维码", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The QR view is found by content description and must hold a drawable.
        assertNotNull(((ImageView) qr.get(0)).getDrawable());
    }

    @Test
    public void ownShareShowsRecordsPausesAndIsRevoked() throws Exception {
        String token = Api.random();
        share(token, "暂停播放器", "MINE0013");
        // A second token redeems the code so the share has a claim record to show.
        Api.call("POST", "share-codes/redeem", Api.random(), Api.json("code", "MINE0013"));
        Home home = Pages.signedIn(token, "share");
        home.mine();
        click(home, "暂停播放器");
        click(home, "领取记录");
        await(home, "设备 #");
        home.previous.run();
        click(home, "暂停分享");
        Pages.toast("分享设置已保存");
        assertTrue(await(home, "暂停播放器").getText().toString().contains("已暂停"));
        click(home, "暂停播放器");
        click(home, "撤销分享");
        Pages.confirm();
        Pages.toast("分享设置已保存");
        // After revocation the owner's share list no longer holds the code.
        assertFalse(Api.call("GET", "shares/mine", token, null).toString().contains("MINE0013"));
    }

    @Test
    public void typedOrScannedCodeRedeemsTheSharedApps() throws Exception {
        share(Api.random(), "领取播放器", "TAKE0014");
        Home home = Pages.signedIn(Api.random(), "receive");
        home.enterShare();
        type(home, "分享码", "take0014");
        click(home, "领取应用");
        await(home, "领取成功");
        await(home, "领取播放器");
        home.desktop();
        // Camera permission is granted so scan() starts the Scanner activity, whose result carries
        // the code in its qr extra.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.scan();
        ShadowActivity.IntentForResult scanner = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Scanner.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(home).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("qr", "moon:share:TAKE0014"));
        await(home, "领取成功");
    }

    /** Publishes target/stubs/update.apk as a release and accepts its offer on a signed-in Home. */
    static Home acceptUpdate(boolean sameKey) throws Exception {
        File release = new File("target/stubs/data/update.apk");
        // Copying update.apk into the stub data directory publishes it as the release;
        // withdrawRelease() removes it after the test.
        Files.copy(new File("target/stubs/update.apk").toPath(), release.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Home home = Pages.signedIn(Api.random());
        PackageManager manager = home.getPackageManager();
        // With sameKey the installed package takes the release archive's signatures, so only the
        // false case has a key mismatch.
        if (sameKey) shadowOf(manager).getInternalMutablePackageInfo(home.getPackageName()).signatures =
                manager.getPackageArchiveInfo(release.getPath(), PackageManager.GET_SIGNATURES).signatures;
        shadowOf(manager).setCanRequestPackageInstalls(true);
        home.checkUpdate(true);
        // The offer can arrive after checkUpdate returns, so the test polls for the dialog before
        // reading its title.
        Pages.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "no update offer", home);
        assertEquals("月见桌面有新版本 1.1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Pages.confirm();
        return home;
    }

    @After public void withdrawRelease() { new File("target/stubs/data/update.apk").delete(); }

    @Test
    public void selfUpdateIsOfferedDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        Home home = acceptUpdate(true);
        Intent[] started = new Intent[1];
        // A one-slot array lets the polling lambda keep the intent it finds, since a lambda cannot
        // assign a local.
        Pages.until(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null, "no installer", home);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("cn.talleria.home.files", started[0].getData().getAuthority());
    }

    @Test
    public void receivedArchiveWithoutSignatureIsRefusedBeforeInstall() throws Exception {
        String token = Api.random();
        // shared.ap_ is uploaded instead of the signed archive; the download ends in a status
        // message and no activity starts.
        share(token, "未签名播放器", "BARE0015", new File("target/stubs/shared.ap_"));
        Api.call("POST", "share-codes/redeem", token, Api.json("code", "BARE0015"));
        Home home = Pages.signedIn(token, "receive");
        home.received();
        click(home, "未签名播放器");
        click(home, "下载并安装");
        await(home, "系统无法验证安装包或包名不符");
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void updateSignedByAnotherKeyIsRefused() throws Exception {
        Home home = acceptUpdate(false);
        // The release signed by another key is refused with a toast and no installer starts.
        Pages.toast("更新包版本或签名不匹配，请联系管理员");
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
