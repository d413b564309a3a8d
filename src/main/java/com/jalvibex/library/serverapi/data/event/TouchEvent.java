/*
 * Event with no fields beyond the inherited timestamp.
 */
package com.jalvibex.library.serverapi.data.event;

public class TouchEvent extends Event {
}
