/*
 * Exposes file operations that are implemented in a native library as static methods, with no Java
 * logic of their own. Most calls name a location by a root tree URI string, two long anchor values
 * and a relative path or name. int values pass between calls through parameters named fd.
 */
package app.iso.gk.sync;

/**
 * Native confined-file surface.
 */
public final class ConfinedFileNative {
    static {
        // Runs once, when the class is first initialized. If the library cannot be loaded,
        // System.loadLibrary throws UnsatisfiedLinkError and none of the native methods can be
        // used.
        System.loadLibrary("obvoto_confined");
    }

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private ConfinedFileNative() {
    }

    public static native long[] anchor(String rootTreeUri);

    public static native String[] list(String rootTreeUri, long anchorDev, long anchorIno, String relativeDirectory);

    public static native long[] stat(String rootTreeUri, long anchorDev, long anchorIno, String relativePath);

    public static native int pin(String canonicalAbsolutePath);

    public static native long[] info(int pinnedDirectoryFd);

    public static native int open(String rootTreeUri, long anchorDev, long anchorIno, String relativeParent, boolean createIfMissing);

    public static native void close(int fd);

    public static native int openExclusive(String rootTreeUri, long anchorDev, long anchorIno, String relativePath);

    public static native void sync(int fd);

    public static native void write(int fd, long offset, byte[] data);

    public static native byte[] read(int fd, long offset, int length);

    public static native long size(int fd);

    public static native void move(String rootTreeUri, long anchorDev, long anchorIno, String relativePath, String targetName);

    public static native boolean tryPublish(String rootTreeUri, long anchorDev, long anchorIno, String sourceName, String targetName);

    public static native void publishDirectory(int privateDirectoryFd, String privateName, int stagedDirectoryFd, int publicParentFd, String targetName);

    /**
     * Takes a separate URI and anchor pair for the source and for the destination, so one call
     * spans two roots.
     */
    public static native boolean moveTo(
            String sourceRootTreeUri, long sourceAnchorDev, long sourceAnchorIno, String relativePath,
            String destinationRootTreeUri, long destinationAnchorDev, long destinationAnchorIno, String destinationDirectory);

    public static native void remove(String rootTreeUri, long anchorDev, long anchorIno, String relativePath, boolean isDirectory);

    public static native void ensureDirectory(String rootTreeUri, long anchorDev, long anchorIno, String relativePath);
}
