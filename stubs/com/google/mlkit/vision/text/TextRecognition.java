// Stand-in for ML Kit's TextRecognition (com.google.mlkit; its native recognizer can't run under
// Robolectric): the client reads each image with Debian's tesseract ("tesseract IMAGE stdout -l eng
// tsv") on its own background thread and builds Text from the blocks, lines and words of that TSV.
package com.google.mlkit.vision.text;

import android.graphics.Rect;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class TextRecognition {
    private static final Executor background = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "text-recognition");
        thread.setDaemon(true);
        return thread;
    });

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> {
            TaskCompletionSource<Text> result = new TaskCompletionSource<>();
            background.execute(() -> {
                try {
                    result.setResult(recognize(image.getFile().getPath(), options.getLanguage()));
                } catch (Exception e) {
                    result.setException(e);
                }
            });
            return result.getTask();
        };
    }

    private static Text recognize(String path, String language) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("/usr/bin/tesseract", path, "stdout", "-l", language, "tsv")
                .redirectError(ProcessBuilder.Redirect.PIPE).start();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        Thread errorReader = new Thread(() -> {
            try (InputStream in = process.getErrorStream()) {
                in.transferTo(errors);
            } catch (IOException ignored) {
            }
        });
        errorReader.start();
        String tsv;
        try (InputStream in = process.getInputStream()) {
            tsv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int code = process.waitFor();
        errorReader.join();
        if (code != 0) throw new IOException("tesseract failed (" + code + "): " + errors.toString(StandardCharsets.UTF_8).trim());
        return parse(tsv);
    }

    /**
     * TSV columns: level page block par line word left top width height conf text. Level 2 rows
     * give a block's box, level 5 a word; lines are keyed by block, paragraph
     * and line number, as tesseract numbers lines within paragraphs.
     */
    private static Text parse(String tsv) {
        Map<String, Rect> blockBoxes = new LinkedHashMap<>();
        Map<String, List<String>> lineWords = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !f[0].matches("\\d+")) continue;
            int level = Integer.parseInt(f[0]);
            int left = Integer.parseInt(f[6]);
            int top = Integer.parseInt(f[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
            String block = f[1] + "/" + f[2];
            String line = block + "/" + f[3] + "/" + f[4];
            if (level == 2) blockBoxes.put(block, box);
            if (level == 5 && !f[11].trim().isEmpty()) lineWords.computeIfAbsent(line, k -> new ArrayList<>()).add(f[11].trim());
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (Map.Entry<String, Rect> block : blockBoxes.entrySet()) {
            List<Text.Line> lines = new ArrayList<>();
            for (Map.Entry<String, List<String>> words : lineWords.entrySet()) {
                if (words.getKey().startsWith(block.getKey() + "/")) {
                    lines.add(new Text.Line(String.join(" ", words.getValue())));
                }
            }
            if (!lines.isEmpty()) blocks.add(new Text.TextBlock(lines, block.getValue()));
        }
        return new Text(blocks);
    }
}
