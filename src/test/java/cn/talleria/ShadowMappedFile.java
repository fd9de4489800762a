package cn.talleria;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test-only I/O for Android's APK signature verifier: the framework maps the file into a
 * DirectByteBuffer, which a desktop JVM does not let it build, so the same bytes are read into a
 * heap buffer instead. The verifier's digest and signature checks still run unchanged.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMappedFile {
    @RealObject Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws Exception {
        FileDescriptor descriptor = ReflectionHelpers.getField(real, "mFd");
        long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // The descriptor belongs to the verifier, so the channel is left open.
        FileChannel channel = new FileInputStream(descriptor).getChannel();
        while (buffer.hasRemaining())
            if (channel.read(buffer, start + buffer.position()) < 0) throw new EOFException();
        buffer.flip();
        Method consume = Class.forName("android.util.apk.DataDigester").getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, buffer);
    }
}
