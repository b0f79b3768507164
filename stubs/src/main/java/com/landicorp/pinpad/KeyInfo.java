/*
 * Stand-in for the terminal's pinpad library com.landicorp.pinpad (a host library, not part of this
 * project), as far as eptapi.pinpad.Pinpad uses it; the simulated pinpad is PinpadDevice.
 */
package com.landicorp.pinpad;

public class KeyInfo {
}
