// Stand-in of vosk-android's SpeechService (microphone feeding a recognizer): no microphone capture here, so listening never starts.
package org.vosk.android;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {
    private final Recognizer recognizer;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
    }

    public boolean startListening(RecognitionListener listener) {
        return false;
    }

    public boolean stop() {
        return false;
    }

    public void shutdown() {
        recognizer.close();
    }
}
