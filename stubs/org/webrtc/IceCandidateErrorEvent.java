// Stand-in for org.webrtc (its served Android package has no JVM native library), which connects
// nothing: the event of PeerConnection.Observer.onIceCandidateError, which never fires here.
package org.webrtc;

public final class IceCandidateErrorEvent {
    public final String url;
    public final int errorCode;

    private IceCandidateErrorEvent(String url, int errorCode) {
        this.url = url;
        this.errorCode = errorCode;
    }
}
