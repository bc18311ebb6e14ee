// Stand-in for ffmpeg-kit's LogCallback (com.arthenica:ffmpeg-kit is withdrawn from every registry):
// receives each line that Debian's ffmpeg or ffprobe writes to stderr, as a Log.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface LogCallback {
    void apply(Log log);
}
