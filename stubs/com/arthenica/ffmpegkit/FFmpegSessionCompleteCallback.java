// Stand-in for ffmpeg-kit's FFmpegSessionCompleteCallback (com.arthenica:ffmpeg-kit is withdrawn):
// called on the executor's thread once the ffmpeg process of an async session has ended.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
