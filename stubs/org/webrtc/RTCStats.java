// Stand-in for org.webrtc (its served Android package has no JVM native library), which connects
// nothing: one entry of an RTCStatsReport, which is never delivered here.
package org.webrtc;

import java.util.Map;

public abstract class RTCStats {
    public abstract String getId();

    public abstract String getType();

    public abstract Map<String, Object> getMembers();
}
