// Stand-in for ML Kit's TextRecognizer (com.google.mlkit; its native recognizer can't run under
// Robolectric): process() runs Debian's tesseract on the image in the background and completes the
// play-services Task with the recognized Text, or fails it with tesseract's error.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer {
    Task<Text> process(InputImage image);
}
