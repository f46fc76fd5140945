// Stand-in of the Honeywell AIDC SDK's BarcodeFailureEvent: a read that gave no code.
package com.honeywell.aidc;

public class BarcodeFailureEvent {
}
