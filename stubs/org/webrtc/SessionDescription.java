// Stand-in for org.webrtc (its served Android package has no JVM native library), which connects
// nothing: an SDP description as the callers build it from a received offer or answer.
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER, ROLLBACK }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
