/*
 * libobvoto_confined: the native side of app.iso.gk.sync.ConfinedFileNative.
 *
 * Path operations name a root (its canonical path) with the device and inode that anchor() or
 * info() reported for it; the root is reopened and must still be that directory. Relative paths
 * are walked one component at a time with O_NOFOLLOW, and every component must be a plain name
 * (no "", "." or ".."), so a path can neither be absolute, pass through a symlink nor leave the
 * root. Failures throw java.io.IOException.
 *
 * Stat arrays (stat, info, anchor): [type (1 file, 2 directory, 0 other), size, mtime in ns,
 * device, inode].
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <unistd.h>

#ifndef RENAME_NOREPLACE
#define RENAME_NOREPLACE 1
#endif
#define DIR_FLAGS (O_RDONLY | O_DIRECTORY | O_NOFOLLOW | O_CLOEXEC)
#define J(name) JNICALL Java_app_iso_gk_sync_ConfinedFileNative_##name

static jclass string_class;
static jmethodID get_bytes, from_bytes;
static jstring utf8_name;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    string_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
    utf8_name = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "UTF-8"));
    get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    from_bytes = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    return JNI_VERSION_1_6;
}

/* Throws IOException for errno, unless a Java exception is already pending. */
static void *fail(JNIEnv *env, const char *what) {
    char message[512];
    if ((*env)->ExceptionCheck(env)) return NULL;
    snprintf(message, sizeof message, "%s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
    return NULL;
}

/* The string as NUL-terminated UTF-8 (real UTF-8, not JNI's modified form); free() it. */
static char *utf8(JNIEnv *env, jstring s) {
    jbyteArray bytes = (*env)->CallObjectMethod(env, s, get_bytes, utf8_name);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *out = malloc(n + 1);
    if (out) {
        (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) out);
        out[n] = 0;
    } else {
        errno = ENOMEM;
    }
    (*env)->DeleteLocalRef(env, bytes);
    return out;
}

static jstring text(JNIEnv *env, const char *s) {
    jsize n = (jsize) strlen(s);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    if (!bytes) return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) s);
    jstring out = (*env)->NewObject(env, string_class, from_bytes, bytes, utf8_name);
    if ((*env)->ExceptionCheck(env)) out = NULL;
    (*env)->DeleteLocalRef(env, bytes);
    return out;
}

static jlongArray describe(JNIEnv *env, const struct stat *st) {
    jlong v[5] = {
        S_ISREG(st->st_mode) ? 1 : S_ISDIR(st->st_mode) ? 2 : 0,
        st->st_size,
        (jlong) st->st_mtim.tv_sec * 1000000000LL + st->st_mtim.tv_nsec,
        (jlong) st->st_dev,
        (jlong) st->st_ino,
    };
    jlongArray out = (*env)->NewLongArray(env, 5);
    if (out) (*env)->SetLongArrayRegion(env, out, 0, 5, v);
    return out;
}

/* Closes fd and returns -1 with errno set to error. */
static int drop(int fd, int error) {
    close(fd);
    errno = error;
    return -1;
}

/* free() that keeps errno for the exception that may follow. */
static void release(char *p) {
    int error = errno;
    free(p);
    errno = error;
}

/* Every '/'-separated component of p is a plain name. */
static int valid(const char *p) {
    for (;;) {
        const char *end = strchrnul(p, '/');
        size_t n = end - p;
        if (!n || (n == 1 && p[0] == '.') || (n == 2 && p[0] == '.' && p[1] == '.')) return 0;
        if (!*end) return 1;
        p = end + 1;
    }
}

/* Opens the root; it must still be the directory with this device and inode (else ESTALE). */
static int root_fd(const char *root, jlong dev, jlong ino) {
    struct stat st;
    int fd = open(root, DIR_FLAGS);
    if (fd < 0) {
        if (errno == ENOENT) errno = ESTALE;
        return -1;
    }
    if (fstat(fd, &st) < 0) return drop(fd, errno);
    if ((jlong) st.st_dev != dev || (jlong) st.st_ino != ino) return drop(fd, ESTALE);
    return fd;
}

/*
 * Opens the directory holding the last component of rel inside the root and points *leaf at that
 * component ("" when rel is the root itself). With make, missing directories on the way are
 * created. Returns -1 with errno set; *path is the converted rel, for the caller to free().
 */
static int parent(JNIEnv *env, jstring root, jlong dev, jlong ino, jstring rel, int make,
                  char **path, char **leaf) {
    char *r = utf8(env, root), *name, *slash;
    int fd = -1;
    *path = r ? utf8(env, rel) : NULL;
    if (*path && **path && !valid(*path)) errno = EINVAL;
    else if (*path) fd = root_fd(r, dev, ino);
    release(r);
    if (fd < 0) return -1;
    for (name = *leaf = *path; (slash = strchr(name, '/')); name = slash + 1) {
        *slash = 0;
        int next = openat(fd, name, DIR_FLAGS);
        if (next < 0 && errno == ENOENT && make && (mkdirat(fd, name, 0777) == 0 || errno == EEXIST))
            next = openat(fd, name, DIR_FLAGS);
        if (next < 0) return drop(fd, errno);
        close(fd);
        fd = next;
    }
    *leaf = name;
    return fd;
}

/* Like parent, for an operation that needs a name: the root itself is refused. */
static int entry(JNIEnv *env, jstring root, jlong dev, jlong ino, jstring rel, int make,
                 char **path, char **leaf) {
    int fd = parent(env, root, dev, ino, rel, make, path, leaf);
    return fd >= 0 && !**leaf ? drop(fd, EINVAL) : fd;
}

/* Renames without replacing; where the filesystem lacks RENAME_NOREPLACE an occupied target is refused first. */
static int publish(int from, const char *a, int to, const char *b) {
    struct stat st;
    if (syscall(SYS_renameat2, from, a, to, b, RENAME_NOREPLACE) == 0) return 0;
    if (errno != EINVAL && errno != ENOSYS && errno != EOPNOTSUPP) return -1;
    if (fstatat(to, b, &st, AT_SYMLINK_NOFOLLOW) == 0) {
        errno = EEXIST;
        return -1;
    }
    return errno == ENOENT ? renameat(from, a, to, b) : -1;
}

/*
 * Moves source (under one root) to target (under another, or the same). Returns 1 when moved, 0
 * when the rename itself was refused, -1 when a path could not be resolved (errno set).
 */
static int move_between(JNIEnv *env, jstring root, jlong dev, jlong ino, jstring source,
                        jstring targetRoot, jlong targetDev, jlong targetIno, jstring target) {
    char *a = NULL, *b = NULL, *leafA, *leafB;
    int moved = -1;
    int from = entry(env, root, dev, ino, source, 0, &a, &leafA);
    int to = from < 0 ? -1 : entry(env, targetRoot, targetDev, targetIno, target, 0, &b, &leafB);
    if (to >= 0) moved = publish(from, leafA, to, leafB) == 0;
    if (from >= 0) drop(from, errno);
    if (to >= 0) drop(to, errno);
    release(a);
    release(b);
    return moved;
}

JNIEXPORT jlongArray J(anchor)(JNIEnv *env, jclass cls, jstring root) {
    struct stat st;
    char *path = utf8(env, root);
    int fd = path ? open(path, DIR_FLAGS) : -1, ok = fd >= 0 && fstat(fd, &st) == 0;
    release(path);
    if (fd >= 0) drop(fd, errno);
    return ok ? describe(env, &st) : fail(env, "anchor");
}

JNIEXPORT jobjectArray J(list)(JNIEnv *env, jclass cls, jstring root, jlong dev, jlong ino, jstring relativeDirectory) {
    char *path, *leaf, *names = NULL, *grown;
    size_t used = 0, capacity = 0, n;
    jsize count = 0;
    struct dirent *e;
    DIR *dir = NULL;
    int fd = parent(env, root, dev, ino, relativeDirectory, 0, &path, &leaf);
    if (fd >= 0 && *leaf) {
        int child = openat(fd, leaf, DIR_FLAGS);
        drop(fd, errno);
        fd = child;
    }
    if (fd >= 0 && !(dir = fdopendir(fd))) drop(fd, errno);
    release(path);
    if (!dir) return fail(env, "list");
    for (;;) {
        errno = 0;
        if (!(e = readdir(dir))) break;
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        n = strlen(e->d_name) + 1;
        if (used + n > capacity) {
            if (!(grown = realloc(names, capacity = (used + n) * 2))) break;
            names = grown;
        }
        memcpy(names + used, e->d_name, n);
        used += n;
        count++;
    }
    int error = errno;
    closedir(dir);
    errno = error;
    jobjectArray out = error ? NULL : (*env)->NewObjectArray(env, count, string_class, NULL);
    for (jsize i = 0, at = 0; out && i < count; i++, at += strlen(names + at) + 1) {
        jstring name = text(env, names + at);
        if (!name) out = NULL;
        else (*env)->SetObjectArrayElement(env, out, i, name);
        (*env)->DeleteLocalRef(env, name);
    }
    release(names);
    return out ? out : fail(env, "list");
}

/* null when the path (or a directory on the way) does not exist. */
JNIEXPORT jlongArray J(stat)(JNIEnv *env, jclass cls, jstring root, jlong dev, jlong ino, jstring relativePath) {
    struct stat st;
    char *path, *leaf;
    int fd = parent(env, root, dev, ino, relativePath, 0, &path, &leaf), r = -1;
    if (fd >= 0) {
        r = *leaf ? fstatat(fd, leaf, &st, AT_SYMLINK_NOFOLLOW) : fstat(fd, &st);
        drop(fd, errno);
    }
    release(path);
    if (r == 0) return describe(env, &st);
    return errno == ENOENT && !(*env)->ExceptionCheck(env) ? NULL : fail(env, "stat");
}

JNIEXPORT jint J(pin)(JNIEnv *env, jclass cls, jstring canonicalAbsolutePath) {
    char *path = utf8(env, canonicalAbsolutePath);
    int fd = path ? open(path, DIR_FLAGS) : -1;
    release(path);
    if (fd < 0) fail(env, "pin");
    return fd;
}

JNIEXPORT jlongArray J(info)(JNIEnv *env, jclass cls, jint fd) {
    struct stat st;
    return fstat(fd, &st) == 0 ? describe(env, &st) : fail(env, "info");
}

/* Read-only, or read-write creating the file (and missing directories above it) when asked. */
JNIEXPORT jint J(open)(JNIEnv *env, jclass cls, jstring root, jlong dev, jlong ino, jstring relativeParent, jboolean createIfMissing) {
    char *path, *leaf;
    int fd = entry(env, root, dev, ino, relativeParent, createIfMissing, &path, &leaf), out = -1;
    if (fd >= 0) {
        out = openat(fd, leaf, (createIfMissing ? O_RDWR | O_CREAT : O_RDONLY) | O_NOFOLLOW | O_CLOEXEC, 0666);
        drop(fd, errno);
    }
    release(path);
    if (out < 0) fail(env, "open");
    return out;
}

JNIEXPORT void J(close)(JNIEnv *env, jclass cls, jint fd) {
    if (close(fd) < 0) fail(env, "close");
}

/* Creates a file that must not exist yet (and missing directories above it), open read-write. */
JNIEXPORT jint J(openExclusive)(JNIEnv *env, jclass cls, jstring root, jlong dev, jlong ino, jstring relativePath) {
    char *path, *leaf;
    int fd = entry(env, root, dev, ino, relativePath, 1, &path, &leaf), out = -1;
    if (fd >= 0) {
        out = openat(fd, leaf, O_RDWR | O_CREAT | O_EXCL | O_NOFOLLOW | O_CLOEXEC, 0666);
        drop(fd, errno);
    }
    release(path);
    if (out < 0) fail(env, "openExclusive");
    return out;
}

JNIEXPORT void J(sync)(JNIEnv *env, jclass cls, jint fd) {
    if (fsync(fd) < 0) fail(env, "sync");
}

JNIEXPORT void J(write)(JNIEnv *env, jclass cls, jint fd, jlong offset, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data), done = 0;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (!bytes) return;
    while (done < n) {
        ssize_t w = pwrite(fd, bytes + done, n - done, offset + done);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) {
            if (w == 0) errno = EIO;
            break;
        }
        done += w;
    }
    int error = errno;
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    errno = error;
    if (done < n) fail(env, "write");
}

/* Up to length bytes from offset; fewer at end of file, none at or past it. */
JNIEXPORT jbyteArray J(read)(JNIEnv *env, jclass cls, jint fd, jlong offset, jint length) {
    ssize_t got = 0, r = 0;
    char *buffer = length >= 0 ? malloc(length ? length : 1) : NULL;
    if (!buffer) {
        errno = length < 0 ? EINVAL : ENOMEM;
        return fail(env, "read");
    }
    while (got < length) {
        r = pread(fd, buffer + got, length - got, offset + got);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) break;
        got += r;
    }
    jbyteArray out = r < 0 ? NULL : (*env)->NewByteArray(env, (jsize) got);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize) got, (const jbyte *) buffer);
    release(buffer);
    return out ? out : fail(env, "read");
}

JNIEXPORT jlong J(size)(JNIEnv *env, jclass cls, jint fd) {
    struct stat st;
    if (fstat(fd, &st) == 0) return st.st_size;
    fail(env, "size");
    return -1;
}

/* Moves relativePath to the relative path targetName in the same root, never replacing. */
JNIEXPORT void J(move)(JNIEnv *env, jclass cls, jstring root, jlong dev, jlong ino, jstring relativePath, jstring targetName) {
    if (move_between(env, root, dev, ino, relativePath, root, dev, ino, targetName) != 1) fail(env, "move");
}

/* As move, but a refused rename returns false (the caller then publishes by copying). */
JNIEXPORT jboolean J(tryPublish)(JNIEnv *env, jclass cls, jstring root, jlong dev, jlong ino, jstring sourceName, jstring targetName) {
    int moved = move_between(env, root, dev, ino, sourceName, root, dev, ino, targetName);
    if (moved < 0) fail(env, "tryPublish");
    return moved == 1;
}

/*
 * Moves the staged directory privateName (inside privateDirectoryFd) to targetName inside
 * publicParentFd, never replacing; the name must still be the directory stagedDirectoryFd holds.
 */
JNIEXPORT void J(publishDirectory)(JNIEnv *env, jclass cls, jint privateDirectoryFd, jstring privateName,
                                   jint stagedDirectoryFd, jint publicParentFd, jstring targetName) {
    struct stat named, staged;
    char *a = utf8(env, privateName), *b = a ? utf8(env, targetName) : NULL;
    int done = 0;
    if (b && (!valid(a) || !valid(b) || strchr(a, '/') || strchr(b, '/'))) {
        errno = EINVAL;
    } else if (b && fstatat(privateDirectoryFd, a, &named, AT_SYMLINK_NOFOLLOW) == 0 && fstat(stagedDirectoryFd, &staged) == 0) {
        if (!S_ISDIR(named.st_mode) || named.st_dev != staged.st_dev || named.st_ino != staged.st_ino) errno = ESTALE;
        else done = publish(privateDirectoryFd, a, publicParentFd, b) == 0;
    }
    release(a);
    release(b);
    if (!done) fail(env, "publishDirectory");
}

/* Moves relativePath out of one root to destinationDirectory (a path) in another; false when the rename is refused. */
JNIEXPORT jboolean J(moveTo)(JNIEnv *env, jclass cls, jstring sourceRoot, jlong sourceDev, jlong sourceIno, jstring relativePath,
                             jstring destinationRoot, jlong destinationDev, jlong destinationIno, jstring destinationDirectory) {
    int moved = move_between(env, sourceRoot, sourceDev, sourceIno, relativePath,
                             destinationRoot, destinationDev, destinationIno, destinationDirectory);
    if (moved < 0) fail(env, "moveTo");
    return moved == 1;
}

JNIEXPORT void J(remove)(JNIEnv *env, jclass cls, jstring root, jlong dev, jlong ino, jstring relativePath, jboolean isDirectory) {
    char *path, *leaf;
    int fd = entry(env, root, dev, ino, relativePath, 0, &path, &leaf), r = -1;
    if (fd >= 0) {
        r = unlinkat(fd, leaf, isDirectory ? AT_REMOVEDIR : 0);
        drop(fd, errno);
    }
    release(path);
    if (r < 0) fail(env, "remove");
}

/* Creates the directory and any missing ones above it; an existing directory is fine. */
JNIEXPORT void J(ensureDirectory)(JNIEnv *env, jclass cls, jstring root, jlong dev, jlong ino, jstring relativePath) {
    char *path, *leaf;
    int fd = parent(env, root, dev, ino, relativePath, 1, &path, &leaf), child = fd;
    if (fd >= 0 && *leaf) {
        if (mkdirat(fd, leaf, 0777) == 0 || errno == EEXIST) child = openat(fd, leaf, DIR_FLAGS);
        else child = -1;
        drop(fd, errno);
    }
    if (child >= 0) close(child);
    release(path);
    if (child < 0) fail(env, "ensureDirectory");
}
