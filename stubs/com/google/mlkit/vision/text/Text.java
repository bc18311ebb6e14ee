// Stand-in for ML Kit's Text (com.google.mlkit; its native recognizer can't run under Robolectric):
// what Debian's tesseract read in an image, as blocks of lines. A block's text is its lines joined
// by newlines, and the whole text its blocks joined by newlines, as in ML Kit.
package com.google.mlkit.vision.text;

import android.graphics.Rect;
import java.util.ArrayList;
import java.util.List;

public class Text {
    private final List<TextBlock> textBlocks;

    Text(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    public String getText() {
        List<String> texts = new ArrayList<>();
        for (TextBlock block : textBlocks) texts.add(block.getText());
        return String.join("\n", texts);
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final List<Line> lines;
        private final Rect boundingBox;

        TextBlock(List<Line> lines, Rect boundingBox) {
            this.lines = lines;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            List<String> texts = new ArrayList<>();
            for (Line line : lines) texts.add(line.getText());
            return String.join("\n", texts);
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;

        Line(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
