// Stand-in of the Honeywell AIDC SDK's BarcodeReader: there is no scanner behind it, so it takes every setting and listener and never reads.
package com.honeywell.aidc;

import java.util.Map;

public class BarcodeReader {
    public static final String PROPERTY_TRIGGER_CONTROL_MODE = "TRIG_CONTROL_MODE";
    public static final String TRIGGER_CONTROL_MODE_AUTO_CONTROL = "autoControl";

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    BarcodeReader() {
    }

    public void addBarcodeListener(BarcodeListener listener) {
    }

    public void removeBarcodeListener(BarcodeListener listener) {
    }

    public void addTriggerListener(TriggerListener listener) {
    }

    public void removeTriggerListener(TriggerListener listener) {
    }

    public void setProperty(String name, String value) throws UnsupportedPropertyException {
    }

    public void setProperties(Map<String, Object> properties) {
    }

    public void claim() throws ScannerUnavailableException {
    }

    public void release() {
    }

    public void close() {
    }
}
