// Stand-in for ffmpeg-kit's FFmpegSession (com.arthenica:ffmpeg-kit is withdrawn): one command run by
// Debian's ffmpeg; progress lines ("frame=... time=00:00:01.50 ...") become Statistics for the
// session's StatisticsCallback.
package com.arthenica.ffmpegkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs ffmpeg as a separate process, unlike ffmpeg-kit's in-process native library, and builds
 * Statistics from only the time field of ffmpeg's progress lines.
 */
public class FFmpegSession extends AbstractSession {
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final FFmpegSessionCompleteCallback completeCallback;
    private final StatisticsCallback statisticsCallback;

    FFmpegSession(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
                  LogCallback logCallback, StatisticsCallback statisticsCallback) {
        super(arguments, logCallback);
        this.completeCallback = completeCallback;
        this.statisticsCallback = statisticsCallback;
    }

    void run() {
        run("ffmpeg", 5000);
    }

    void complete() {
        if (completeCallback != null) completeCallback.apply(this);
    }

    @Override
    void line(String line) {
        super.line(line);
        Matcher time = TIME.matcher(line);
        if (statisticsCallback != null && (line.startsWith("frame=") || line.startsWith("size=")) && time.find()) {
            double ms = (Long.parseLong(time.group(2)) * 3600 + Long.parseLong(time.group(3)) * 60
                    + Double.parseDouble(time.group(4))) * 1000;
            statisticsCallback.apply(new Statistics(time.group(1).isEmpty() ? ms : -ms));
        }
    }
}
