/*
 * Base activity that builds each screen in code and runs JSON requests in the background. page()
 * replaces the content with a scrolling, centered column and bumps a generation counter; add,
 * note, action, button and field then append to that column, so page must come first. async runs a
 * Request on a three-thread pool and posts the result or a translated error back to the main
 * thread. The result is delivered only if the activity is alive and no new page was shown since
 * the request began. Only one dialog is tracked, and a new dialog or page dismisses it.
 */
package cn.talleria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/** Activity 的回收/重建会自动取消未完成请求与旧对话框 */
abstract class Screen extends Activity {
    /**
     * All request callbacks are delivered through this main-thread handler.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService pool = Executors.newFixedThreadPool(3);
    static final int INK = 0xff11203c;
    static final int ICE = 0xffecf3ff;
    static final int ROSE = 0xffab3853;
    static final int SKY = 0xffb4c9ee;
    static final int BLUE = 0xff244171;

    /**
     * Set by page(); add() needs it set.
     */
    LinearLayout column;
    /**
     * Copied by each request() call; empty by default.
     */
    String token = "";
    boolean dead;
    private AlertDialog dialog;
    /**
     * Bumped by page() and onDestroy; a request whose snapshot no longer matches has its callback
     * dropped.
     */
    int generation;

    /**
     * Converts dp to pixels; at density 2.0, dp(9) is 18.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    boolean portrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    GradientDrawable fill(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The first matching state wins, so pressed outranks focused, and the empty set is the
     * fallback. active picks rose instead of blue for the normal state.
     */
    StateListDrawable control(boolean active) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable normal = fill(active ? ROSE : BLUE, 12);
        GradientDrawable pressed = fill(0xff8e2944, 12);
        GradientDrawable focused = fill(0xffae3654, 12);
        focused.setStroke(dp(2), 0xffffdccd);
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        states.addState(new int[] {}, normal);
        return states;
    }

    TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1);
        return view;
    }

    LinearLayout stack(boolean vertical) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        return layout;
    }

    void add(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(9);
        column.addView(view, params);
    }

    void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    void page(String title, String subtitle, Runnable back) {
        dismissDialog();
        generation++;
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0xff203d70, INK, 0xff0b1426}));
        column = stack(true);
        // Side padding centers a column at most 660 dp wide and is never below 20 dp. At density 1
        // and a width of 1000 px it is (1000 - 660) / 2 = 170; at 600 px the negative result gives
        // way to 20.
        int margin = Math.max(dp(20), (getResources().getDisplayMetrics().widthPixels - dp(660)) / 2);
        column.setPadding(margin, dp(30), margin, dp(40));
        scroll.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);

        if (back != null) {
            TextView backButton = text("‹  返回", 16, ICE);
            backButton.setPadding(dp(12), 0, dp(12), 0);
            backButton.setMinHeight(dp(44));
            backButton.setFocusable(true);
            backButton.setBackgroundDrawable(control(false));
            backButton.setOnClickListener(v -> back.run());
            // Added directly, without the 9 dp top margin that add() gives other rows.
            column.addView(backButton);
        }

        TextView heading = text(title, 28, ICE);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        add(heading);
        // subtitle must be non-null; an empty one adds no note.
        if (!subtitle.isEmpty()) note(subtitle);
    }

    void note(String value) {
        add(text(value, 15, SKY));
    }

    TextView action(String value, boolean destructive, Runnable run) {
        TextView button = text(value, 17, ICE);
        button.setFocusable(true);
        button.setPadding(dp(18), dp(14), dp(18), dp(14));
        button.setMinHeight(dp(52));
        button.setBackgroundDrawable(control(destructive));
        button.setOnClickListener(v -> run.run());
        add(button);
        return button;
    }

    void button(String value, Runnable run) {
        action(value, false, run);
    }

    EditText field(String label, String value, boolean numeric) {
        note(label);
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setTextColor(ICE);
        edit.setTextSize(18);
        edit.setMinHeight(dp(52));
        edit.setBackgroundDrawable(control(false));
        edit.setPadding(dp(14), dp(10), dp(14), dp(10));
        // | binds tighter than ?:, so the no-suggestions flag applies only to the text case.
        edit.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edit.setText(value);
        add(edit);
        return edit;
    }

    String str(EditText edit) {
        return edit.getText().toString().trim();
    }

    /**
     * Gives -1 when the trimmed text is empty or not an integer.
     */
    int number(EditText edit) {
        try {
            return Integer.parseInt(str(edit));
        } catch (Exception ignored) {
            return -1;
        }
    }

    void toast(String value) {
        // Skipped once the activity is destroyed.
        if (!dead) Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    /**
     * run fires only on the positive button; cancel just closes.
     */
    void confirm(String title, String message, Runnable run) {
        dismissDialog();
        dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认", (view, which) -> run.run()).show();
    }

    void choose(String title, String[] items, DialogInterface.OnClickListener chosen) {
        dismissDialog();
        dialog = new AlertDialog.Builder(this).setTitle(title).setItems(items, chosen)
                .setNegativeButton("取消", null).show();
    }

    /**
     * Failure handler used by request(); it ignores status.
     */
    void problem(int status, String message) {
        toast(message);
    }

    void async(Request request, Done done, Failed failed) {
        // Snapshot, so a later page() or onDestroy makes this result stale.
        int requestGeneration = generation;
        pool.execute(() -> {
            try {
                JSONObject result = request.run();
                main.post(() -> {
                    if (!dead && requestGeneration == generation) done.accept(result);
                });
            } catch (Exception error) {
                // Status is 0 for any error that is not an Api.Failure.
                int status = error instanceof Api.Failure
                        ? ((Api.Failure) error).status : 0;
                // SSLException, UnknownHostException and ConnectException are all IOExceptions, so
                // they are tested first. Any other IOException shows its own message if it has
                // one, and everything else gets the generic text.
                String message = error instanceof SSLException
                        ? "安全连接失败，请检查系统时间与证书"
                        : error instanceof UnknownHostException || error instanceof ConnectException
                        ? "暂时无法连接 service.example，请确认网络与服务状态"
                        : error instanceof IOException && error.getMessage() != null
                        ? error.getMessage() : "操作失败，请稍后重试";
                main.post(() -> {
                    if (!dead && requestGeneration == generation) failed.accept(status, message);
                });
            }
        });
    }

    void request(String method, String path, JSONObject body, Done done) {
        // Read now, so a later token change does not affect this request.
        String sessionToken = token;
        async(() -> Api.call(method, path, sessionToken, body), done, this::problem);
    }

    void get(String path, Done done) {
        request("GET", path, null, done);
    }

    void post(String path, JSONObject body, Done done) {
        request("POST", path, body, done);
    }

    static String date(long seconds) {
        // Zero means no expiry. Otherwise seconds since the epoch are scaled to milliseconds and
        // formatted in the device's default time zone.
        if (seconds == 0) return "长期有效";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                .format(new Date(seconds * 1000));
    }

    @Override
    protected void onDestroy() {
        // dead and the generation bump turn any queued callbacks into no-ops. shutdownNow
        // interrupts running requests, and removeCallbacksAndMessages drops pending posts.
        dismissDialog();
        dead = true;
        generation++;
        pool.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    interface Request {
        /**
         * May throw; the exception's type decides which message async shows.
         */
        JSONObject run() throws Exception;
    }

    interface Done {
        void accept(JSONObject response);
    }

    interface Failed {
        /**
         * status comes from Api.Failure, or 0 for other errors.
         */
        void accept(int status, String message);
    }
}
