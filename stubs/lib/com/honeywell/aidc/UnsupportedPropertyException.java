// Stand-in of the Honeywell AIDC SDK's UnsupportedPropertyException: a reader property the scanner does not know.
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception {
}
