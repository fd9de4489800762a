/*
 * Builds a launcher's app-library, history, appointment and desktop-settings screens on top of
 * Exchange's screen helpers and its license and request calls. Each screen method starts with
 * show, passing a title, a subtitle and the screen to return to, so screens move by calling one
 * another. Installed apps are read on the pool thread and posted back only if the generation
 * counter still matches, so a late result never draws over a newer screen. Desktop edits go
 * through save, which writes pins, hidden cards and layout to the server and refetches config
 * before the continuation runs; launch history stays in per-customer local preferences.
 */
package cn.talleria;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class LibraryScreen extends Exchange {
    /**
     * Category of TV launcher activities; browse queries it alongside the normal launcher category
     * so TV-only apps are listed too.
     */
    private static final String LEANBACK = "android.intent.category.LEANBACK_LAUNCHER";
    /**
     * Desktop config last read from the server; pins(), hidden() and the compact flag come from
     * it, and save replaces it after each write. It starts empty, so pins() and hidden() give
     * empty lists until a fetch arrives.
     */
    JSONObject config = new JSONObject();

    /**
     * Treats the device as a TV if the UI mode says so, if it has the leanback feature, or if it
     * has no touchscreen at all, so a touchless box also takes the TV path in launch.
     */
    boolean isTelevision() {
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return mode == Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    void settings(String action) {
        // A missing settings activity, or any other failure to start it, becomes a toast instead
        // of a crash.
        try {
            startActivity(new Intent(action));
        } catch (Exception e) {
            toast("本设备不提供此设置入口");
        }
    }

    @Override
    void library() {
        // Unauthorized callers get no screen at all; the method returns before show.
        if (!authorized)
            return;
        show("我的应用", license.optString("customer") + "   /   设备 " + license.optLong("device_id"), this::desktop);
        action("本机应用", true, () -> localApps(false));
        // The sharing catalog appears if the license allows either sharing or uploading.
        if (license.optBoolean("share") || license.optBoolean("upload"))
            button("应用分享", this::catalog);
        if (license.optBoolean("receive")) {
            button("输入分享码", this::enterShare);
            button("收到的应用与下载管理", this::received);
        }
        button("我的分享码", this::mine);
        button("我的设备", this::devices);
        button("桌面设置", this::preferences);
    }

    void devices() {
        show("我的设备", "客户编号  " + license.optLong("customer_id") + "     本机授权  " + date(license.optLong("expires")), this::library);
        get("devices", body -> {
            JSONArray rows = body.optJSONArray("items");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.optJSONObject(i);
                String state = item.optInt("active") == 1 ? "已绑定" : "已停用";
                // A last_seen of 0 means the device has never reported in, so no date is
                // formatted.
                String seen = item.optLong("last_seen") == 0 ? "尚未上线" : date(item.optLong("last_seen"));
                note("#" + item.optLong("id") + "   " + item.optString("model") + "   " + state
                        + "\nAndroid API " + item.optInt("sdk") + "    最近在线  " + seen);
            }
        });
    }

    /**
     * The file name includes the customer id, so each customer on the same device keeps its own
     * launch history.
     */
    private SharedPreferences local() {
        return getSharedPreferences("device-" + license.optLong("customer_id"), Context.MODE_PRIVATE);
    }

    /**
     * Malformed stored JSON yields an empty list rather than an error; list also drops empty
     * entries.
     */
    private List<String> recent() {
        try {
            return list(new JSONArray(local().getString("recent", "[]")));
        } catch (JSONException ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Falls back to the package name when the app is not installed or its label can't be read.
     */
    String label(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return pkg;
        }
    }

    @Override
    void launch(String pin) {
        if (!authorized)
            return;
        PackageManager pm = getPackageManager();
        Intent intent = null;
        // On a TV the leanback intent is tried first, then the ordinary launcher intent, then
        // leanback again on API 21+ so TV-only apps still open on other devices.
        if (Build.VERSION.SDK_INT >= 21 && isTelevision())
            intent = pm.getLeanbackLaunchIntentForPackage(pin);
        if (intent == null)
            intent = pm.getLaunchIntentForPackage(pin);
        if (intent == null && Build.VERSION.SDK_INT >= 21)
            intent = pm.getLeanbackLaunchIntentForPackage(pin);
        if (intent == null) {
            toast("本机没有可启动的对应应用");
            return;
        }
        try {
            startActivity(intent);
            // History is updated only after startActivity succeeds, so failed launches are not
            // recorded.
            List<String> recent = recent();
            // Removing first keeps each package once and moves it to the front. With 20 entries
            // and a new package the list reaches 21, and removing index 20 brings it back to 20.
            recent.remove(pin);
            recent.add(0, pin);
            if (recent.size() > 20)
                recent.remove(20);
            local().edit().putString("recent", new JSONArray(recent).toString()).apply();
        } catch (Exception e) {
            toast("无法打开该应用");
        }
    }

    void history() {
        show("我的历史", "最近从月见桌面启动的应用，仅保存在本机。", this::desktop);
        List<String> recent = recent();
        if (recent.isEmpty())
            note("还没有启动记录");
        for (String pin : recent)
            button(label(pin), () -> launch(pin));
        if (!recent.isEmpty())
            button("清空历史", () -> confirm("清空历史", "仅删除本机的启动记录。", () -> {
                local().edit().remove("recent").apply();
                history();
            }));
    }

    void appointments() {
        show("我的预约", "选择提醒时间后，由系统日历保存并提醒。", this::desktop);
        button("添加预约", () -> {
            try {
                startActivity(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI));
            } catch (Exception e) {
                toast("设备未安装支持预约的日历应用");
            }
        });
        button("打开日历", () -> {
            try {
                // API 15+ asks the system for any app in the calendar category; older versions
                // view the calendar provider's time path at the current moment.
                if (Build.VERSION.SDK_INT >= 15)
                    startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR));
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, CalendarContract.CONTENT_URI.buildUpon()
                            .appendPath("time").appendPath(Long.toString(System.currentTimeMillis())).build()));
            } catch (Exception e) {
                toast("未找到日历应用");
            }
        });
    }

    void localApps(boolean search) {
        browse(search, false, "");
    }

    /**
     * pickForDesktop decides whether a row pins or launches the app and where back leads; seed is
     * the filter text, kept across searches.
     */
    private void browse(boolean search, boolean pickForDesktop, String seed) {
        show(pickForDesktop ? "添加卡片" : search ? "搜索应用" : "本机应用", pickForDesktop
                ? "选择应用，添加到桌面。" : "点击打开，长按可固定到桌面或提交审核。", pickForDesktop ? this::editPins : search
                ? this::desktop : this::library);
        EditText input = field("应用名或包名", seed, false);
        if (search)
            input.requestFocus();
        // Searching rebuilds the whole screen with the typed text as the new seed, which reruns
        // the query.
        button("搜索", () -> browse(search, pickForDesktop, str(input)));
        TextView hint = text("正在读取可以启动的应用…", 15, SKY);
        add(hint);
        // Captured generation lets the posted callbacks detect that another screen has been shown
        // meanwhile.
        int request = generation;
        String query = seed.toLowerCase(Locale.ROOT);
        pool.execute(() -> {
            PackageManager pm = getPackageManager();
            Map<String, String> names = new HashMap<>();
            try {
                // Results of both categories go into one map keyed by package, so an app with both
                // kinds of launcher activity is listed once.
                for (String category : new String[]{Intent.CATEGORY_LAUNCHER, LEANBACK}) {
                    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(category);
                    for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
                        // Non-exported activities and this app's own package are skipped.
                        if (info.activityInfo == null || !info.activityInfo.exported)
                            continue;
                        String pin = info.activityInfo.packageName;
                        if (pin.equals(getPackageName()))
                            continue;
                        String name = info.loadLabel(pm).toString();
                        // Label and package are matched together in lower case; an empty seed
                        // matches every app.
                        if ((name + " " + pin).toLowerCase(Locale.ROOT).contains(query))
                            names.put(pin, name);
                    }
                }
            } catch (RuntimeException e) {
                // The error text is shown only if the activity is alive and this listing is still
                // current.
                main.post(() -> {
                    if (!dead && generation == request)
                        hint.setText("系统不允许读取应用列表");
                });
                return;
            }
            List<String> pins = new ArrayList<>(names.keySet());
            // Rows are sorted by label with a Chinese collator, not by package name.
            Collator collator = Collator.getInstance(Locale.CHINA);
            Collections.sort(pins, (a, b) -> collator.compare(names.get(a), names.get(b)));
            main.post(() -> {
                // The result is dropped if the activity is gone, another screen has replaced this
                // one, or authorization was lost.
                if (dead || request != generation || !authorized)
                    return;
                hint.setText(pins.isEmpty() ? "未找到可用应用" : "共 " + pins.size() + " 个应用");
                appPage(pins, names, pickForDesktop, 0);
            });
        });
    }

    // Adds up to 36 rows at a time; a trailing row loads the next batch on demand.
    private void appPage(List<String> pins, Map<String, String> names, boolean pickForDesktop, int shown) {
        // For 80 apps, the first call adds rows 0 to 35 and a more row, the second adds 36 to 71,
        // and the third adds 72 to 79 with no more row.
        int limit = Math.min(pins.size(), shown + 36);
        for (int i = shown; i < limit; i++) {
            String pin = pins.get(i);
            String name = names.get(pin);
            TextView row = action(name, false, () -> {
                if (pickForDesktop)
                    addPin(pin);
                else
                    launch(pin);
            });
            // If the icon can't be loaded the row simply stays without one.
            try {
                Drawable drawable = getPackageManager().getApplicationIcon(pin);
                drawable.setBounds(0, 0, dp(30), dp(30));
                row.setCompoundDrawables(drawable, null, null, null);
                row.setCompoundDrawablePadding(dp(16));
            } catch (Exception ignored) {
            }
            // Long press opens the per-app options.
            row.setOnLongClickListener(v -> {
                appOptions(pin, name);
                return true;
            });
        }
        if (limit < pins.size()) {
            // The empty runnable is replaced by a listener that needs the clicked view to find its
            // position.
            TextView more = action("显示更多应用", false, () -> {
            });
            more.setOnClickListener(v -> {
                // The first new row takes the removed row's index, and focus moves to it so
                // keyboard or remote focus continues from where it was.
                int index = column.indexOfChild(v);
                column.removeView(v);
                appPage(pins, names, pickForDesktop, limit);
                column.getChildAt(index).requestFocus();
            });
        }
    }

    private void appOptions(String pin, String name) {
        // The third option exists only when uploading is allowed, so which is 2 only in that case.
        String[] items = license.optBoolean("upload")
                ? new String[]{"打开", "添加到桌面", "提交安装包审核"}
                : new String[]{"打开", "添加到桌面"};
        choose(name, items, (dialog, which) -> {
            if (which == 0)
                launch(pin);
            else if (which == 1)
                addPin(pin);
            else
                submitInstalled(pin, name);
        });
    }

    private void submitInstalled(String pin, String name) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(pin, 0);
            // System apps, updated system apps and apps split into several APKs are refused, since
            // only the single file at sourceDir is uploaded.
            if ((info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                    || Build.VERSION.SDK_INT >= 21 && info.splitSourceDirs != null && info.splitSourceDirs.length > 0) {
                toast("仅支持可分发的非系统完整单 APK");
                return;
            }
            File source = new File(info.sourceDir);
            if (!source.canRead()) {
                toast("安装包不可读，请从应用分享中选择原始 APK");
                return;
            }
            // The upload starts only after the user confirms having the right to distribute the
            // package.
            confirm("提交审核 · " + name, "请确认您有权分发该安装包。审核通过后才能分享。", () -> upload(name, source));
        } catch (Exception e) {
            toast("无法读取该应用");
        }
    }

    /**
     * A null array gives an empty list; empty string entries are skipped.
     */
    static List<String> list(JSONArray value) {
        List<String> result = new ArrayList<>();
        if (value == null)
            return result;
        for (int i = 0; i < value.length(); i++)
            if (!value.optString(i).isEmpty())
                result.add(value.optString(i));
        return result;
    }

    List<String> pins() {
        return list(config.optJSONArray("pins"));
    }

    List<String> hidden() {
        return list(config.optJSONArray("hidden"));
    }

    /**
     * Callers stop when this returns false; the toast tells the user why nothing happened.
     */
    private boolean editable() {
        if (!license.optBoolean("edit")) {
            toast("管理员未开放桌面编辑权限");
            return false;
        }
        return true;
    }

    /**
     * The PUT is followed by a fresh config fetch, and after runs only once that arrives, so the
     * next screen draws from the server's stored state.
     */
    private void save(List<String> pins, List<String> hidden, boolean compact, Runnable after) {
        if (!editable())
            return;
        request("PUT", "desktop/cards", Api.json("pins", new JSONArray(pins), "hidden", new JSONArray(hidden), "compact", compact), body ->
                get("desktop/config", current -> {
                    config = current;
                    after.run();
                }));
    }

    @Override
    void addPin(String pin) {
        if (!editable())
            return;
        List<String> pins = pins();
        if (pins.contains(pin)) {
            toast("桌面上已有该应用");
            return;
        }
        // At most 48 pinned apps; the check runs before anything is sent.
        if (pins.size() >= 48) {
            toast("最多添加 48 个应用");
            return;
        }
        pins.add(pin);
        save(pins, hidden(), config.optBoolean("compact"), () -> {
            toast("已添加到桌面");
            desktop();
        });
    }

    void editPins() {
        if (!editable())
            return;
        show("添加与整理卡片", "已固定的应用在桌面下方显示，选择一项可移动或移除。", this::desktop);
        action("添加本机应用", true, () -> browse(false, true, ""));
        for (String pin : pins())
            button(label(pin), () -> movePin(pin));
        button("显示或隐藏卡片", this::visibility);
        button("恢复默认排列", () -> confirm("恢复默认排列", "将清空当前客户的固定应用和隐藏设置。",
                () -> save(new ArrayList<>(), new ArrayList<>(), false, this::desktop)));
    }

    /**
     * pins and index are taken when the dialog opens. For [a, b, c] moving b back: remove gives
     * [a, c], insert at min(2, 2) gives [a, c, b]; moving it forward inserts at max(0, 0), giving
     * [b, a, c].
     */
    void movePin(String pin) {
        List<String> pins = pins();
        int index = pins.indexOf(pin);
        if (index < 0)
            return;
        choose(label(pin), new String[]{"移到第一位", "向前移动", "向后移动", "从桌面移除"}, (dialog, which) -> {
            pins.remove(index);
            if (which != 3)
                pins.add(which == 0 ? 0 : which == 1 ? Math.max(0, index - 1) : Math.min(pins.size(), index + 1), pin);
            save(pins, hidden(), config.optBoolean("compact"), this::editPins);
        });
    }

    void visibility() {
        show("卡片显示", "我的应用始终保留，便于进入管理功能。", this::editPins);
        // Each button gets its own hidden list and state, so a press toggles just its item before
        // saving.
        for (String item : Deck.OPTIONAL) {
            List<String> hidden = hidden();
            boolean off = hidden.contains(item);
            button(Board.name(item) + "     " + (off ? "已隐藏" : "已显示"), () -> {
                if (off)
                    hidden.remove(item);
                else
                    hidden.add(item);
                save(pins(), hidden, config.optBoolean("compact"), this::visibility);
            });
        }
    }

    void switchLayout() {
        if (!editable())
            return;
        // The second option, index 1, stores the compact layout.
        choose("切换桌面", new String[]{"标准桌面", "紧凑桌面"}, (dialog, which) ->
                save(pins(), hidden(), which == 1, this::desktop));
    }

    void preferences() {
        show("桌面设置", "月见桌面 " + clientVersion() + "    /    Android " + Build.VERSION.RELEASE, this::desktop);
        button("检查月见桌面更新", () -> checkUpdate(true));
        if (license.optBoolean("edit")) {
            button("添加与整理卡片", this::editPins);
            button("切换桌面", this::switchLayout);
        }
        button("我的设备", this::devices);
        button("内存和缓存", this::storage);
        button("网络设置", () -> settings(Settings.ACTION_WIFI_SETTINGS));
        // Only the explicit enabled state counts as enabled, so a component left in its default
        // state offers the enable option.
        ComponentName home = new ComponentName(this, getPackageName() + ".Desktop");
        PackageManager pm = getPackageManager();
        boolean enabled = pm.getComponentEnabledSetting(home) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        button(enabled ? "关闭默认桌面候选入口" : "允许设为默认桌面", () -> confirm("默认桌面", enabled
                ? "关闭后仍可从应用列表启动。"
                : "仅在支持桌面替换的设备上可用。断网时月见桌面会停止使用，请保留原厂桌面。",
                () -> {
            try {
                // DONT_KILL_APP keeps this process running while the home component is toggled.
                pm.setComponentEnabledSetting(home, enabled ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                // Redrawing flips the button text; when the component has just been enabled, the
                // system home chooser is opened next on API 21+.
                preferences();
                if (!enabled) {
                    if (Build.VERSION.SDK_INT >= 21)
                        settings(Settings.ACTION_HOME_SETTINGS);
                    else
                        toast("请按 Home 键选择默认桌面");
                }
            } catch (Exception e) {
                toast("设备不允许设置默认桌面");
            }
        }));
    }

    // Sums the cached installer files; when clean is set, deletes them and counts only those that could not be removed.
    private long occupied(boolean clean) {
        File folder = getCacheDir();
        File[] files = folder.listFiles();
        long total = 0;
        if (files != null)
            for (File file : files)
                if (file.isFile() && file.getName().matches("[0-9a-f]{64}\\.(apk|part)") && (!clean || !file.delete()))
                    total += file.length();
        return total;
    }

    void storage() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memory);
        show("内存加速", "系统可用内存  " + mb(memory.availMem) + "\n安装包缓存  " + mb(occupied(false)), this::desktop);
        note("只清理本应用的安装包和未完成下载，不干预其他应用。");
        button("清理安装包缓存", () -> {
            // Cleaning is refused while a transfer is running, so a file being written is not
            // removed.
            if (transferring) {
                toast("请等待传输结束");
                return;
            }
            confirm("清理缓存", "未完成的下载需要从头开始。", () -> {
                occupied(true);
                storage();
            });
        });
    }

    /**
     * Main desktop screen supplied by a subclass; most screens here use it as their back target
     * and redraw it after edits.
     */
    abstract void desktop();

}
