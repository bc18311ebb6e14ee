// Stand-in for ML Kit's Latin-script TextRecognizerOptions (com.google.mlkit; its native recognizer
// can't run under Robolectric): the default options, which make the recognizer read English
// ("-l eng") with Debian's tesseract.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("eng");

    private final String language;

    private TextRecognizerOptions(String language) {
        this.language = language;
    }

    /** tesseract's language name. */
    public String getLanguage() {
        return language;
    }
}
