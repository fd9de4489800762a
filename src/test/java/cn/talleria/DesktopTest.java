/*
 * Robolectric tests of the Home desktop against the stub service: the board built from the
 * server's pins and hidden cards, Deck's focus moves, the pages each tile opens, launch history
 * per customer, the calendar intents, pin editing with its server-saved layout and limit, and the
 * launcher and cache settings. Apart from the Deck test, each signs in through Pages.signedIn and
 * then waits on shown text, toasts or dialogs through Pages helpers.
 */
package cn.talleria;

import static cn.talleria.Pages.await;
import static cn.talleria.Pages.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DesktopTest {

    @Before public void service() throws Exception { stubs.Service.start(); }

    /**
     * Android matches content descriptions as a case-insensitive substring, so a longer
     * description that contains name also counts as a tile.
     */
    static boolean tile(Home home, String name) {
        ArrayList<View> found = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return !found.isEmpty();
    }

    @Test
    public void boardShowsTheServersCardsClockAndAnswersMenuAndHome() throws Exception {
        String token = Api.random();
        Pages.install("cn.example.video", "影视");
        // The server config pins the installed video app, hides the video card and keeps the
        // normal layout before Home signs in.
        Api.call("PUT", "desktop/cards", token, Api.json("pins", new JSONArray().put("cn.example.video"),
                "hidden", new JSONArray().put("video"), "compact", false));
        Home home = Pages.signedIn(token);
        Pages.until(() -> tile(home, "影视"), "no pinned tile ", home);
        assertTrue(tile(home, "我的应用"));
        assertFalse(tile(home, "精选视频"));
        // The visible text must open with a two-digit HH:MM line followed by a month-and-day line.
        assertTrue(Pages.shown(home).matches("(?s)\\d\\d:\\d\\d\n\\d\\d月\\d\\d日.*"));
        // The menu key opens the page with the self-update check; a HOME intent then brings the
        // board back with its pinned tile.
        home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        await(home, "检查月见桌面更新");
        home.onNewIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertTrue(tile(home, "影视"));
    }

    @Test
    public void deckMovesBetweenNeighboursJumpsToTheHintAndFallsBackToSwap() {
        // With these arguments video gets no slot while apps keeps one, and the pin list a, b, a
        // and an empty name ends the slots with just app:a and app:b.
        Deck deck = new Deck(false, false, Arrays.asList("video", "apps"), Arrays.asList("a", "b", "a", ""));
        assertFalse(deck.slots.containsKey("video"));
        assertTrue(deck.slots.containsKey("apps"));
        assertEquals(Arrays.asList("app:a", "app:b"), new ArrayList<>(deck.slots.keySet()).subList(deck.slots.size() - 2, deck.slots.size()));
        // From add, down reaches hint and right reaches swap; up from hint lands on swap rather
        // than add, left from add stays put, an unknown key falls back to swap, and right from one
        // pin reaches the next.
        assertEquals("hint", deck.next("add", Deck.DOWN));
        assertEquals("swap", deck.next("hint", Deck.UP));
        assertEquals("swap", deck.next("add", Deck.RIGHT));
        assertEquals("add", deck.next("add", Deck.LEFT));
        assertEquals("swap", deck.next("gone", Deck.LEFT));
        assertEquals("app:b", deck.next("app:a", Deck.RIGHT));
    }

    @Test
    public void tilesOpenTheirPagesAndConfiguredMediaLaunches() throws Exception {
        Pages.install("cn.example.music", "音乐盒");
        Home home = Pages.signedIn(Api.random());
        String[][] pages = {{"apps", "本机应用"}, {"video", "正在读取可以启动的应用"}, {"memory", "清理安装包缓存"},
                {"book", "添加预约"}, {"hint", "搜索"}, {"home", "检查月见桌面更新"}, {"history", "还没有启动记录"}};
        for (String[] page : pages) {
            home.open(page[0]);
            await(home, page[1]);
        }
        home.config.put("music", "cn.example.music");
        home.open("record");
        assertEquals("cn.example.music", Shadows.shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
        home.open("app:cn.example.none");
        Pages.toast("本机没有可启动的对应应用");
    }

    @Test
    public void launchesAreRecordedNewestFirstCappedAtTwentyPerCustomerAndCleared() throws Exception {
        Home home = Pages.signedIn(Api.random());
        // 22 apps launched once each, then app5 again: newest first that is 5, 21..6, 4, 3, 2,
        // twenty entries, so apps 1 and 0 drop out and app5 shows once, at the head.
        for (int i = 0; i < 22; i++) {
            Pages.install("cn.example.app" + i, "应用" + i);
            home.launch("cn.example.app" + i);
        }
        home.launch("cn.example.app5");
        home.history();
        String shown = Pages.shown(home);
        assertTrue(shown, shown.contains("\n应用5\n应用21\n应用20\n"));
        assertFalse(shown.contains("应用1\n"));
        assertTrue(shown.contains("应用2\n"));
        // History is kept per customer_id: customer 8 sees an empty list, then customer 7's list
        // is cleared through the confirm dialog.
        home.license.put("customer_id", 8);
        home.history();
        await(home, "还没有启动记录");
        home.license.put("customer_id", 7);
        home.history();
        click(home, "清空历史");
        Pages.confirm();
        await(home, "还没有启动记录");
    }

    @Test
    public void appointmentsOpenTheCalendarOrToastWithoutOne() throws Exception {
        Home home = Pages.signedIn(Api.random());
        home.open("book");
        click(home, "添加预约");
        Intent insert = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        // checkActivities(true) makes starting an intent that no activity resolves fail, so
        // opening the calendar ends in a toast.
        Shadows.shadowOf(home.getApplication()).checkActivities(true);
        click(home, "打开日历");
        Pages.toast("未找到日历应用");
    }

    @Test
    public void pinsAreAddedMovedRemovedAndLayoutSavedOnTheServer() throws Exception {
        String token = Api.random();
        Home home = Pages.signedIn(token, "edit");
        for (String pin : new String[]{"cn.example.a", "cn.example.b"}) {
            home.addPin(pin);
            Pages.toast("已添加到桌面");
        }
        home.addPin("cn.example.a");
        Pages.toast("桌面上已有该应用");
        home.movePin("cn.example.b");
        // Item 0 of the move menu puts b first, as the server's saved pins show, and item 3 below
        // removes a.
        Pages.item(0);
        await(home, "添加与整理卡片");
        assertEquals("[\"cn.example.b\",\"cn.example.a\"]", Api.call("GET", "desktop/config", token, null).getJSONArray("pins").toString());
        home.movePin("cn.example.a");
        Pages.item(3);
        Pages.until(() -> home.pins().size() == 1, "not removed ", home);
        home.visibility();
        click(home, "精选视频");
        await(home, "精选视频     已隐藏");
        home.switchLayout();
        Pages.item(1);
        // Polls until config shows compact, then expects the server document to hold exactly the
        // remaining pin, the hidden video card and compact true.
        Pages.until(() -> home.config.optBoolean("compact"), "layout not saved ", home);
        assertEquals("{\"pins\":[\"cn.example.b\"],\"hidden\":[\"video\"],\"compact\":true}",
                Api.call("GET", "desktop/config", token, null).toString());
        home.editPins();
        click(home, "恢复默认排列");
        Pages.confirm();
        Pages.until(() -> home.pins().isEmpty() && home.hidden().isEmpty(), "not reset ", home);
    }

    @Test
    public void pinsStopAtFortyEightAndNeedTheEditFlag() throws Exception {
        Home home = Pages.signedIn(Api.random(), "edit");
        JSONArray full = new JSONArray();
        // Forty-eight pins reach the cap, so one more is refused with a toast; with edit false in
        // the licence, adding and switching layout are both refused.
        for (int i = 0; i < 48; i++) full.put("cn.example.p" + i);
        home.config.put("pins", full);
        home.addPin("cn.example.more");
        Pages.toast("最多添加 48 个应用");
        home.license.put("edit", false);
        home.addPin("cn.example.more2");
        Pages.toast("管理员未开放桌面编辑权限");
        home.switchLayout();
        Pages.toast("管理员未开放桌面编辑权限");
    }

    @Test
    public void settingsToggleTheDefaultLauncherAndGuardTheInstallerCache() throws Exception {
        Home home = Pages.signedIn(Api.random());
        home.preferences();
        assertTrue(Pages.shown(home).contains("月见桌面 " + home.clientVersion() + "    /    Android "));
        // Confirming enables the cn.talleria.home.Desktop component, and the entry then offers to
        // turn the launcher candidate off.
        click(home, "允许设为默认桌面");
        Pages.confirm();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, home.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(home, "cn.talleria.home.Desktop")));
        await(home, "关闭默认桌面候选入口");
        click(home, "检查月见桌面更新");
        Pages.toast("当前已是可用的最新版本 " + home.clientVersion());
        // A cached file named by 64 zeros and .apk: clearing is refused while transferring is set
        // and deletes it after confirmation once the flag is off.
        File cached = new File(home.getCacheDir(), "0".repeat(64) + ".apk");
        assertTrue(cached.createNewFile());
        click(home, "内存和缓存");
        home.transferring = true;
        click(home, "清理安装包缓存");
        Pages.toast("请等待传输结束");
        home.transferring = false;
        click(home, "清理安装包缓存");
        Pages.confirm();
        assertFalse(cached.exists());
    }
}
