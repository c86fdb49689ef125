package se.selmerex.revival;

// Told when the Revival service is bound, and when the binding is lost
public interface OnRevivalClientReadyListener {
  void onRevivalClientReady(IRevivalClient client);

  void onRevivalConnectionLost();
}
