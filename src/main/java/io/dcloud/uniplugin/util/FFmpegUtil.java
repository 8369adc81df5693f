/*
 * Builds an ffmpeg overlay command line and hands it to RxFFmpegInvoke to run, with progress and
 * the result reported to the subscriber.
 */
package io.dcloud.uniplugin.util;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

/**
 * FFmpeg 命令
 */
public class FFmpegUtil {

    /**
     * 把图片按 filter 叠加到视频上，输出到 out（已存在则覆盖）
     */
    public static String addWaterMark(String video, String image, String filter, String out) {
        return "ffmpeg -y -i " + video + " -i " + image + " -filter_complex " + filter + " " + out;
    }

    /**
     * 执行命令，命令各段以单个空格分隔
     */
    public static void runCommand(String command, RxFFmpegSubscriber subscriber) {
        // Splitting on single spaces means no argument, including file paths and the filter, may
        // contain a space.
        RxFFmpegInvoke.getInstance().runCommand(command.split(" "), subscriber);
    }
}
