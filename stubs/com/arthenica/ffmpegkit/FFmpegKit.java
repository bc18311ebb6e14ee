// Stand-in for ffmpeg-kit's FFmpegKit (com.arthenica:ffmpeg-kit is withdrawn): runs each command with
// Debian's /usr/bin/ffmpeg, on the calling thread (execute*) or on an executor (execute*Async, which
// then calls the complete callback); cancel(id) ends a running session's process.
package com.arthenica.ffmpegkit;

import java.util.concurrent.ExecutorService;

public final class FFmpegKit {
    private FFmpegKit() {
    }

    /** The command is split like ffmpeg-kit does it (FFmpegKitConfig.parseArguments). */
    public static FFmpegSession execute(String command) {
        return executeWithArguments(FFmpegKitConfig.parseArguments(command));
    }

    public static FFmpegSession executeWithArguments(String[] arguments) {
        FFmpegSession session = new FFmpegSession(arguments, null, null, null);
        session.run();
        return session;
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback,
                                             ExecutorService executorService) {
        return executeWithArgumentsAsync(FFmpegKitConfig.parseArguments(command), completeCallback,
                logCallback, statisticsCallback, executorService);
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments,
                                                          FFmpegSessionCompleteCallback completeCallback) {
        return executeWithArgumentsAsync(arguments, completeCallback, null, null, AbstractSession.asyncExecutor);
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments,
                                                          FFmpegSessionCompleteCallback completeCallback,
                                                          LogCallback logCallback,
                                                          StatisticsCallback statisticsCallback,
                                                          ExecutorService executorService) {
        FFmpegSession session = new FFmpegSession(arguments, completeCallback, logCallback, statisticsCallback);
        executorService.submit(() -> {
            session.run();
            session.complete();
        });
        return session;
    }

    /** Ends the session's ffmpeg or ffprobe process; it then completes with ReturnCode 255. */
    public static void cancel(long sessionId) {
        AbstractSession session = AbstractSession.sessions.get(sessionId);
        if (session != null) session.cancel();
    }
}
