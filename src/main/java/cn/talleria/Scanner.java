/*
 * Shows a full-screen camera preview with an instruction banner and scans the preview frames for a
 * QR code. The first text that matches the moon: token pattern is returned as the "qr" extra with
 * RESULT_OK. The camera is opened only once the surface exists and the activity is resumed, and it
 * is released when either of these goes away. Frames are decoded one at a time on a background
 * thread, with a 140 ms pause after each failed attempt.
 */
package cn.talleria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 引用 zxing-core 解码，识别到 moon: 令牌后回传 */
public final class Scanner extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Single thread, so at most one decode runs at a time; onDestroy interrupts it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SurfaceView surface;
    private Camera camera;
    /**
     * ready follows the surface's lifetime and visible follows resume and pause; busy stays set
     * after a returned match, so no later frame is decoded.
     */
    private boolean ready;
    private boolean visible;
    private boolean busy;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FrameLayout root = new FrameLayout(this);
        surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface);

        TextView guide = new TextView(this);
        guide.setGravity(Gravity.CENTER);
        guide.setTextSize(18);
        guide.setBackgroundColor(0xcc142441);
        guide.setTextColor(0xffffffff);
        guide.setPadding(30, 50, 30, 50);
        guide.setText("将电视上的二维码放在画面中央\n识别完成后自动返回");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        root.addView(guide, params);
        setContentView(root);
    }

    /**
     * Needs both flags and no open camera, so surfaceCreated and onResume can both call it and
     * only the later of the two opens the camera.
     */
    void start() {
        if (!ready || !visible || camera != null) return;
        try {
            camera = Camera.open();
            Camera.Parameters params = camera.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // Picks the supported size whose width is closest to 960 and keeps the earlier size on
            // ties. With current width 1920 and supported widths 640, 1280 and 1024: 640 wins
            // first (off by 320), 1280 is not strictly closer, and 1024 (off by 64) wins.
            Camera.Size best = params.getPreviewSize();
            for (Camera.Size size : params.getSupportedPreviewSizes())
                if (Math.abs(size.width - 960) < Math.abs(best.width - 960)) best = size;
            params.setPreviewSize(best.width, best.height);
            camera.setParameters(params);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            // getRotation returns 0 to 3, so this is degrees; sensor orientation 90 with rotation
            // 1 gives (90 - 90 + 360) % 360 = 0.
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
            camera.setPreviewDisplay(surface.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Releases whatever was opened before the failure, then ends the screen.
            close();
            Toast.makeText(this, "无法打开相机，请检查权限或使用另一台手机",
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    void close() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ready = true;
        start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ready = false;
        close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        start();
    }

    @Override
    protected void onPause() {
        visible = false;
        close();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera source) {
        // Drops frames while a decode is pending, frames from a camera that is no longer current,
        // and frames that arrive while paused.
        if (busy || source != camera || !visible || data == null) return;
        busy = true;
        // Read here, because the camera may be released before the task runs.
        Camera.Size size = source.getParameters().getPreviewSize();
        worker.execute(() -> {
            try {
                PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(data,
                        size.width, size.height, 0, 0, size.width, size.height, false);
                String raw = new QRCodeReader().decode(
                        new BinaryBitmap(new HybridBinarizer(luminance))).getText();
                // The whole text must match: moon:pair: plus 48 lowercase hex digits, or
                // moon:share: plus 6 to 12 uppercase letters or digits.
                if (raw.matches("moon:(pair:[0-9a-f]{48}|share:[A-Z0-9]{6,12})")) {
                    runOnUiThread(() -> {
                        // Checked again because the activity may have paused during the decode;
                        // then the match is dropped and busy cleared, so scanning goes on after resume.
                        if (visible) {
                            setResult(RESULT_OK, new Intent().putExtra("qr", raw));
                            finish();
                        } else busy = false;
                    });
                    // Leaves busy set, which stops scanning, unless the match was dropped above.
                    return;
                }
            } catch (Exception ignored) {
            }
            // Reached when no code is found, decoding throws, or the text does not match; clearing
            // busy on the UI thread after 140 ms limits the decode rate.
            surface.postDelayed(() -> busy = false, 140);
        });
    }
}
