// Stand-in for ffmpeg-kit's FFprobeKit (com.arthenica:ffmpeg-kit is withdrawn): runs the command with
// Debian's /usr/bin/ffprobe on a background thread and hands the parsed report to the callback.
package com.arthenica.ffmpegkit;

public final class FFprobeKit {
    private FFprobeKit() {
    }

    /** waitTimeout: how long, in milliseconds, to wait for the rest of ffprobe's output once it ended. */
    public static MediaInformationSession getMediaInformationFromCommandAsync(
            String command, MediaInformationSessionCompleteCallback completeCallback,
            LogCallback logCallback, int waitTimeout) {
        MediaInformationSession session = new MediaInformationSession(
                FFmpegKitConfig.parseArguments(command), completeCallback, logCallback);
        AbstractSession.asyncExecutor.submit(() -> session.run(waitTimeout));
        return session;
    }
}
