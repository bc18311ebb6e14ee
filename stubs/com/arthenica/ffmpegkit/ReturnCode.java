// Stand-in for ffmpeg-kit's ReturnCode (com.arthenica:ffmpeg-kit is withdrawn): the exit code of the
// ffmpeg/ffprobe process; 0 is success and 255 a cancelled session, as in ffmpeg-kit.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    public static final int SUCCESS = 0;
    public static final int CANCEL = 255;

    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == SUCCESS;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
