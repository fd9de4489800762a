/*
 * Runs the launcher's home screen behind a device licence. With no stored token it shows a
 * six-digit activation keypad. With a token it checks that token against the licence server
 * through verifyAgain, and builds the Board desktop once the server accepts it. The check repeats
 * on resume, every 15 seconds while running, and on 403 replies. A 401 wipes the token and reopens
 * activation, while any other failure shows a locked page. Counters sessionNo and generation are
 * bumped whenever the screen changes, so late network replies and delayed posts from an older
 * screen are dropped.
 */
package cn.talleria;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.talleria.home.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Relies on LibraryScreen for the shared fields token, authorized, license, config, previous,
 * generation, column and dead, and resets them here on every screen switch.
 */
public final class Home extends LibraryScreen
{
    /**
     * Opaque ARGB colours used only by the activation, success and keypad styling below.
     */
    private static final int CINEMA_BG = 0xFF131818;
    private static final int CINEMA_BLUE = 0xFF5CA3F2;
    private static final int CINEMA_MUTED = 0xFFAFBAB8;
    private static final int CINEMA_SURFACE = 0xFF202929;
    private static final int CINEMA_TEXT = 0xFFF5F6F7;
    private Board board;
    private TextView activationSubmit, notice;
    private EditText activationInput;
    /**
     * last holds the id of the board tile last focused or opened; it is handed to each new Board
     * and starts as "swap".
     */
    private String install, last = "swap";
    /**
     * running is true between onResume and onStop; checking marks a verifyAgain call in flight;
     * opening marks the scanner or success page so onResume does not restart; directPage marks the
     * activation page; activating marks a pending activation request.
     */
    private boolean running, checking, opening, directPage, activating;
    /**
     * Set when the token comes from a fresh activation, so the first accepted heartbeat shows the
     * success page instead of going straight to the desktop.
     */
    private boolean activationVerified;
    /**
     * Set in onStop while authorized; the next onResume then re-verifies at once instead of just
     * rescheduling.
     */
    private boolean visibleBefore;
    private SharedPreferences data;
    /**
     * Bumped by every verifyAgain and by lock, gate and destroy; a reply applies only if its
     * captured number still matches.
     */
    private int sessionNo;
    /**
     * Views disabled together while activation is busy; entry 0 is the first keypad key, which
     * gets initial focus.
     */
    private final ArrayList<View> activationControls = new ArrayList<>();

    /**
     * A single Runnable instance is kept so removeCallbacks can cancel exactly the pending
     * heartbeat.
     */
    private final Runnable heartbeat = this::ping;

    @Override protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The "access" preferences hold three keys: install, license and pending.
        data = getSharedPreferences("access", MODE_PRIVATE);
        install = data.getString("install", "");
        // The first launch generates a random install id and stores it; later launches reuse it,
        // and activation sends it to the server.
        if (install.isEmpty())
        {
            install = Api.random();
            data.edit().putString("install", install).apply();
        }
        // Prefers a confirmed licence and falls back to an unconfirmed activation claim, so an
        // activation cut off mid-way can still be verified on the next start; with neither, the
        // token is empty.
        token = data.getString("license", data.getString("pending", ""));
    }
    @Override protected void onResume()
    {
        super.onResume();
        running = true;
        // While authorized, a return from the background re-verifies before the hidden window is
        // shown again; a first resume only schedules the heartbeat. Unauthorized, start runs
        // unless the scanner, a check or the activation page is already active.
        if (authorized)
        {
            // 回到前台时立即复核本机授权。
            if (visibleBefore) verifyAgain();
            else schedule();
        }
        else if (!opening && !checking && !directPage) start();
        // Cleared here so only the onStop that immediately preceded this resume triggers the
        // re-check.
        visibleBefore = false;

        // 首屏稳定后静默检查更新，不打断开机和设置操作。
        main.postDelayed(() -> { if (running && !dead) checkUpdate(false); }, 1800);
    }

    boolean pairingInputOpen() { return opening; }
    @Override protected void onStop()
    {
        // The heartbeat is cancelled so no checks run while stopped; onResume reschedules it.
        running = false;
        main.removeCallbacks(heartbeat);
        // 授权状态下先隐藏界面，回到前台复核成功后再显示。
        if (authorized)
        {
            visibleBefore = true;
            getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
        super.onStop();
    }
    /**
     * Bumping sessionNo here makes any verify reply that arrives after destruction a no-op.
     */
    @Override protected void onDestroy() { sessionNo++; super.onDestroy(); }

    private void start()
    {
        // An empty token goes straight to activation; otherwise a waiting page is shown with
        // previous cleared so Back does nothing special while the check runs.
        if (token.isEmpty()) gate("");
        else
        {
            previous = null;
            page("月见桌面", "正在验证本机授权…", null);
            verifyAgain();
        }
    }
    private void verifyAgain()
    {
        checking = true;
        // Captures the session number and the token being tested, so a newer check or token change
        // cannot be overwritten by this reply.
        int session = ++sessionNo;
        String expected = token;
        // The network call runs on pool, and both outcomes are posted back to main before any
        // state or view is touched.
        pool.execute(() -> {
            try
            {
                JSONObject active = Api.call("POST", "device/heartbeat", expected, DeviceIdentity.report(this));
                // 响应缺少设备或客户编号也按失败处理，宁可保守锁定。
                if (active.optLong("device_id") <= 0 || active.optLong("customer_id") <= 0)
                    throw new Api.Failure(503, "请检查授权服务状态");
                main.post(() -> {
                    // Drops the reply if the activity died or another check, lock or gate started
                    // meanwhile.
                    if (dead || session != sessionNo) return;
                    checking = false;
                    license = active;
                    // Only after the server accepts it does the token become the stored licence,
                    // and the pending claim is removed.
                    data.edit().putString("license", expected).remove("pending").apply();
                    // On the first acceptance the code picks the success page after a fresh
                    // activation, or the desktop otherwise. When already authorized it only
                    // refreshes the board config, and only if no sub-page (previous) is open and a
                    // board exists.
                    if (!authorized)
                    {
                        authorized = true;
                        if (activationVerified)
                        {
                            activationVerified = false;
                            activationSuccess();
                        }
                        else desktop();
                    }
                    else if (previous == null && board != null)
                        refreshBoard();
                    // 在线复核成功后重新显示 onStop 时隐藏的界面，避免黑屏。
                    if (running) getWindow().getDecorView().setVisibility(View.VISIBLE);
                    // Each successful check queues the next one, chaining heartbeats 15 seconds
                    // apart.
                    schedule();
                });
            }
            catch (Exception error)
            {
                main.post(() -> {
                    if (dead || session != sessionNo) return;
                    checking = false;
                    // 令牌本身被拒绝才清空保存的凭据；其他失败也锁定，不沿用旧授权。
                    if (error instanceof Api.Failure && ((Api.Failure) error).status == 401)
                    {
                        data.edit().remove("license").remove("pending").apply();
                        token = "";
                        gate("");
                    }
                    else locked(error instanceof Api.Failure
                            ? error.getMessage() : "暂时无法联网验证，请检查网络和系统时间");
                });
            }
        });
    }
    private void schedule()
    {
        // Removing first keeps at most one heartbeat pending, however often schedule is called.
        main.removeCallbacks(heartbeat);
        // 每 15 秒复核一次授权。
        if (authorized && running) main.postDelayed(heartbeat, 15000);
    }
    private void ping()
    {
        // Skipped while a check is already in flight, so slow replies do not stack up; each tick
        // also runs a silent update check.
        if (authorized && running && !checking)
        {
            verifyAgain();
            checkUpdate(false);
        }
    }

    /**
     * Overrides the base error handler for desktop requests.
     */
    @Override void problem(int status, String error)
    {
        // 已授权时任何 401 都说明远端已失效，统一收起授权内容。
        if (authorized && status == 401) locked(error);
        else
        {
            super.problem(status, error);
            // 桌面接口遇到 403 时立即复核一次，锁定页由 verifyAgain 失败分支统一生成。
            if (authorized && status == 403 && !checking) verifyAgain();
        }
    }
    private void locked(String error)
    {
        // Drops the board and config and bumps sessionNo, so no in-flight check can push this page
        // back to the desktop.
        directPage = activating = false; board = null; config = new JSONObject();
        sessionNo++; authorized = opening = checking = false; previous = null;
        stopTransfer = true;
        main.removeCallbacks(heartbeat);
        // The window may have been hidden by onStop, so it is shown again before the lock page is
        // drawn.
        getWindow().getDecorView().setVisibility(View.VISIBLE);
        page("暂时无法进入桌面", error, null);
        // Retrying goes through start, which reopens activation if the token has been cleared.
        action("重新验证", true, this::start);
        button("输入激活码", () -> gate(""));
        button("网络设置", () -> settings(Settings.ACTION_WIFI_SETTINGS));
        button("检查更新", () -> checkUpdate(true));
    }

    /**
     * Non-private entry to the activation page, used by start, locked and verify failures; any
     * message replaces the default prompt.
     */
    void gate(String message)
    {
        // 激活码入口只使用 6 位数字键盘。
        directGate(message);
    }

    private void directGate(String message)
    {
        // Resets every flag, counter and cached payload, so older verify callbacks and config
        // refreshes cannot replace this page.
        dismissDialog();
        sessionNo++;              // 旧授权请求不得再推进到桌面
        generation++;             // 旧配置刷新不得覆盖锁页
        main.removeCallbacks(heartbeat);
        authorized = activationVerified = opening = checking = activating = false;
        directPage = true;
        previous = null;
        stopTransfer = true;
        config = new JSONObject();
        license = new JSONObject();
        board = null;
        activationControls.clear();
        getWindow().getDecorView().setVisibility(View.VISIBLE);
        // Keeps the system keyboard hidden and lets the layout resize, since input comes from the
        // on-screen keypad or remote digits.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activation);

        // 窄屏（小于 600dp）时改为纵向排列。
        final float density = getResources().getDisplayMetrics().density;
        // Converts width to dp. For example 960 px at density 2 is 480 dp, below 600, so the
        // children are stacked vertically at full width with 16 dp below each.
        if (Math.round(getResources().getDisplayMetrics().widthPixels / density) < 600)
        {
            LinearLayout content = findViewById(R.id.activation_content);
            content.setOrientation(LinearLayout.VERTICAL);
            for (int index = 0; index < content.getChildCount(); index++)
            {
                View child = content.getChildAt(index);
                child.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                child.setPadding(0, 0, 0, dp(16));
            }
        }
        notice = findViewById(R.id.direct_status);
        notice.setText(message.isEmpty() ? "请输入6位数字激活码" : message);
        activationInput = findViewById(R.id.activation_code);
        activationInput.setTypeface(Typeface.MONOSPACE);
        GradientDrawable field = fill(CINEMA_SURFACE, 6);
        field.setStroke(dp(2), CINEMA_BLUE);
        activationInput.setBackgroundDrawable(field);
        // Accepts digits only and at most 6 characters, whether typed, pasted or set.
        activationInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        activationInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        if (Build.VERSION.SDK_INT >= 21)
            activationInput.setShowSoftInputOnFocus(false);

        // 数字键盘由月见桌面自己绘制，便于遥控器操作。
        column = findViewById(R.id.direct_actions);
        // Keypad rows in display order; -1 is the clear key and -2 is backspace.
        int[][] rows = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}, {-1, 0, -2}};
        for (int[] row : rows)
        {
            // column is swapped to the new row so add and cinemaAction append into it, then
            // restored after the row is built.
            LinearLayout pad = stack(false);
            add(pad);
            LinearLayout old = column;
            column = pad;
            for (int key : row)
            {
                String label = key == -1 ? "清空" : key == -2
                        ? "退格" : String.valueOf(key);
                // Ignored while activating. A digit is appended only below 6 characters, so
                // "12345" plus 6 gives "123456" and further presses change nothing; backspace on
                // an empty field stays empty.
                TextView digit = cinemaAction(label, false, () -> {
                    if (activating) return;
                    String value = str(activationInput);
                    if (key == -1) value = "";
                    else if (key == -2)
                        value = value.isEmpty() ? ""
                                : value.substring(0, value.length() - 1);
                    else if (value.length() < 6) value += key;
                    activationInput.setText(value);
                    // Keeps the cursor at the end so the next edit appends.
                    activationInput.setSelection(value.length());
                });
                // Zero width with weight 1 gives the three keys of a row equal widths.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, dp(44), 1);
                params.setMargins(dp(2), 0, dp(2), 0);
                digit.setMinHeight(dp(44));
                digit.setPadding(0, dp(4), 0, dp(4));
                digit.setLayoutParams(params);
                activationControls.add(digit);
            }
            column = old;
        }
        // The submit button goes into the same action column, below the keypad rows.
        activationSubmit = cinemaAction("激活并进入桌面  →", true, () ->
                activateDirect());
        activationControls.add(activationInput);
        activationControls.add(activationSubmit);
        activationInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c)
            {
                // Skipped while activating so the busy message is not replaced by the input hint.
                if (activating) return;
                boolean complete = str(activationInput).matches("[0-9]{6}");
                notice.setTextColor(CINEMA_MUTED);
                notice.setText(complete
                        ? "输入完成，请选择“激活并进入桌面”" : "请输入6位数字激活码");
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        // The keyboard's Done action submits like the button; other editor actions pass through.
        activationInput.setOnEditorActionListener((view, key, event) -> {
            if (key != EditorInfo.IME_ACTION_DONE) return false;
            activateDirect();
            return true;
        });

        // 网络设置与检查更新入口排在数字键之后。
        column = findViewById(R.id.direct_options);
        LinearLayout old = column;
        String[] labels = {"网络设置", "检查更新"};
        // labels and actions are paired by index, so the two arrays must stay the same length.
        Runnable[] actions = {
            () -> settings(Settings.ACTION_WIFI_SETTINGS),
            () -> checkUpdate(true)
        };
        LinearLayout options = stack(false);
        add(options);
        column = options;
        for (int option = 0; option < labels.length; option++)
        {
            TextView button = cinemaAction(labels[option], false, actions[option]);
            button.setTextSize(13);
            button.setMinHeight(dp(44));
            button.setPadding(dp(4), dp(6), dp(4), dp(6));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(44), 1);
            params.rightMargin = dp(6);
            button.setLayoutParams(params);
            activationControls.add(button);
        }
        column = old;
        // Initial focus lands on key "1", the first control added, so a remote can start entering
        // the code at once.
        activationControls.get(0).requestFocus();
    }

    private void activationBusy(boolean busy, String message)
    {
        activating = busy;
        // Every control, including the field and option buttons, is disabled together, so nothing
        // can be re-entered mid-request.
        for (View control : activationControls) control.setEnabled(!busy);
        activationSubmit.setText(busy ? "正在校验激活码…" : "激活并进入桌面  →");
        // When not busy the message is always an error or missing-input hint, so a separate colour
        // is used.
        notice.setTextColor(busy ? CINEMA_BLUE : 0xFFFFB39E);
        notice.setText(message);
    }

    private void activateDirect()
    {
        // Guards against a second submit while one is pending.
        if (activating) return;
        String code = str(activationInput);
        if (!code.matches("[0-9]{6}"))
        {
            activationBusy(false, "还未输入完整，请填写6位数字激活码。");
            return;
        }
        // 提交后收起软键盘，完整露出加载和成功说明。
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(activationInput.getWindowToken(), 0);
        activationBusy(true, "正在安全连接授权服务，请稍候…");
        // A one-element array lets the failure handler read the claim that the background block
        // assigns.
        String[] claimRef = {""};
        // The first block makes the requests and returns a result, the second receives it, and the
        // third receives a status and message on failure.
        async(() -> {
            JSONObject identity = DeviceIdentity.report(this);
            identity.put("install", install);
            identity.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            identity.put("sdk", Build.VERSION.SDK_INT);
            // 确认前先保存 claim，确认阶段失败时仍可凭它复核授权。
            JSONObject session = Api.call("POST", "activation/session", "", identity);
            String sid = session.optString("sid");
            String claim = session.optString("claim");
            // Requires a 48-character lowercase hex sid and a 64-character claim; anything else
            // counts as a 503 failure.
            if (!sid.matches("[a-f0-9]{48}") || !claim.matches("[a-f0-9]{64}"))
                throw new Api.Failure(503, "授权服务响应不完整，请重新提交");
            claimRef[0] = claim;
            // commit writes synchronously, so the claim is on disk before confirm is sent; if the
            // process dies after that, onCreate loads it as the token.
            data.edit().putString("pending", claim).commit();
            Api.call("POST", "activation/confirm", "", Api.json(
                    "sid", sid, "code", code));
            return session;
        }, session -> {
            // Activation is not final here; verifyAgain's heartbeat decides, and
            // activationVerified routes its success to the success page.
            token = session.optString("claim"); activationVerified = true;
            notice.setText("激活码校验通过，正在确认电视授权…");
            verifyAgain();
        }, (status, error) -> {
            String secret = claimRef[0];
            // Status 0 or any 5xx with a saved claim means confirm may have succeeded anyway, so a
            // heartbeat with the claim checks that; if it passes, the claim is adopted as the
            // token.
            if ((status == 0 || status >= 500) && !secret.isEmpty())
            {
                // 网络中断或服务出错时用已保存的 claim 确认激活是否已成功。
                async(() -> Api.call("POST", "device/heartbeat",
                        secret, DeviceIdentity.report(this)), active -> {
                    token = secret; activationVerified = true; verifyAgain();
                }, (verifyStatus, detail) -> activationBusy(false,
                        error + "\n输入已保留，请检查网络后重试。"));
                return;
            }
            // 保留已输入的激活码，便于直接重新提交。
            activationBusy(false, error + (status == 410
                    ? "\n输入已保留，请再次提交。" : ""));
            activationSubmit.requestFocus();
        });
    }

    private void activationSuccess()
    {
        // opening blocks onResume from restarting the flow, and previous makes Back enter the
        // desktop.
        directPage = false; activating = false; opening = true;
        previous = this::desktop;
        cinemaPage("激活成功", "这台电视已获得授权，正在为你打开月见桌面。", null);
        add(text("✓  授权校验通过", 20, CINEMA_BLUE));
        add(text("后续打开自动验证授权，无需重复输入激活码。", 15, CINEMA_MUTED));
        cinemaAction("立即进入桌面  →", true, this::desktop).requestFocus();
        // Captures generation after cinemaPage bumped it; the 1600 ms auto-entry fires only if no
        // other page has replaced this one and the licence still holds.
        int token = generation;
        main.postDelayed(() -> {
            if (!dead && running && authorized && token == generation)
                desktop();
        }, 1600);
    }

    private void cinemaPage(String title, String body, Runnable done)
    {
        // Bumping generation makes callbacks tied to the previous screen discard their results.
        dismissDialog(); generation++;
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundDrawable(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]
                { CINEMA_SURFACE, CINEMA_BG, CINEMA_BG }));
        column = stack(true);

        // 内容宽约 540dp 居中，两侧至少留 26dp。
        final int sideGap = Math.max(dp(26),
                (getResources().getDisplayMetrics().widthPixels - dp(540)) / 2);
        column.setPadding(sideGap, dp(30), sideGap, dp(32));
        column.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(scroll);

        add(text("月见桌面  /  TALLERIA", 16, CINEMA_TEXT));
        View mark = new View(this); mark.setBackgroundColor(CINEMA_BLUE);
        LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(
                dp(52), dp(3)); line.topMargin = dp(28); line.bottomMargin = dp(18);
        column.addView(mark, line);
        // A back button is added only when a return action is supplied.
        if (done != null) cinemaAction("‹  返回", false, done);
        add(text("为你的电视准备", 12, CINEMA_BLUE));
        TextView heading = text(title, 34, CINEMA_TEXT);
        heading.setTypeface(Typeface.DEFAULT_BOLD); add(heading);
        TextView bodyText = text(body, 16, CINEMA_MUTED);
        bodyText.setLineSpacing(dp(6), 1); add(bodyText);
    }

    // 遥控器 OK 与点击共用此入口；按压和焦点状态使用同一描边样式。
    private TextView cinemaAction(String label, boolean primary, Runnable run)
    {
        TextView button = text(label, 16, primary ? CINEMA_BG : CINEMA_TEXT);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setMinHeight(dp(48));
        button.setPadding(dp(12), dp(10), dp(12), dp(10));
        StateListDrawable style = new StateListDrawable();
        GradientDrawable focused = fill(primary ? 0xFF8DBFF8 : 0xFF344A4C, 6);
        focused.setStroke(dp(3), CINEMA_TEXT);
        // StateListDrawable uses the first matching state, so disabled must come first and the
        // empty catch-all last; pressed and focused share one outlined style.
        style.addState(new int[]{-android.R.attr.state_enabled},
                fill(0xFF384343, 6));
        style.addState(new int[]{android.R.attr.state_pressed}, focused);
        style.addState(new int[]{android.R.attr.state_focused}, focused);
        style.addState(new int[0], fill(primary ? CINEMA_BLUE : CINEMA_SURFACE, 6));
        button.setBackgroundDrawable(style);
        button.setOnClickListener(view -> run.run());
        add(button);
        return button;
    }
    static Bitmap qrBitmap(String content)
    {
        try
        {
            // Encodes at 504 × 504 and fills pixels row by row at index y × width + x; any encoder
            // exception is rethrown as IllegalArgumentException.
            int size = 504;
            BitMatrix bits = new QRCodeWriter().encode(
                    content, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[bits.getWidth() * bits.getHeight()];
            for (int y = 0; y < bits.getHeight(); y++)
                for (int x = 0; x < bits.getWidth(); x++)
                    pixels[y * bits.getWidth() + x] = bits.get(x, y)
                            ? 0xFF0F1B33 : 0xFFFFFFFF;
            return Bitmap.createBitmap(pixels, bits.getWidth(),
                    bits.getHeight(), Bitmap.Config.RGB_565);
        }
        catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    @Override void scan()
    {
        // From API 23 the camera permission is requested first; request code 7 brings the user
        // back here through onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 7);
            return;
        }
        // Set so onResume after the scanner closes does not restart activation; onActivityResult
        // clears it.
        opening = true;
        startActivityForResult(new Intent(this, Scanner.class), 8);
    }
    @Override public void onRequestPermissionsResult(int request, String[] permissions,
            int[] results)
    {
        if (request == 7 && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) scan();
        else toast("扫码需要相机权限");
    }
    @Override protected void onActivityResult(int request, int result, Intent data)
    {
        super.onActivityResult(request, result, data);
        if (request != 8) return;
        opening = false;
        if (result != RESULT_OK || data == null) return;
        String qr = data.getStringExtra("qr");
        // Only "moon:share:" codes are handled; the 11-character prefix is stripped, and the
        // remainder is redeemed only when authorized.
        if (qr != null && qr.startsWith("moon:share:"))
        {
            if (authorized) redeem(qr.substring(11));
            else toast("请先激活本机，再领取分享");
        }
    }

    @Override void desktop()
    {
        // Ignored without a licence, so Home presses or callbacks cannot open the desktop early.
        if (!authorized) return;
        directPage = activating = false;
        dismissDialog(); generation++; opening = false; previous = null;
        // Shows the board from the cached config at once, then refreshes it in the background.
        setContentView(board = new Board(this, config, last));
        refreshBoard();
    }
    private void refreshBoard()
    {
        // A reply arriving after another page bumped generation is dropped.
        int requestGeneration = generation;
        get("desktop/config", config -> {
            if (generation != requestGeneration) return;
            // The board is rebuilt only when the config JSON text changes, so an unchanged reply
            // keeps the current view and focus.
            if (!config.toString().equals(this.config.toString()))
            {
                this.config = config;
                setContentView(board = new Board(this, config, last));
            }
        });
    }
    @Override protected void onNewIntent(Intent value)
    {
        super.onNewIntent(value);
        // Pressing Home while authorized always returns to a freshly built desktop.
        if (authorized && value.hasCategory(Intent.CATEGORY_HOME)) desktop();
    }
    @Override public void onBackPressed()
    {
        // An open sub-page's return action runs first; next the board may consume Back by
        // returning to its top; only then the default behaviour.
        if (previous != null) previous.run();
        else if (authorized && board != null && board.returnTop()) return;
        else super.onBackPressed();
    }
    @Override public boolean onKeyDown(int key, KeyEvent event)
    {
        // Hardware digit keys are typed into the field only on the activation page, and only when
        // the field's input type is the plain number class.
        if (directPage && activationInput != null
                && activationInput.getInputType()
                == android.text.InputType.TYPE_CLASS_NUMBER)
        {
            // While activation is pending, Back, delete and digits are swallowed so the page
            // cannot be left or edited.
            if (activating && (key == KeyEvent.KEYCODE_BACK
                    || key == KeyEvent.KEYCODE_DEL
                    || (key >= KeyEvent.KEYCODE_0
                    && key <= KeyEvent.KEYCODE_9))) return true;
            if (key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9)
            {
                String value = str(activationInput);
                if (value.length() < 6)
                {
                    // key − KEYCODE_0 yields the digit, for example KEYCODE_7 gives 7; input stops
                    // at 6 characters.
                    activationInput.setText(value + (key - KeyEvent.KEYCODE_0));
                    activationInput.setSelection(value.length() + 1);
                }
                return true;
            }
            if (key == KeyEvent.KEYCODE_DEL)
            {
                String value = str(activationInput);
                activationInput.setText(value.isEmpty()
                        ? "" : value.substring(0, value.length() - 1));
                return true;
            }
        }
        // The Menu key opens preferences, but only after authorization.
        if (authorized && key == KeyEvent.KEYCODE_MENU)
        {
            preferences();
            return true;
        }
        return super.onKeyDown(key, event);
    }
    /**
     * Recording the focused id lets the next Board rebuild restore that tile.
     */
    void focus(String id) { last = id; }
    void open(String id)
    {
        // Every tile is blocked until authorized, and the id is remembered before dispatch.
        if (!authorized) return;
        last = id;
        switch (id)
        {
            case "apps": library(); break;
            case "rank": case "video": media("video"); break;
            case "music": case "record": media("music"); break;
            case "memory": storage(); break;
            case "book": appointments(); break;
            case "add": editPins(); break;
            case "hint": localApps(true); break;
            case "swap": switchLayout(); break;
            case "home": preferences(); break;
            case "history": history(); break;
            // Unknown ids launch only with an "app:" prefix, whose 4 characters are stripped;
            // other ids do nothing.
            default: if (id.startsWith("app:")) launch(id.substring(4));
        }
    }
    private void media(String key)
    {
        // An empty configured value falls back to the local app list; otherwise the value is
        // launched.
        String value = config.optString(key);
        if (value.isEmpty()) localApps(false); else launch(value);
    }
}
