/*
 * Starts RevivalService and binds to it, handing the caller an IRevivalClient through
 * OnRevivalClientReadyListener once the binding connects. Each initialize call creates a new
 * InnerRevivalClient that acts as both the ServiceConnection and the client interface.
 * uninitialize then uses that same object to unbind.
 */
package se.selmerex.revival;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import se.selmerex.revival.core.RevivalService;

// This class is used to start and bind to the Revival service
public class RevivalClient {
  private RevivalClient() { }

  // Returns the service interface to the listener
  public static void initialize(Context context,Bundle bundle,
      OnRevivalClientReadyListener listener) throws RevivalException {
    RevivalClient client = new RevivalClient();
    InnerRevivalClient innerClient = client.new InnerRevivalClient(context,listener);

    Intent intent = new Intent(context,RevivalService.class);

    // The auto-start extra is set before the caller's bundle is merged, so a bundle holding the
    // same key overrides it.
    intent.putExtra("se.selmerex.revival.AutoStart",false);

    if (bundle != null && !bundle.isEmpty())
      intent.putExtras(bundle);

    // Because the service is started before it is bound, it keeps running after the unbind until
    // stopService is called, which uninitialize does in only one status case.
    context.startService(intent);

    // A false return is turned into RevivalException; otherwise readiness arrives later,
    // asynchronously, in onServiceConnected.
    if (!context.bindService(intent,innerClient,Context.BIND_AUTO_CREATE))
      throw new RevivalException("Failed to bind to RevivalService");

    return;
  }

  private class InnerRevivalClient implements IRevivalClient, ServiceConnection {
    private IRevivalService service = null;
    private Context context = null;
    private OnRevivalClientReadyListener listener = null;

    private InnerRevivalClient(Context context,OnRevivalClientReadyListener listener) {
      this.context = context;
      this.listener = listener;
      return;
    }

    // IRevivalClient methods
    @Override
    public IRevivalService getService() {
      return service;
    }

    // Unbinds from the service, stopping it first when its status has bit 1 set
    @Override
    public void uninitialize() {
      if (context != null) {
        if (service != null) {
          try {
            RevivalStatus status = getService().getStatus();

            // Stops the service only when the REVIVAL_NOT_RUNNING bit is set; a RemoteException
            // skips the stop, but the unbind below still runs.
            if ((status.getStatus() & RevivalStatus.REVIVAL_NOT_RUNNING) > 0)
              context.stopService(new Intent(context,RevivalService.class));
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }

        try {
          context.unbindService(this);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }

      return;
    }

    // ServiceConnection methods
    @Override
    public void onServiceConnected(ComponentName componentName,IBinder binder) {
      service = IRevivalService.Stub.asInterface(binder);

      if (listener != null)
        listener.onRevivalClientReady(this);

      return;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // The listener is told before service is cleared, so during that callback getService still
      // returns the old proxy.
      if (listener != null)
        listener.onRevivalConnectionLost();

      service = null;
      return;
    }
  }
}
