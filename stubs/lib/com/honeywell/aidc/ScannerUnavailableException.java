// Stand-in of the Honeywell AIDC SDK's ScannerUnavailableException: the scanner cannot be claimed.
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
}
