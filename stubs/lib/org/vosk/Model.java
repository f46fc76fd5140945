// Stand-in of vosk's Model (a speech model opened by the native vosk library): no model and no native library here, so it opens nothing.
package org.vosk;

public class Model {
    public Model(String path) {
    }
}
