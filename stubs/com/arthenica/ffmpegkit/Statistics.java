// Stand-in for ffmpeg-kit's Statistics (com.arthenica:ffmpeg-kit is withdrawn): the position that
// Debian's ffmpeg reports on a progress line ("time=00:00:04.50" gives 4500.0), in milliseconds.
package com.arthenica.ffmpegkit;

public class Statistics {
    private final double time;

    public Statistics(double time) {
        this.time = time;
    }

    public double getTime() {
        return time;
    }
}
