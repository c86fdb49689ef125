/*
 * Single-method callback taking an integer event, an integer action and a message.
 */
package se.selmerex.revival.core;

public interface OnEngineEventListener {
    void onEngineEvent(int event, int action, String message);
}
