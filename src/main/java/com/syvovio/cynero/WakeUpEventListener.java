package com.syvovio.cynero;

/**
 * Listens to a WakeUp; the library calls it back with nothing the app reads yet.
 */
public interface WakeUpEventListener {
}
