package se.selmerex.revival;

// Receives the Revival messages routed to an engine part or plugin
public interface OnRevivalMessageListener {
  void onRevivalMessage(IRevivalMessage message);
}
