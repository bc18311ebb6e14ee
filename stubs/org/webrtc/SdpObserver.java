// Stand-in for org.webrtc (its served Android package has no JVM native library), which connects
// nothing: the callback type of description operations, which never run here.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
