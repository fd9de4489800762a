/*
 * Tests Scanner's QR path through Robolectric's shadow camera. frame renders a QR code into the
 * luma plane of an NV21 buffer sized from the preview, and each test feeds that buffer to the
 * preview callback. Private fields are read by reflection. One test checks that refused texts
 * leave the activity running and not busy, and that an accepted one finishes with the text in the
 * "qr" extra. The other checks that a pause during decoding does not finish the activity, and that
 * a frame sent after resume decodes again.
 */
package cn.talleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /** An NV21 preview frame of the camera's preview size showing a QR code of text. */
    static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 is width*height luma bytes followed by half as many interleaved chroma bytes. For
        // example, 640×480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the image has no colour; the loop below then overwrites only
        // the luma plane.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = bits.get(x, y) ? 0 : (byte) 255;
        return frame;
    }

    /**
     * Reads private fields by name, so renaming camera or busy in Scanner breaks these tests at
     * runtime.
     */
    static Object field(Scanner scanner, String name) throws Exception {
        Field field = Scanner.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(scanner);
    }

    @Test
    public void previewFramesAreDecodedAndOnlyMoonTokensReturn() throws Exception {
        // Registers camera 0 so the activity has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Scanner scanner = Robolectric.buildActivity(Scanner.class).setup().get();
        // Called by hand with a null holder because no real surface is created; the camera field
        // is read only after this call.
        scanner.surfaceCreated(null);
        Camera camera = (Camera) field(scanner, "camera");
        // The lowercase code is expected to be refused while ABC123 is accepted, so the accepted
        // form is case-sensitive.
        for (String refused : new String[] { "moon:share:abc123", "https://service.example/" }) {
            shadowOf(camera).invokePreviewCallback(frame(camera, refused));
            // Waits up to 200 rounds for busy to clear, advancing the looper 150 ms each time so
            // delayed posts also run.
            for (int i = 0; i < 200 && (boolean) field(scanner, "busy"); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            }
            assertFalse(refused, scanner.isFinishing() || (boolean) field(scanner, "busy"));
        }
        shadowOf(camera).invokePreviewCallback(frame(camera, "moon:share:ABC123"));
        Pages.until(scanner::isFinishing, "no match returned", null);
        assertEquals("moon:share:ABC123", shadowOf(scanner).getResultIntent().getStringExtra("qr"));
    }

    @Test
    public void matchDroppedByPauseIsScannedAgainAfterResume() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<Scanner> controller = Robolectric.buildActivity(Scanner.class).setup();
        Scanner scanner = controller.get();
        scanner.surfaceCreated(null);
        Camera camera = (Camera) field(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, "moon:share:ABC123"));
        // Pauses right after the frame, while decoding may still be in progress.
        controller.pause();
        Pages.until(() -> {
            try { return !(boolean) field(scanner, "busy"); } catch (Exception e) { throw new AssertionError(e); }
        }, "scanner stays busy after pause", null);
        assertFalse(scanner.isFinishing());
        controller.resume();
        // Read again because the camera may be reopened on resume; the old instance could no
        // longer deliver frames.
        camera = (Camera) field(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, "moon:share:ABC123"));
        Pages.until(scanner::isFinishing, "no match returned after resume", null);
        assertEquals("moon:share:ABC123", shadowOf(scanner).getResultIntent().getStringExtra("qr"));
    }
}
