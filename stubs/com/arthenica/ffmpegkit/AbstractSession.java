// Stand-in for ffmpeg-kit's AbstractSession (com.arthenica:ffmpeg-kit is withdrawn): one run of
// Debian's /usr/bin/ffmpeg or /usr/bin/ffprobe through ProcessBuilder. Each stderr line goes to the
// session's LogCallback; ffprobe's stdout is kept as the session output. cancel() ends the process
// (SIGTERM, so ffmpeg closes its output) and the session then reports ReturnCode 255.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractSession {
    private static final AtomicLong ids = new AtomicLong(1);
    /** Sessions not yet ended, by id, so FFmpegKit.cancel(id) can reach them. */
    static final Map<Long, AbstractSession> sessions = new ConcurrentHashMap<>();
    /** Runs async sessions that name no executor, at most 10 at once as in ffmpeg-kit. */
    static final ExecutorService asyncExecutor = Executors.newFixedThreadPool(10, runnable -> {
        Thread thread = new Thread(runnable, "ffmpeg-kit-async");
        thread.setDaemon(true);
        return thread;
    });

    protected final long sessionId = ids.getAndIncrement();
    protected final String[] arguments;
    protected final LogCallback logCallback;
    private Process process;
    private boolean cancelled;
    private volatile ReturnCode returnCode;
    private volatile String output = "";

    protected AbstractSession(String[] arguments, LogCallback logCallback) {
        this.arguments = arguments;
        this.logCallback = logCallback;
        sessions.put(sessionId, this);
    }

    public long getSessionId() {
        return sessionId;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** What the program wrote to stdout (ffprobe's report). */
    String output() {
        return output;
    }

    /** Runs the program to its end on the calling thread; waitTimeout bounds the wait for stdout. */
    void run(String program, int waitTimeout) {
        try {
            List<String> command = new ArrayList<>();
            command.add("/usr/bin/" + program);
            // ffmpeg-kit has no console: ffmpeg never waits for keys on stdin.
            if (program.equals("ffmpeg")) command.add("-nostdin");
            command.addAll(Arrays.asList(arguments));
            ProcessBuilder builder = new ProcessBuilder(command).redirectInput(new File("/dev/null"));
            if (!program.equals("ffprobe")) builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            FFmpegKitConfig.environment(builder.environment());
            Process started;
            synchronized (this) {
                if (cancelled) {
                    returnCode = new ReturnCode(ReturnCode.CANCEL);
                    return;
                }
                started = process = builder.start();
            }
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> {
                try (InputStream in = started.getInputStream()) {
                    in.transferTo(stdout);
                } catch (IOException ignored) {
                }
            });
            reader.start();
            readLines(new BufferedReader(new InputStreamReader(started.getErrorStream(), StandardCharsets.UTF_8)));
            int code = started.waitFor();
            reader.join(waitTimeout);
            output = stdout.toString(StandardCharsets.UTF_8);
            synchronized (this) {
                returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : code);
            }
        } catch (IOException e) {
            line(program + ": " + e.getMessage());
            returnCode = new ReturnCode(1);
        } catch (InterruptedException e) {
            cancel();
            Thread.currentThread().interrupt();
            returnCode = new ReturnCode(ReturnCode.CANCEL);
        } finally {
            sessions.remove(sessionId);
        }
    }

    /** ffmpeg ends its progress lines with '\r', every other line with '\n'. */
    private void readLines(Reader reader) throws IOException {
        StringBuilder current = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n' || c == '\r') {
                if (current.length() > 0) line(current.toString());
                current.setLength(0);
            } else {
                current.append((char) c);
            }
        }
        if (current.length() > 0) line(current.toString());
    }

    void line(String line) {
        if (logCallback != null) logCallback.apply(new Log(line));
    }

    /** Ends the running process; a session not started yet will not start. */
    synchronized void cancel() {
        cancelled = true;
        // SIGTERM through the handle: Process.destroy() would also close the streams being read.
        if (process != null) process.toHandle().destroy();
    }
}
