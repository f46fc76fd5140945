// Stand-in of vosk's Recognizer (the native recogniser over a Model): no native library here, so it recognises nothing.
package org.vosk;

public class Recognizer {
    public Recognizer(Model model, float sampleRate) {
    }

    public void close() {
    }
}
