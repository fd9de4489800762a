/*
 * Drives the app-sharing and self-update screens of an activity built on Screen. Users submit
 * signed APKs for review, pick approved apps into share codes, manage and redeem those codes, then
 * download, verify and hand received packages to the system installer. Page methods rebuild the
 * view through show, which does nothing until authorized is set, and they load data with get, post
 * or request, whose callbacks render the results. Uploads and downloads run through transfer,
 * which refuses to start while transferring is set; update checks and update downloads also back
 * off while it is set. Installs may detour through the unknown-sources settings page or an
 * external-cache copy, and they resume in onActivityResult through the waiting, waitingApp and
 * staged fields.
 */
package cn.talleria;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply scanning, launching, pinning and the library page; everything else here works
 * on the shared page-building helpers of Screen.
 */
abstract class Exchange extends Screen {
    /**
     * Request codes matched in onActivityResult: the document picker, the unknown-sources settings
     * page, and the file-URI installer used before API 24.
     */
    private static final int DOCUMENT = 77, INSTALL_PERMISSION = 78, INSTALL_LEGACY = 79;
    /**
     * Checked by show, onActivityResult, redeem, install and transfer results; while false,
     * attempts to change the page are ignored.
     */
    boolean authorized;
    /**
     * Permission flags are read with optBoolean, so a missing key reads as false and hides the
     * upload or share controls.
     */
    JSONObject license = new JSONObject();
    /**
     * Blocks repeated taps on create, change and redeem; show and problem clear it.
     */
    boolean sending;
    /**
     * Back action of the current page, reused by transfer as its cancel button.
     */
    Runnable previous;
    boolean transferring;
    /**
     * Written on the main thread and read by the worker's progress callback, hence volatile; set
     * by a transfer page's back action and by onDestroy.
     */
    volatile boolean stopTransfer;
    /**
     * waiting holds a file while the install-permission settings page is open; staged is the
     * external-cache copy that is deleted when the legacy installer returns.
     */
    private File waiting, staged;
    private JSONObject waitingApp;
    /**
     * Prevents a second legacy copy from starting while one is running; the worker clears it on
     * the main thread.
     */
    private boolean preparing;
    private boolean updateChecking, updateDownloading;
    /**
     * elapsedRealtime in milliseconds at the start of the last check, with 0 meaning none yet;
     * updateOffered is the version code last offered, so automatic checks do not repeat it.
     */
    private long updateChecked;
    private int updateOffered;
    private AlertDialog updateDialog;

    /**
     * Records back for transfer's cancel button and resets sending before building the page.
     */
    void show(String heading, String summary, Runnable back) {
        if (!authorized) return;
        previous = back; sending = false; page(heading, summary, back);
    }

    /**
     * Divides by 1048576, so 1572864 bytes shows as 1.5 MB; Locale.CHINA keeps a dot as the
     * decimal separator.
     */
    static String mb(long bytes) {
        return String.format(Locale.CHINA, "%.1f MB", bytes / 1048576d);
    }

    /**
     * Places the upload and share controls first, each only when the license grants it; the app
     * list arrives asynchronously and is appended below them.
     */
    void catalog() {
        show("应用分享", "先提交完整 APK，审核通过后可选择一个或多个应用生成分享码。", this::library);
        if (license.optBoolean("upload")) button("选择 APK 文件", () -> {
            try {
                // API 19 and later use the document picker, older systems the generic content
                // chooser; the APK MIME type narrows the choice, and the result comes back with
                // code DOCUMENT.
                Intent select = new Intent(android.os.Build.VERSION.SDK_INT >= 19
                        ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
                select.addCategory(Intent.CATEGORY_OPENABLE).setType("application/vnd.android.package-archive");
                startActivityForResult(select, DOCUMENT);
            } catch (Exception ignored) { toast("未找到文件选择器，可在本机应用列表长按提交"); }
        });
        else note("提交新安装包需联系管理员开通上传权限。");
        if (license.optBoolean("share")) action("创建分享", true, () -> select(null));
        button("我的分享码", this::mine);
        get("apps", body -> {
            // Each row shows title, version, whether active equals 1, and the package name.
            JSONArray items = body.optJSONArray("items");
            if (items.length() == 0) note("还没有提交应用");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                note(item.optString("title") + "   " + item.optString("version_name") + "   ·   "
                        + (item.optInt("active") == 1 ? "可分享" : "未上架") + "\n"
                        + item.optString("package_name"));
            }
        });
    }

    /**
     * Handles results in this order: the legacy installer closing, a return from settings for a
     * self-update, and, only when authorized, a picked document or a return from settings for a
     * shared app.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == INSTALL_LEGACY) {
            // The staged copy is removed whatever the installer reports, because it was only
            // needed to launch the installer.
            if (staged != null) staged.delete();
            staged = null;
            return;
        }
        // A self-update goes straight back through install, which reopens settings if permission
        // is still missing; the fields are cleared first so they hold a file only while settings
        // is open.
        if (code == INSTALL_PERMISSION && waiting != null && waitingApp != null
                && waitingApp.optBoolean("self_update")) {
            File file = waiting;
            JSONObject app = waitingApp;
            waiting = null;
            waitingApp = null;
            install(file, app);
            return;
        }
        // Everything below is skipped for a signed-out session; only the self-update path above
        // runs without authorization.
        if (!authorized) return;
        if (code == DOCUMENT && result == RESULT_OK && data != null && data.getData() != null) {
            Uri document = data.getData();
            // Only content and file URIs are accepted before the copy in sendFile.
            if (!"content".equals(document.getScheme()) && !"file".equals(document.getScheme())) {
                toast("请选择本地 APK"); return;
            }
            // The picked URI is captured by the submit action, so no bytes are read until the user
            // has named the app and confirmed.
            show("提交安装包", "仅提交已取得分发授权的完整单 APK。每个文件不超过 200 MB。", this::catalog);
            EditText name = field("应用名称", "", false);
            action("确认有权分发并提交审核", true, () -> {
                String title = str(name); if (title.isEmpty()) { toast("请填写应用名称"); return; }
                sendFile(title, document, null);
            });
        }
        // For shared apps, permission is checked once here; if it is still missing, the attempt
        // ends with a toast instead of reopening settings.
        if (code == INSTALL_PERMISSION && waiting != null && waitingApp != null) {
            File file = waiting; JSONObject app = waitingApp; waiting = null; waitingApp = null;
            if (android.os.Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                toast("未授权安装"); return;
            }
            install(file, app);
        }
    }

    /**
     * Uploads either a picked URI, copied first to a temporary cache file, or an existing file
     * passed as source. The token is captured on the main thread before the worker starts.
     * Archives the system cannot parse as signed are refused before upload. The finally block
     * deletes only the temporary copy and never a caller's source.
     */
    private void sendFile(String title, Uri uri, File source) {
        String sessionToken = token;
        transfer("提交审核 · " + title, true, progress -> {
            File prepared = source;
            try {
                if (prepared == null) {
                    prepared = File.createTempFile("to-review-", ".apk", getCacheDir());
                    try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(prepared)) {
                        if (in == null) throw new IOException("文件无法读取");
                        // Copies in 64 KB chunks and checks the running total before each write,
                        // so anything over 209715200 bytes aborts without writing that chunk; a
                        // cancel is noticed between chunks.
                        long copied = 0; int read; byte[] buffer = new byte[65536];
                        while ((read = in.read(buffer)) > 0) {
                            copied += read;
                            if (copied > 200L * 1048576 || stopTransfer) throw new IOException(stopTransfer ? "已取消" : "安装包大于 200 MB");
                            out.write(buffer, 0, read);
                        }
                    }
                }
                // GET_SIGNATURES makes the parser report signing certificates; a null result or an
                // empty list means the system could not read a signed package.
                PackageInfo archive = getPackageManager().getPackageArchiveInfo(prepared.getPath(),
                        PackageManager.GET_SIGNATURES);
                if (archive == null || archive.signatures == null || archive.signatures.length == 0)
                    throw new IOException("系统无法验证安装包，请选择已签名的完整 APK");
                return Api.upload(sessionToken, title, prepared, progress);
            } finally {
                // Runs on success, failure and cancel alike.
                if (source == null && prepared != null) prepared.delete();
            }
        }, body -> { toast("已提交，请等待管理员审核"); catalog(); });
    }

    /**
     * Because source is non-null, sendFile skips the copy and leaves this file in place.
     */
    void upload(String title, File source) { sendFile(title, null, source); }

    /**
     * Work run off the main thread by transfer; it receives the progress callback and returns the
     * JSON handed to the success callback.
     */
    interface Job { JSONObject run(Api.Progress progress) throws Exception; }

    /**
     * Builds a progress page, then runs job through async, routing the result to done and errors
     * to an inline message.
     */
    private void transfer(String heading, boolean upload, Job job, Done done) {
        if (transferring) { toast("上一次传输正在结束，请稍后再试"); return; }
        // Uploads return to catalog and downloads to received; the page's back action first sets
        // stopTransfer so the worker aborts at its next progress call.
        Runnable back = upload ? this::catalog : this::received;
        show(heading, upload ? "上传期间请保持此页打开。" : "文件下载后将核对摘要、包名、架构和签名。",
                () -> { stopTransfer = true; back.run(); });
        TextView status = text("准备中…", 18, ICE); add(status);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); add(bar);
        // previous now holds the stop-then-back lambda given to show, so this button cancels
        // exactly like back.
        button(upload ? "取消上传" : "暂停下载", previous);
        // generation is captured so progress posted after the page has been rebuilt is dropped
        // instead of touching detached views.
        int visualGeneration = generation; stopTransfer = false; transferring = true;
        // Called on the worker; throwing here is how a stop request interrupts Api transfers. The
        // percentage is computed in long, so 52428800 done of 104857600 gives 50.
        Api.Progress progress = (transferred, total) -> {
            if (stopTransfer || Thread.currentThread().isInterrupted()) throw new IOException("已停止");
            main.post(() -> {
                if (dead || visualGeneration != generation) return;
                bar.setProgress((int) (transferred * 100L / total));
                status.setText(mb(transferred) + " / " + mb(total));
            });
        };
        // transferring is reset on the main thread whether the job returned or threw, so a new
        // transfer can start only after the worker has ended.
        async(() -> { try { return job.run(progress); } finally { main.post(() -> transferring = false); }}, body -> {
            // A result arriving after the user stopped or signed out is discarded.
            if (!authorized || stopTransfer) return;
            done.accept(body);
        }, (code, message) -> {
            // A 401 goes to problem; other errors stay on this page with the message and a button
            // back.
            if (code == 401) { problem(code, message); return; }
            status.setText(message); button("返回列表", back);
        });
    }

    /**
     * Shows active apps as checkboxes. With editing null it starts a new share; otherwise it edits
     * that share's list, preselecting ids from its comma-separated app_ids.
     */
    private void select(JSONObject editing) {
        boolean edit = editing != null;
        show(edit ? "修改应用合集" : "选择分享应用", "请选择已上架的安装包，最多 50 个。",
                edit ? (() -> shareDetail(editing)) : this::catalog);
        get("apps", body -> {
            JSONArray items = body.optJSONArray("items");
            List<Long> selected = new ArrayList<>();
            Set<String> preselected = new HashSet<>();
            if (edit) preselected.addAll(Arrays.asList(editing.optString("app_ids").split(",")));
            int active = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item.optInt("active") != 1) continue;
                active++;
                // Boxed as Long so selected.remove(id) removes the value, not an index.
                Long id = item.optLong("id");
                CheckBox box = new CheckBox(this);
                box.setTextColor(ICE); box.setTextSize(17); box.setMinHeight(dp(50));
                box.setText(item.optString("title") + "   " + item.optString("version_name"));
                box.setFocusable(true);
                box.setOnCheckedChangeListener((b, checked) -> { if (checked) selected.add(id); else selected.remove(id); });
                // Set after the listener is attached, so preselected ids enter selected; app_ids
                // "3,7" checks boxes 3 and 7 and adds both.
                box.setChecked(preselected.contains(String.valueOf(id)));
                add(box);
            }
            if (active == 0) { note("暂无已审核的应用。请先提交安装包，等待管理员上架。"); return; }
            action(edit ? "保存合集" : "下一步", true, () -> {
                if (selected.isEmpty() || selected.size() > 50) { toast("请选择 1 到 50 个应用"); return; }
                JSONArray ids = new JSONArray(selected);
                // Edits go through a confirm dialog before change sends the new apps array.
                if (edit) confirm("保存合集", "新的应用列表会同步给已领取的设备。", () -> change(editing, Api.json("apps", ids)));
                else create(ids);
            });
        });
    }

    /**
     * Collects the share settings; days defaults to 7 and the other counts to 0. sending blocks
     * repeat taps until show or problem clears it, and a success shows the returned code.
     */
    private void create(JSONArray ids) {
        show("新建分享码", "已选择 " + ids.length() + " 个应用。分享码不区分大小写。", () -> select(null));
        EditText name = field("分享名称", "", false);
        EditText code = field("自定义分享码，6 至 12 位数字或字母，留空自动生成", "", false);
        EditText days = field("有效天数，0 为长期", "7", true);
        EditText limit = field("领取设备数，0 为不限", "0", true);
        EditText customer = field("指定客户编号，0 为所有已授权客户", "0", true);
        action("生成分享码", true, () -> {
            if (sending) return;
            sending = true;
            post("shares", Api.json("title", str(name), "apps", ids, "code", str(code),
                    "days", number(days), "limit", number(limit), "target", number(customer)),
                    body -> display(body.optString("code")));
        });
    }

    /**
     * Shows the code as selectable text and as a QR image encoding moon:share: followed by the
     * code.
     */
    private void display(String code) {
        show("分享码", "接收方可扫码，也可以在「我的应用」中输入下方分享码。",
                this::mine);
        TextView value = text(code, 31, ICE); value.setTextIsSelectable(true);
        value.setGravity(Gravity.CENTER); add(value);
        ImageView qr = new ImageView(this);
        qr.setImageBitmap(Home.qrBitmap("moon:share:" + code));
        qr.setContentDescription("分享二维码");
        column.addView(qr, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(230)));
        button("查看我的分享码", this::mine);
    }

    /**
     * Checks run in priority order, so a disabled share that has also expired reads as disabled.
     * expires is compared in seconds, and 0 means no expiry. use_limit 5 with 5 uses reads as used
     * up, while use_limit 0 never does.
     */
    private String state(JSONObject item) {
        if (item.optInt("allowed") == 0) return "管理员已停用";
        if (item.optInt("active") == 0) return "已暂停";
        long expires = item.optLong("expires");
        if (expires > 0 && expires <= System.currentTimeMillis() / 1000) return "已到期";
        if (item.optInt("use_limit") > 0 && item.optInt("uses") >= item.optInt("use_limit")) return "已领完";
        return "可领取";
    }

    void mine() {
        show("我的分享码", "按设备计次，重复领取不会再次扣减。", this::library);
        if (license.optBoolean("share")) action("创建分享码", true, () -> select(null));
        get("shares/mine", body -> {
            JSONArray items = body.optJSONArray("items");
            if (items.length() == 0) note("还没有创建分享码");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Each button passes its own item to shareDetail, which builds its edits from that
                // snapshot.
                button(item.optString("title") + "    " + item.optString("code") + "\n"
                        + state(item) + "   ·   已领取 " + item.optInt("uses") + " 次", () -> shareDetail(item));
            }
        });
    }

    /**
     * Sends a PATCH to share-codes/{id} with the given fields and returns to mine on success;
     * sending stops duplicate saves.
     */
    private void change(JSONObject item, JSONObject body) {
        if (sending) return;
        sending = true;
        request("PATCH", "share-codes/" + item.optLong("id"), body, result -> { toast("分享设置已保存"); mine(); });
    }

    /**
     * Shows status and claim records for one share; edit controls need the share license, while
     * revoking is offered regardless.
     */
    private void shareDetail(JSONObject item) {
        String code = item.optString("code");
        show(item.optString("title"), state(item) + "    " + date(item.optLong("expires"))
                + "\n已领取 " + item.optInt("uses") + " 次   ·   "
                + (item.optLong("target_id") == 0 ? "已授权客户可用" : "仅客户 #" + item.optLong("target_id")),
                this::mine);
        button("展示分享码  " + code, () -> display(code));
        button("领取记录", () -> {
            show("领取记录", "最近 200 次", () -> shareDetail(item));
            get("share-codes/" + item.optLong("id") + "/records", body -> {
                JSONArray records = body.optJSONArray("items");
                if (records.length() == 0) note("还没有领取记录");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.optJSONObject(i);
                    note("设备 #" + record.optLong("device_id") + "   客户 #" + record.optLong("customer_id")
                            + "\n" + record.optString("claimed_at"));
                }
            });
        });
        if (license.optBoolean("share")) {
            boolean active = item.optInt("active") == 1;
            // active is captured when the page is built, so the button sends its opposite.
            button(active ? "暂停分享" : "恢复分享", () -> change(item, Api.json("active", !active)));
            button("编辑应用合集", () -> select(item));
            EditText customCode = field("自定义分享码", code, false);
            EditText limit = field("领取设备数，0 为不限", item.optString("use_limit"), true);
            EditText days = field("从现在起有效天数，留空不改，0 为长期", "", true);
            button("保存规则", () -> {
                if (str(customCode).isEmpty()) { toast("请输入分享码"); return; }
                JSONObject body = Api.json("code", str(customCode), "limit", number(limit));
                // days is sent only when filled, so an empty field keeps the current expiry; a
                // JSON failure drops the whole save.
                if (!str(days).isEmpty()) try { body.put("days", number(days)); } catch (JSONException ignored) { return; }
                change(item, body);
            });
        }
        button("撤销分享", () -> confirm("永久撤销", "撤销后不可恢复，已安装的应用不受影响。", () -> change(item,
                Api.json("revoke", true))));
    }

    void enterShare() {
        show("输入分享码", "领取成功后，每台设备只计一次。", this::library);
        EditText code = field("分享码", "", false); code.requestFocus();
        action("领取应用", true, () -> redeem(str(code)));
        // The scan button appears only on devices reporting a camera feature.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            button("扫描分享二维码", this::scan);
    }

    abstract void scan();

    /**
     * On success, the returned apps are rendered by the same list builder that received uses.
     */
    void redeem(String shareCode) {
        if (!authorized || sending) return;
        sending = true;
        post("share-codes/redeem", Api.json("code", shareCode), body -> {
            show("领取成功", "可在收到的应用中继续下载。", this::library);
            apps(body);
        });
    }

    void received() {
        show("收到的应用", "选择应用打开、下载或继续未完成的下载。", this::library);
        get("received", this::apps);
    }

    /**
     * A partial download is recognised by a cache file named with the item's sha256 plus .part,
     * and its size is shown before the total, for example 10.0 MB / 42.5 MB.
     */
    private void apps(JSONObject body) {
        JSONArray items = body.optJSONArray("items");
        if (items.length() == 0) note("还没有可用的应用");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            File part = new File(getCacheDir(), item.optString("sha256") + ".part");
            long saved = part.length();
            button(item.optString("title") + "   " + item.optString("version_name") + "\n"
                    + (saved > 0 ? "已下载 " + mb(saved) + " / " : "") + mb(item.optLong("bytes")),
                    () -> details(item));
        }
    }

    private void details(JSONObject item) {
        String packageName = item.optString("package_name");
        show(item.optString("title"), packageName + "\n版本 " + item.optString("version_name")
                + "   ·   " + mb(item.optLong("bytes")) + "   ·   最低 API " + item.optInt("min_sdk"),
                this::received);
        try {
            // A missing package throws NameNotFoundException, which simply leaves out the open and
            // pin buttons.
            getPackageManager().getPackageInfo(packageName, 0);
            button("打开已安装应用", () -> launch(packageName));
            button("添加到桌面", () -> addPin(packageName));
        } catch (PackageManager.NameNotFoundException ignored) {}
        // Apps that need a newer API level stop here, before any download control is added.
        if (item.optInt("min_sdk") > android.os.Build.VERSION.SDK_INT) {
            note("当前系统版本过低，不能安装此应用。");
            return;
        }
        File part = new File(getCacheDir(), item.optString("sha256") + ".part");
        action(part.isFile() ? "继续下载" : "下载并安装", true, () -> {
            // The token is captured on the main thread before the worker runs.
            String sessionToken = token;
            transfer(item.optString("title"), false, progress -> {
                // validate runs on the worker, so a mismatched file fails the transfer; only the
                // file name is passed back to the main thread.
                File file = Api.download(sessionToken, item, getCacheDir(), progress);
                validate(file, item);
                return Api.json("file", file.getName());
            }, body -> {
                show("下载完成", item.optString("title") + " · 校验通过。安装由系统确认。", this::received);
                action("打开系统安装器", true, () -> install(new File(getCacheDir(),
                        body.optString("file")), item));
            });
        });
        note("SHA-256\n" + item.optString("sha256"));
    }

    /**
     * Throws unless the archive parses as signed with the expected package name, and unless any
     * native code it carries matches an ABI of this device.
     */
    private void validate(File file, JSONObject expected) throws Exception {
        PackageInfo parsed = getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (parsed == null || parsed.signatures == null || parsed.signatures.length == 0
                || !expected.optString("package_name").equals(parsed.packageName))
            throw new IOException("系统无法验证安装包或包名不符");
        // Native libraries present in the package must include one ABI this device supports
        Set<String> abis = new HashSet<>();
        try(ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String entry = entries.nextElement().getName();
                // lib/arm64-v8a/libfoo.so yields arm64-v8a.
                if (entry.startsWith("lib/") && entry.endsWith(".so")) abis.add(entry.split("/")[1]);
            }
        }
        // A package with no native libraries passes.
        if (abis.isEmpty()) return;
        // Before API 21, only CPU_ABI and CPU_ABI2 are available.
        String[] supported = android.os.Build.VERSION.SDK_INT >= 21
                ? android.os.Build.SUPPORTED_ABIS
                : new String[] { android.os.Build.CPU_ABI, android.os.Build.CPU_ABI2 };
        for (String abi : supported) if (abis.contains(abi)) return;
        throw new IOException("该版本与本机处理器不兼容");
    }

    /**
     * Refuses a missing file, and for a signed-out session anything but a self-update.
     * Self-updates are verified again first. On API 26 and later without install permission, the
     * file is parked in waiting and settings opens. Below API 24 the legacy copy path is used;
     * otherwise the file is offered through a content URI with read permission granted.
     */
    private void install(File file, JSONObject app) {
        if (!authorized && !app.optBoolean("self_update") || !file.isFile()) {
            toast("请重新下载"); return;
        }
        try {
            if (app.optBoolean("self_update")) validateUpdate(file, app);
            if (android.os.Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                waiting = file; waitingApp = app;
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())), INSTALL_PERMISSION);
                return;
            }
            if (android.os.Build.VERSION.SDK_INT < 24) { legacyInstall(file, app); return; }
            Uri uri = Uri.parse("content://cn.talleria.home.files/" + file.getName());
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
                    "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception ignored) {
            toast("本机未提供可用的安装器，或安装权限受限");
        }
    }

    // Older installers cannot read private files, so the package is copied to external cache first
    private void legacyInstall(File source, JSONObject app) {
        // A second request while a copy is running is ignored.
        if (preparing) return;
        File directory = getExternalCacheDir();
        if (directory == null) {
            toast("设备存储不可用，请检查存储空间");
            return;
        }
        String digest = app.optString("sha256");
        // Captured so a result that arrives after the page is rebuilt does not launch the
        // installer.
        int visualGeneration = generation;
        preparing = true;
        toast("正在为系统安装器准备文件");
        pool.execute(() -> {
            File copy = null;
            try {
                copy = File.createTempFile("moon-install-", ".apk", directory);
                try (FileInputStream in = new FileInputStream(source);
                     FileOutputStream out = new FileOutputStream(copy)) {
                    // The callback only checks for interruption, so interrupting the worker aborts
                    // the copy.
                    Api.copy(in, out, 0, source.length(), (done, total) -> {
                        if (Thread.currentThread().isInterrupted()) throw new IOException();
                    });
                }
                // The copy is checked against the item's sha256 before the installer sees it.
                Api.verifyDigest(copy, digest);
                File ready = copy;
                main.post(() -> {
                    preparing = false;
                    // If the activity died, the session ended for a non-update, or the page was
                    // rebuilt, the copy is deleted instead of installed.
                    if (dead || (!authorized && !app.optBoolean("self_update"))
                            || generation != visualGeneration) {
                        ready.delete();
                        return;
                    }
                    try {
                        // staged lets onActivityResult delete the copy when the installer returns.
                        staged = ready;
                        startActivityForResult(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(Uri.fromFile(ready),
                                        "application/vnd.android.package-archive"), INSTALL_LEGACY);
                    } catch (Exception ignored) {
                        ready.delete(); staged = null;
                        toast("设备不支持此安装方式，请检查系统安装器");
                    }
                });
            } catch (Exception ignored) {
                if (copy != null) copy.delete();
                main.post(() -> {
                    preparing = false;
                    if (!dead && generation == visualGeneration)
                        toast("安装文件准备失败，请检查可用空间和存储权限");
                });
            }
        });
    }

    abstract void addPin(String packageName);
    abstract void launch(String packageName);
    abstract void library();

    String clientVersion() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "未知版本"; }
    }

    /**
     * Skipped while a check, update download or transfer is running. Automatic checks are also
     * skipped within 60000 ms of the previous one; updateChecked is set at the start, so a failed
     * check counts too. elapsedRealtime keeps wall-clock changes from affecting the interval.
     */
    void checkUpdate(boolean manual) {
        long now = SystemClock.elapsedRealtime();
        if (dead || updateChecking || updateDownloading || transferring) return;
        if (!manual && updateChecked != 0 && now - updateChecked < 60_000) return;
        updateChecking = true;
        updateChecked = now;
        pool.execute(() -> {
            JSONObject body = null;
            String error = "暂时无法检查更新，请确认网络后重试";
            try {
                // Sends the installed versionCode and SDK level; a response without a release
                // object is treated as up to date.
                body = Api.call("GET", "client/update?version=" + getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionCode + "&sdk="
                        + android.os.Build.VERSION.SDK_INT, "", null);
                error = null;
            } catch (Exception ignored) {}
            JSONObject result = body; String message = error;
            main.post(() -> {
                updateChecking = false;
                if (dead) return;
                if (result == null) { if (manual) toast(message); return; }
                JSONObject release = result.optJSONObject("release");
                if (release == null) {
                    if (manual) toast("当前已是可用的最新版本 " + clientVersion());
                    return;
                }
                // Automatic offers stay silent unless the window has focus, this version code has
                // not been offered yet, no transfer runs and, on Home, the pairing input is
                // closed.
                if (!manual && (isFinishing() || !getWindow().getDecorView().hasWindowFocus()
                        || updateOffered == release.optInt("version_code") || transferring
                        || (this instanceof Home && ((Home) this).pairingInputOpen()))) return;
                offerUpdate(release);
            });
        });
    }

    /**
     * Shows at most one update dialog at a time and records version_code so automatic checks do
     * not offer it again.
     */
    private void offerUpdate(JSONObject release) {
        if (updateDialog != null && updateDialog.isShowing()) return;
        updateOffered = release.optInt("version_code");
        updateDialog = new AlertDialog.Builder(this)
                .setTitle("月见桌面有新版本 " + release.optString("version_name"))
                .setMessage("当前版本 " + clientVersion() + "  ·  " + mb(release.optLong("bytes"))
                        + "\n\n" + release.optString("notes") + "\n\n下载校验后由系统确认安装。")
                .setNegativeButton("稍后", (d, w) -> {})
                .setPositiveButton("立即更新", (d, w) -> downloadUpdate(release)).show();
    }

    /**
     * Reuses validate with this app's own package name, then requires the archive to carry exactly
     * the announced version code, be newer than the installed version, and carry the same
     * signatures, compared as sets so order is ignored.
     */
    private void validateUpdate(File file, JSONObject release) throws Exception {
        validate(file, Api.json("package_name", getPackageName()));
        PackageManager manager = getPackageManager();
        PackageInfo parsed = manager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        if (parsed == null || parsed.versionCode != release.optInt("version_code")
                || parsed.versionCode <= installed.versionCode || parsed.signatures == null
                || installed.signatures == null
                || !new HashSet<>(Arrays.asList(parsed.signatures))
                .equals(new HashSet<>(Arrays.asList(installed.signatures))))
            throw new IOException("更新包版本或签名不匹配，请联系管理员");
    }

    /**
     * Runs inside a dialog that ignores outside touches; the pause button and back both set stop,
     * which the progress callback turns into an exception.
     */
    private void downloadUpdate(JSONObject release) {
        if (updateDownloading || transferring) { toast("已有文件正在传输，请稍后更新"); return; }
        updateDownloading = true;
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        LinearLayout body = stack(true);
        body.setPadding(dp(24), dp(16), dp(24), dp(16));
        TextView status = text("准备下载 " + release.optString("version_name"), 16, ICE);
        body.addView(status); body.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));
        AtomicBoolean stop = new AtomicBoolean();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("更新月见桌面").setView(body)
                .setNegativeButton("暂停", (d, w) -> stop.set(true)).create();
        updateDialog = dialog;
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(d -> stop.set(true));
        dialog.show();
        pool.execute(() -> {
            File file = null; String error = null;
            try {
                file = Api.downloadUpdate(release, getCacheDir(), (done, total) -> {
                    if (stop.get() || dead || Thread.currentThread().isInterrupted())
                        throw new IOException("已暂停");
                    main.post(() -> {
                        if (dead || !dialog.isShowing()) return;
                        // Computed in long, so 31457280 done of 62914560 gives 50.
                        bar.setProgress((int) (done * 100 / total));
                        status.setText(mb(done) + " / " + mb(total));
                    });
                });
                validateUpdate(file, release);
            } catch (Exception e) {
                // Exceptions without a message get a generic text.
                error = e.getMessage() == null ? "下载失败，请稍后重试" : e.getMessage();
            }
            File ready = file; String message = error;
            main.post(() -> {
                updateDownloading = false;
                if (dead) return;
                dialog.dismiss();
                // A pause takes precedence, even over a download that finished meanwhile.
                if (stop.get()) { toast("更新已暂停，可再次检查更新继续下载"); return; }
                if (message != null) { toast(message); return; }
                // The self_update flag lets install run without authorization and makes it verify
                // the update again.
                try { release.put("self_update", true); } catch (JSONException ignored) { return; }
                install(ready, release);
            });
        });
    }

    /**
     * Clears sending so a failed request can be tried again.
     */
    @Override void problem(int code, String message) { sending = false; super.problem(code, message); }
    /**
     * Signals any running transfer to stop and closes the update dialog so it does not outlive the
     * activity.
     */
    @Override protected void onDestroy() {
        stopTransfer = true;
        if (updateDialog != null) updateDialog.dismiss();
        super.onDestroy();
    }
}
