package stubs.device;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;

/**
 * Stand-in for the video encoder (Robolectric shadow, tests only): as Robolectric's own, and
 * stop() writes a short real video of the set video size to the output path, made by Debian's
 * ffmpeg program.
 */
@Implements(MediaRecorder.class)
public class ShadowRecorder extends ShadowMediaRecorder {

    /**
     * Does nothing, with no state check; Android's MediaRecorder throws IllegalStateException when
     * paused before start().
     */
    @Implementation
    protected void pause() {
    }

    @Implementation
    @Override
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop called before start");
        }
        super.stop();
        String size = getVideoWidth() + "x" + getVideoHeight();
        try {
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi",
                    "-i", "testsrc=size=" + size + ":rate=" + getVideoFrameRate() + ":duration=1",
                    "-pix_fmt", "yuv420p", getOutputPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (ffmpeg.waitFor() != 0) {
                throw new RuntimeException("stop failed: ffmpeg exit " + ffmpeg.exitValue());
            }
        } catch (IOException e) {
            throw new RuntimeException("stop failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("stop failed", e);
        }
    }
}
