package se.selmerex.revival;

import se.selmerex.revival.RevivalStatus;
import se.selmerex.revival.IRevivalServiceCallback;
import se.selmerex.revival.enroll.EnrollmentInfo;
import se.selmerex.revival.plugin.IRevivalPluginManager;

// The Revival service's interface for its clients (RevivalClient)
interface IRevivalService {
    RevivalStatus getStatus();
    RevivalStatus start();
    RevivalStatus stop();
    RevivalStatus enroll(in EnrollmentInfo enrollmentInfo);
    void registerCallback(IRevivalServiceCallback cb);
    void unregisterCallback(IRevivalServiceCallback cb);
    void resetLog();
    String getLogFilenamePath();
    boolean isRegisteredWithServer();
    long getStartTime();
    IRevivalPluginManager getPluginManager();
    void requestAuthenticationToken(String enterpriseId, int capabilities);
    void managedGooglePlayAccountReady(String enterpriseId, String googlePlayUserId);
}
