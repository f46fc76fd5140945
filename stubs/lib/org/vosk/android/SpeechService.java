// Stand-in of vosk-android's SpeechService (microphone feeding a recognizer): no microphone here, so listening starts and hears nothing; no result comes from it.
package org.vosk.android;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {
    private boolean listening;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
    }

    /** False when it is listening already. */
    public boolean startListening(RecognitionListener listener) {
        boolean started = !listening;
        listening = true;
        return started;
    }

    /** False when it was not listening. */
    public boolean stop() {
        boolean stopped = listening;
        listening = false;
        return stopped;
    }

    public void shutdown() {
        listening = false;
    }
}
