// Stand-in for org.webrtc (its served Android package has no JVM native library), which connects
// nothing: a type named by PeerConnection.Observer callbacks, which never fire here.
package org.webrtc;

public final class MediaStream {
    private MediaStream() {
    }
}
