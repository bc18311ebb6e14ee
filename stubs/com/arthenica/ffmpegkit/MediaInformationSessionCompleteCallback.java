// Stand-in for ffmpeg-kit's MediaInformationSessionCompleteCallback (com.arthenica:ffmpeg-kit is
// withdrawn): called once the ffprobe process of an async session has ended and its output is parsed.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface MediaInformationSessionCompleteCallback {
    void apply(MediaInformationSession session);
}
