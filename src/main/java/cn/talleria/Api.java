/*
 * Wraps an HTTPS JSON service for listing, uploading and downloading APK files, and for client
 * updates. Every request goes through open, which sets the method, timeouts and optional bearer
 * token, then through result, which reads a bounded body and turns any non-2xx reply into a
 * Failure carrying the status. Uploads and downloads stream file bytes through copy, which reports
 * progress and enforces the expected size. Downloads are named by their SHA-256 digest, so a
 * partial file can be resumed and a finished one reused after its hash is checked again.
 */
package cn.talleria;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.conscrypt.Conscrypt;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    /**
     * Base URL with a trailing slash; callers pass relative paths without a leading slash, and
     * open joins the two directly.
     */
    static final String ROOT = "https://service.example/api/v1/";
    /**
     * Lazily built once by legacyTLS and reused for every later connection on old devices.
     */
    private static SSLSocketFactory legacy;

    /**
     * Carries the HTTP status alongside a user-facing message, so callers can branch on the code.
     */
    static class Failure extends IOException {
        final int status;
        Failure(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    interface Progress {
        /**
         * May throw to abort a transfer; the exception leaves copy, and the caller's finally block
         * disconnects the connection.
         */
        void tick(long done, long total) throws IOException;
    }

    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        // The mask stops sign extension, so byte -1 becomes "ff" rather than a negative number;
        // output is always lowercase.
        for (byte b : data) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    static String random() {
        // 32 random bytes give a 64-character hex string.
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        return hex(value);
    }

    /**
     * Takes alternating key/value arguments, e.g. json("a", 1, "b", "x"). An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    static JSONObject json(Object... values) {
        JSONObject item = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                item.put((String) values[i], values[i + 1]);
            }
        } catch (JSONException e) {
            // JSONException is unchecked-wrapped so callers building bodies need no try block.
            throw new IllegalArgumentException(e);
        }
        return item;
    }

    // Older devices get a Conscrypt TLS stack that trusts only the bundled ISRG roots.
    private static synchronized SSLSocketFactory legacyTLS() throws Exception {
        if (legacy == null) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty in-memory store to hold only the bundled
            // certificates.
            store.load(null, null);
            InputStream input = Api.class.getResourceAsStream("/assets/isrg.pem");
            if (input == null) throw new IOException("缺少服务证书");
            try {
                int count = 0;
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                for (Certificate certificate : factory.generateCertificates(input)) {
                    // Aliases become isrg0 and isrg1, one per certificate in the PEM file.
                    store.setCertificateEntry("isrg" + count, certificate);
                    count++;
                }
                // Exactly two certificates are required; fewer or more aborts before the factory
                // is cached, so a later call retries.
                if (count != 2) throw new IOException("证书文件不完整");
            } finally {
                input.close();
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
            // With null key managers no client certificate is sent, and null randomness uses the
            // provider default.
            context.init(null, factory.getTrustManagers(), null);
            legacy = context.getSocketFactory();
        }
        return legacy;
    }

    private static HttpsURLConnection open(String method, String path, String token) throws Exception {
        // PATCH is sent as a POST to the "/update" sub-path.
        if (method.equals("PATCH")) {
            method = "POST";
            path += "/update";
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ROOT + path)
            .openConnection();
        // Redirects are refused, so any 3xx reply reaches result as a non-success status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(25000);
        connection.setUseCaches(false);
        if (Build.VERSION.SDK_INT < 21) {
            try {
                connection.setSSLSocketFactory(legacyTLS());
            } catch (LinkageError e) {
                throw new IOException("此设备缺少兼容的安全连接组件");
            }
        }
        connection.setRequestMethod(method);
        // An empty token sends no Authorization header; downloadUpdate relies on this, and a null
        // token would throw here.
        if (!token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    private static JSONObject result(HttpsURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        boolean success = code >= 200 && code < 300;
        // Error replies expose their body only through getErrorStream, which may return null when
        // the server sent none.
        InputStream stream = success ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null) throw new Failure(code, "服务未就绪，请稍后重试");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) break;
                // The cap is checked before each write, so a body can grow to 4 MiB plus one 8 KiB
                // chunk before it is rejected.
                if (output.size() > 4 * 1024 * 1024) throw new IOException("响应过大");
                output.write(buffer, 0, read);
            }
        } finally {
            stream.close();
        }
        JSONObject data;
        try {
            data = new JSONObject(output.toString("UTF-8"));
        } catch (JSONException e) {
            // A reply that is not JSON fails with the HTTP code kept, even if the status was 2xx.
            throw new Failure(code, "请确认服务已在 service.example 启动");
        }
        // The server's "error" field is shown when present, otherwise a generic message.
        if (!success) throw new Failure(code, data.optString("error", "请求未成功"));
        return data;
    }

    static JSONObject call(String method, String path, String token, JSONObject body)
            throws Exception {
        HttpsURLConnection connection = open(method, path, token);
        try {
            if (body != null) {
                // The length is the UTF-8 byte count, not the character count, so multibyte text
                // still matches Content-Length.
                byte[] data = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(data);
                } finally {
                    output.close();
                }
            }
            return result(connection);
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject upload(String token, String title, File file, Progress progress)
            throws Exception {
        // Accepts only non-empty regular files up to 200 MiB. That limit also keeps the int cast
        // below from overflowing.
        if (!file.isFile() || file.length() == 0 || file.length() > 200L * 1024L * 1024L) {
            throw new IOException("仅支持小于 200 MB 的完整 APK");
        }
        HttpsURLConnection connection = open("POST",
            "apps/upload?title=" + URLEncoder.encode(title, "UTF-8"), token);
        try {
            connection.setDoOutput(true);
            // The longer read timeout covers the wait for the server's reply after the whole file
            // is sent.
            connection.setReadTimeout(120000);
            connection.setFixedLengthStreamingMode((int) file.length());
            connection.setRequestProperty("Content-Type", "application/vnd.android.package-archive");
            InputStream input = new FileInputStream(file);
            try {
                OutputStream output = connection.getOutputStream();
                try {
                    copy(input, output, 0, file.length(), progress);
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }
            return result(connection);
        } finally {
            connection.disconnect();
        }
    }

    static void copy(InputStream input, OutputStream output, long offset, long total,
            Progress progress) throws IOException {
        byte[] buffer = new byte[65536];
        long done = offset;
        // Starting next at offset makes the first chunk always report progress. For example, with
        // 64 KiB reads from 0 the ticks fall at 65536, then at 327680, and so on.
        long next = done;
        while (true) {
            int read = input.read(buffer);
            // A final tick at exactly total is not guaranteed; the last report may lag the true
            // end.
            if (read <= 0) break;
            done += read;
            // Refuses to write past the expected size, so a file never grows beyond what the
            // metadata declared.
            if (done > total) throw new IOException("文件大小不匹配");
            output.write(buffer, 0, read);
            // Report progress roughly every 256 KB.
            if (done >= next) {
                progress.tick(done, total);
                next = done + 256L * 1024L;
            }
        }
        if (done != total) throw new IOException("连接中断，请继续下载");
    }

    static File download(String token, JSONObject item, File dir, Progress progress)
            throws Exception {
        // The item must hold "id", "sha256" and "bytes"; missing keys throw JSONException.
        return downloadFile(token, item, dir, progress,
            "apps/" + item.getLong("id") + "/download");
    }

    static File downloadUpdate(JSONObject item, File dir, Progress progress) throws Exception {
        // Release downloads go out without a token and use a separate route.
        return downloadFile("", item, dir, progress,
            "client/releases/" + item.getLong("id") + "/download");
    }

    private static File downloadFile(String token, JSONObject item, File dir, Progress progress,
            String route) throws Exception {
        String digest = item.getString("sha256");
        long total = item.getLong("bytes");
        // The digest must be 64 lowercase hex characters, matching what hex produces. Because it
        // is then used as a file name, only those characters can reach the path.
        if (!digest.matches("[0-9a-f]{64}") || total <= 0 || total > 200L * 1024L * 1024L) {
            throw new IOException("文件信息异常");
        }
        File temp = new File(dir, digest + ".part");
        File apk = new File(dir, digest + ".apk");
        long offset = temp.length();
        // A leftover part at or beyond the full size cannot be resumed, so the transfer restarts
        // and the file is truncated when opened without append.
        if (offset >= total) offset = 0;
        if (apk.isFile() && apk.length() == total) {
            // A complete file is rehashed rather than trusted. On mismatch it is deleted and the
            // exception propagates, so this call does not fall back to downloading again.
            verifyDigest(apk, digest);
            return apk;
        }
        HttpsURLConnection connection = open("GET", route, token);
        try {
            // Resume a partial download when possible; a 200 reply restarts from the beginning.
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            // Reading the status sends the request, so the Range header must be set before this
            // line.
            int code = connection.getResponseCode();
            if (code != 200 && code != 206) {
                // For non-2xx codes result throws a Failure with the server's message; other codes
                // fall through to the generic error.
                result(connection);
                throw new IOException("无法下载");
            }
            if (code == 200) offset = 0;
            InputStream input = connection.getInputStream();
            try {
                // A 206 reply appends to the existing part; a 200 reply resets offset, so the part
                // is overwritten from the start.
                FileOutputStream output = new FileOutputStream(temp, offset != 0);
                try {
                    copy(input, output, offset, total, progress);
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }
            // A hash mismatch deletes the part file, so the next attempt starts cleanly instead of
            // resuming corrupt data.
            verifyDigest(temp, digest);
            if (!temp.renameTo(apk)) throw new IOException("无法保存安装包");
            return apk;
        } finally {
            connection.disconnect();
        }
    }

    static void verifyDigest(File file, String expected) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = input.read(buffer);
                if (read <= 0) break;
                digest.update(buffer, 0, read);
            }
        } finally {
            input.close();
        }
        if (!hex(digest.digest()).equals(expected)) {
            // Deleting on mismatch covers both the .part file and a cached .apk, leaving no bad
            // bytes for a later call to reuse.
            file.delete();
            throw new IOException("文件校验失败，请重新下载");
        }
    }
}
