// Stand-in for ffmpeg-kit's StatisticsCallback (com.arthenica:ffmpeg-kit is withdrawn): receives a
// Statistics for each progress line ("frame=... time=...") that Debian's ffmpeg prints while it runs.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
