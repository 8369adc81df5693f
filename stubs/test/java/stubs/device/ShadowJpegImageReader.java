/*
 * Frames queue with no maxImages limit, so acquiring more images than a real reader allows never
 * throws IllegalStateException.
 */
package stubs.device;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ImageReader that receives the camera's JPEG frames (Robolectric shadow, tests
 * only): it has a Surface of its own, tells its listener when a frame is delivered, and
 * acquireNextImage() gives that JPEG in plane 0.
 */
@Implements(ImageReader.class)
public class ShadowJpegImageReader {

    private static final Map<Surface, ShadowJpegImageReader> READERS = new ConcurrentHashMap<>();

    @RealObject
    private ImageReader reader;
    private Object weakSelf;
    private Surface surface;
    private final Queue<byte[]> frames = new ArrayDeque<>();

    static ShadowJpegImageReader of(Surface surface) {
        return surface == null ? null : READERS.get(surface);
    }

    @Implementation
    protected static void nativeClassInit() {
    }

    @Implementation
    protected void nativeInit(Object weakSelf, int width, int height, int format, long usage,
                              int hardwareBufferFormat, int dataSpace) {
        this.weakSelf = weakSelf;
    }

    @Implementation
    protected Surface nativeGetSurface() {
        if (surface == null) {
            surface = new Surface();
            READERS.put(surface, this);
        }
        return surface;
    }

    @Implementation
    protected void nativeClose() {
        if (surface != null) {
            READERS.remove(surface);
        }
    }

    @Implementation
    protected Image acquireNextImage() {
        byte[] jpeg = frames.poll();
        return jpeg == null ? null : new JpegImage(reader.getWidth(), reader.getHeight(), jpeg);
    }

    int getWidth() {
        return reader.getWidth();
    }

    int getHeight() {
        return reader.getHeight();
    }

    /** Queues a frame and tells the reader's listener, as the native reader does. */
    void deliver(byte[] jpeg) {
        frames.add(jpeg);
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, weakSelf));
    }

    private static final class JpegImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        JpegImage(int width, int height, byte[] jpeg) {
            this.width = width;
            this.height = height;
            final ByteBuffer buffer = ByteBuffer.wrap(jpeg);
            planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @Override
        public int getFormat() {
            // Always JPEG, whatever format the reader was made with.
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // Always 0, where a real image carries its capture time.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
