// Stand-in of the Honeywell AIDC SDK's BarcodeReadEvent: the data of one read code (the stand-in reader never reads).
package com.honeywell.aidc;

public class BarcodeReadEvent {
    private String barcodeData;

    public String getBarcodeData() {
        return barcodeData;
    }
}
