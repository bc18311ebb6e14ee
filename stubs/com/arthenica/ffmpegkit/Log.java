// Stand-in for ffmpeg-kit's Log (com.arthenica:ffmpeg-kit is withdrawn): one line that Debian's
// ffmpeg or ffprobe wrote to stderr during a session.
package com.arthenica.ffmpegkit;

public class Log {
    private final String message;

    public Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
