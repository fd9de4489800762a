/*
 * Robolectric tests of Api against the stub service started before each test: refused calls
 * surface as Api.Failure with the status and the server's text, and download() resumes a
 * sha256-named .part file but deletes it and throws when the joined result fails the digest.
 */
package cn.talleria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Before public void service() throws Exception { stubs.Service.start(); }

    @Test
    public void refusalsCarryTheStatusAndTheServersMessage() throws Exception {
        try {
            Api.call("GET", "share-codes/999999/records", Api.random(), null);
            fail();
        } catch (Api.Failure failure) {
            assertEquals(404, failure.status);
            assertEquals("分享码不存在或已撤销", failure.getMessage());
        }
        try {
            // An empty token is refused with 401.
            Api.call("GET", "received", "", null);
            fail();
        } catch (Api.Failure failure) {
            assertEquals(401, failure.status);
        }
    }

    @Test
    public void downloadResumesAPartAndDropsOneThatFailsTheDigest() throws Exception {
        String token = Api.random();
        byte[] apk = Files.readAllBytes(new File("target/stubs/shared.apk").toPath());
        JSONObject item = Api.upload(token, "续传播放器", new File("target/stubs/shared.apk"), (done, total) -> { });
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File part = new File(dir, item.getString("sha256") + ".part");
        // Leaves the first half of the archive as the part file, so the download must add the rest
        // and still match the original bytes.
        Files.write(part.toPath(), Arrays.copyOf(apk, apk.length / 2));
        assertArrayEquals(apk, Files.readAllBytes(Api.download(token, item, dir, (done, total) -> { }).toPath()));
        // Removes the finished .apk so only the corrupted part is left in the cache for the second
        // call.
        new File(dir, item.getString("sha256") + ".apk").delete();
        byte[] corrupt = Arrays.copyOf(apk, apk.length / 2);
        // Flipping the low bit of byte 0 keeps the length but changes the content, so the joined
        // file fails the sha256 check.
        corrupt[0] ^= 1;
        Files.write(part.toPath(), corrupt);
        try {
            Api.download(token, item, dir, (done, total) -> { });
            fail();
        } catch (java.io.IOException refused) {
            assertEquals("文件校验失败，请重新下载", refused.getMessage());
        }
        assertFalse(part.exists());
    }
}
