/*
 * Event type with no fields or behavior of its own.
 */
package ir.co.quaberex.dastinemodule.event;

public class PinTimedOut {
}
