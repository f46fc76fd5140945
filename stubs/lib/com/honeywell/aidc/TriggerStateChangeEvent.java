// Stand-in of the Honeywell AIDC SDK's TriggerStateChangeEvent: the scan trigger was pressed or let go.
package com.honeywell.aidc;

public class TriggerStateChangeEvent {
}
