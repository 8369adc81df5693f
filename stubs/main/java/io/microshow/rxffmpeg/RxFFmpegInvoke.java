package io.microshow.rxffmpeg;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the FFmpeg library (not served by any registry): hands a command, given as words
 * with "ffmpeg" first, to Debian's ffmpeg program on the calling thread, reports progress as a
 * percent of the input's duration read from ffmpeg's own output, then onFinish() on exit 0 or
 * onError(last message) otherwise.
 */
public final class RxFFmpegInvoke {

    private static final String TAG = "RxFFmpegInvoke";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.\\d+)");
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    private boolean debug;

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * This never calls onCancel(), since a running command cannot be stopped here; the library's
     * exit() stops one and calls onCancel().
     */
    public void runCommand(String[] words, RxFFmpegSubscriber subscriber) {
        if (debug) {
            Log.d(TAG, Arrays.toString(words));
        }
        String last = "";
        try {
            Process process = new ProcessBuilder(words).redirectErrorStream(true).start();
            process.getOutputStream().close();
            long duration = 0;
            Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                // ffmpeg ends its progress lines with '\r' and the others with '\n'
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                if (line.length() == 0) {
                    continue;
                }
                last = line.toString();
                line.setLength(0);
                if (debug) {
                    Log.d(TAG, last);
                }
                Matcher matcher = DURATION.matcher(last);
                if (duration == 0 && matcher.find()) {
                    duration = millis(matcher);
                }
                matcher = TIME.matcher(last);
                if (duration > 0 && matcher.find()) {
                    long time = millis(matcher);
                    subscriber.onProgress((int) (time * 100 / duration), time);
                }
            }
            if (line.length() > 0) {
                last = line.toString();
            }
            if (process.waitFor() == 0) {
                subscriber.onFinish();
            } else {
                subscriber.onError(last);
            }
        } catch (IOException e) {
            subscriber.onError(e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            subscriber.onError(e.toString());
        }
    }

    private static long millis(Matcher matcher) {
        return (Long.parseLong(matcher.group(1)) * 3600 + Long.parseLong(matcher.group(2)) * 60) * 1000
                + Math.round(Double.parseDouble(matcher.group(3)) * 1000);
    }
}
