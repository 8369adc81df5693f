package io.microshow.rxffmpeg;

/** Stand-in for the FFmpeg library's result listener (not served by any registry). */
public abstract class RxFFmpegSubscriber {

    public abstract void onFinish();

    /**
     * @param progress     percent of the input's duration done
     * @param progressTime media time done, in milliseconds
     */
    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);
}
