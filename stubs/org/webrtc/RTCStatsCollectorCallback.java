// Stand-in for org.webrtc (its served Android package has no JVM native library), which connects
// nothing: the callback of PeerConnection.getStats, which never runs here.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
