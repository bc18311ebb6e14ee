// Stand-in for org.webrtc (its served Android package has no JVM native library), which connects
// nothing: empty constraints, as the callers pass them.
package org.webrtc;

public class MediaConstraints {
}
