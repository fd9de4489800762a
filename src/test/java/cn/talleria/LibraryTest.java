/*
 * Robolectric tests of the library pages: which entries the licence flags unlock, the device list,
 * and the local app list's sort, paging, search and long-press options.
 */
package cn.talleria;

import static cn.talleria.Pages.await;
import static cn.talleria.Pages.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Before public void service() throws Exception { stubs.Service.start(); }

    @Test
    public void libraryShowsEntriesByLicenceFlagsAndListsDevices() throws Exception {
        Home home = Pages.signedIn(Api.random());
        home.open("apps");
        String plain = Pages.shown(home);
        assertTrue(plain.contains("我的应用\n测试客户   /   设备 9"));
        assertFalse(plain.contains("应用分享") || plain.contains("输入分享码"));
        // Turning on upload and receive and rebuilding the library adds the sharing entries.
        home.license.put("upload", true).put("receive", true);
        home.library();
        String all = Pages.shown(home);
        for (String entry : new String[]{"本机应用", "应用分享", "输入分享码", "收到的应用与下载管理", "我的分享码", "我的设备", "桌面设置"})
            assertTrue(entry, all.contains(entry + "\n"));
        click(home, "我的设备");
        await(home, "#");
    }

    @Test
    public void localAppsSortByPinyinPageByThirtySixSearchAndOfferOptions() throws Exception {
        // Forty labels 波00..波39 plus 阿里 make 41; pinyin order puts 阿里 before 波, and a page of 36
        // holds 阿里 with 波00..波34, so 波35 waits behind the more button.
        for (int i = 0; i < 40; i++) Pages.install("cn.example.list" + i, String.format("波%02d", i));
        Pages.install("cn.example.first", "阿里");
        Home home = Pages.signedIn(Api.random(), "upload");
        home.localApps(false);
        await(home, "共 41 个应用");
        String shown = Pages.shown(home);
        assertTrue(shown, shown.contains("共 41 个应用\n阿里\n波00\n"));
        assertTrue(shown.contains("波34\n显示更多应用"));
        assertFalse(shown.contains("波35"));
        click(home, "显示更多应用");
        assertTrue(Pages.shown(home).contains("波39\n"));
        assertFalse(Pages.shown(home).contains("显示更多应用"));
        // The query matches package names: list1 and list10..list19 give 11 apps.
        Pages.type(home, "应用名或包名", "list1");
        click(home, "搜索");
        await(home, "共 11 个应用");
        TextView row = await(home, "波01");
        row.performLongClick();
        // With the upload flag the long-press menu offers open, add to desktop and submit for
        // review; item 0 opens the app.
        assertArrayEquals(new String[]{"打开", "添加到桌面", "提交安装包审核"},
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        Pages.item(0);
        assertEquals("cn.example.list1", Shadows.shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
    }
}
