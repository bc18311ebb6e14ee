// Stand-in for org.webrtc (its served Android package has no JVM native library), which connects
// nothing: no DataChannel is ever made here (no PeerConnection exists), so its operations are only
// declared, with the value types the callers build.
package org.webrtc;

import java.nio.ByteBuffer;

public abstract class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public abstract void registerObserver(Observer observer);

    public abstract void unregisterObserver();

    public abstract State state();

    public abstract long bufferedAmount();

    public abstract boolean send(Buffer buffer);

    public abstract void dispose();
}
