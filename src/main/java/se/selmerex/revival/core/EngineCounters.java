/*
 * Tallies failed connects, failed network attempts, failed sessions and traffic byte counts. Each
 * failure method bumps its own counter and also failedSinceLastConnected, so that field is the sum
 * of all three kinds of failure since the last reset.
 */
package se.selmerex.revival.core;

public final class EngineCounters
{
    public int failedConnectCount;
    public int failedConnectNetwork;
    public int failedSessions;
    public int failedSinceLastConnected;
    public int bytesSent;
    public int bytesReceived;
    
    public EngineCounters()
    {
        reset();
    }
    
    public void reset()
    {
        failedConnectCount = 0;
        failedConnectNetwork = 0;
        failedSessions = 0;
        failedSinceLastConnected = 0;
        bytesSent = 0;
        bytesReceived = 0;
    }

    public void failedConnect()
    {
        failedConnectCount++;
        failedSinceLastConnected++;
    }

    public void failedSession()
    {
        failedSessions++;
        failedSinceLastConnected++;
    }

    public void failedNetwork()
    {
        failedConnectNetwork++;
        failedSinceLastConnected++;
    }    
}
