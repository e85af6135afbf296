package com.honeywell.aidc;

/** Stand-in for Honeywell's AIDC SDK (no scanner device here). */
public class TriggerStateChangeEvent {
}
