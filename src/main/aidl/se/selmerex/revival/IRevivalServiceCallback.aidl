package se.selmerex.revival;

// Notifications from the Revival service to a bound client
interface IRevivalServiceCallback {
    void onRevivalNotify(int notifyType, int code, String message);
}
