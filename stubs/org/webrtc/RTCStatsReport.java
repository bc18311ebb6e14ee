// Stand-in for org.webrtc (its served Android package has no JVM native library), which connects
// nothing: the report type of PeerConnection.getStats, which is never delivered here.
package org.webrtc;

import java.util.Map;

public abstract class RTCStatsReport {
    public abstract Map<String, RTCStats> getStatsMap();
}
