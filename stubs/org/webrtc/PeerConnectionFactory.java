// Stand-in for org.webrtc (its served Android package has no JVM native library), which connects
// nothing: PeerConnectionFactory.createPeerConnection answers null, as the real factory does when it
// can't make a connection, so no PeerConnection, DataChannel or description ever exists here and the
// internet sync route fails the way it does without a network.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private PeerConnectionFactory() {
    }

    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Null: no peer connection can be made. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                               PeerConnection.Observer observer) {
        return null;
    }

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }
}
