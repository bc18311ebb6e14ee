// Stand-in for ffmpeg-kit's FFmpegKitConfig (com.arthenica:ffmpeg-kit is withdrawn): splits command
// strings as ffmpeg-kit does, turns a content:// Uri into a path Debian's ffmpeg can open (the file
// behind the opened descriptor, else a copy in the cache dir), and writes the font directory with its
// name mapping into a fontconfig file that every later ffmpeg process is pointed at.
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FFmpegKitConfig {
    private static volatile String fontConfigFile;

    private FFmpegKitConfig() {
    }

    /**
     * Splits on spaces outside quotes; single or double quotes group an argument and are dropped,
     * unless escaped with a backslash, which then stays in the argument (ffmpeg-kit's own rule).
     */
    public static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean single = false;
        boolean dbl = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            boolean escaped = i > 0 && command.charAt(i - 1) == '\\';
            if (c == ' ' && !single && !dbl) {
                if (current.length() > 0) arguments.add(current.toString());
                current.setLength(0);
            } else if (c == '\'' && !escaped && !dbl) {
                single = !single;
            } else if (c == '"' && !escaped && !single) {
                dbl = !dbl;
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) arguments.add(current.toString());
        return arguments.toArray(new String[0]);
    }

    /**
     * ffmpeg-kit hands ffmpeg an open descriptor ("saf:N"); a separate process can't use this JVM's
     * descriptors, so the file behind it (/proc/self/fd/N) is named instead, or, where it is no plain
     * file, a copy of the content is made in the cache dir.
     */
    public static String getSafParameterForRead(Context context, Uri uri) {
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (descriptor != null) {
                Path target = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + descriptor.getFd()));
                if (target.isAbsolute() && Files.isRegularFile(target) && Files.isReadable(target)) {
                    return target.toString();
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // No file behind the descriptor: the content is copied below.
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File copy = new File(context.getCacheDir(), "saf-" + System.nanoTime() + (extension == null ? "" : "." + extension));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) throw new IOException("No content for " + uri);
            in.transferTo(out);
        } catch (IOException e) {
            copy.delete();
            throw new IllegalArgumentException("Can't read " + uri, e);
        }
        copy.deleteOnExit();
        return copy.getPath();
    }

    /**
     * Like ffmpeg-kit: writes a fonts.conf naming the directory and mapping each font name to the
     * family it stands for, and points fontconfig at it (FONTCONFIG_FILE) for every later process.
     */
    public static void setFontDirectory(Context context, String fontDirectoryPath, Map<String, String> fontNameMapping) {
        StringBuilder conf = new StringBuilder("<?xml version=\"1.0\"?>\n<!DOCTYPE fontconfig SYSTEM \"fonts.dtd\">\n<fontconfig>\n")
                .append("  <dir prefix=\"cwd\">.</dir>\n  <dir>").append(fontDirectoryPath).append("</dir>\n");
        if (fontNameMapping != null) {
            for (Map.Entry<String, String> mapping : fontNameMapping.entrySet()) {
                conf.append("  <match target=\"pattern\">\n    <test qual=\"any\" name=\"family\"><string>")
                        .append(mapping.getKey()).append("</string></test>\n")
                        .append("    <edit name=\"family\" mode=\"assign\" binding=\"same\"><string>")
                        .append(mapping.getValue()).append("</string></edit>\n  </match>\n");
            }
        }
        conf.append("</fontconfig>\n");
        File file = new File(new File(context.getCacheDir(), "fontconfig"), "fonts.conf");
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
            fontConfigFile = file.getPath();
        } catch (IOException e) {
            android.util.Log.w("ffmpeg-kit", "Font directory not set", e);
        }
    }

    static void environment(Map<String, String> environment) {
        if (fontConfigFile != null) environment.put("FONTCONFIG_FILE", fontConfigFile);
    }
}
