// Stand-in for ffmpeg-kit's MediaInformation (com.arthenica:ffmpeg-kit is withdrawn): the JSON report
// that Debian's ffprobe printed (-of json), read with org.json.
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

public class MediaInformation {
    private final JSONObject jsonObject;

    public MediaInformation(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** The container's tags: "tags" of the report's "format" section, null when there are none. */
    public JSONObject getTags() {
        JSONObject format = jsonObject.optJSONObject("format");
        return format == null ? null : format.optJSONObject("tags");
    }
}
