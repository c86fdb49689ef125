package se.selmerex.revival;

// A client bound to the Revival service, handed out by RevivalClient
public interface IRevivalClient {
  IRevivalService getService();

  // Unbinds from the service
  void uninitialize();
}
