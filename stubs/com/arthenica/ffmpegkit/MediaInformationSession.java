// Stand-in for ffmpeg-kit's MediaInformationSession (com.arthenica:ffmpeg-kit is withdrawn): one
// command run by Debian's ffprobe; its JSON report on stdout is parsed into MediaInformation.
package com.arthenica.ffmpegkit;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInformationSession extends AbstractSession {
    private final MediaInformationSessionCompleteCallback completeCallback;
    private MediaInformation mediaInformation;

    MediaInformationSession(String[] arguments, MediaInformationSessionCompleteCallback completeCallback,
                            LogCallback logCallback) {
        super(arguments, logCallback);
        this.completeCallback = completeCallback;
    }

    /** Null when ffprobe printed no JSON object (a failed probe or another output format). */
    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }

    void run(int waitTimeout) {
        run("ffprobe", waitTimeout);
        try {
            mediaInformation = new MediaInformation(new JSONObject(output()));
        } catch (JSONException e) {
            line("MediaInformation was not parsed: " + e.getMessage());
        }
        if (completeCallback != null) completeCallback.apply(this);
    }
}
