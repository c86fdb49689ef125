/*
 * Package-private single-method callback receiving an integer event code and a message string.
 */
package se.selmerex.revival.core;

interface OnRevivalConnectionEventListener
{
    void onRevivalConnectionEvent(int event, String message);
}
