/*
 * Defines the Binder IPC contract for a plugin manager that returns a list of plugins and reports
 * whether it is read-only. Stub unpacks incoming calls by code on the service side, and Proxy
 * packs them on the client side. asInterface picks the local object or a Proxy in the same way as
 * for the plugin interface.
 */
package se.selmerex.revival.plugin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IRevivalPluginManager extends IInterface {
   /**
    * The list crosses as a generic Parcel list, so each element must be a type that
    * Parcel.writeList can write; any other type makes writeList throw on the service side.
    */
   List getPlugins() throws RemoteException;

   boolean isReadonly() throws RemoteException;

   public abstract static class Stub extends Binder implements IRevivalPluginManager {
      private static final String DESCRIPTOR = "se.selmerex.revival.plugin.IRevivalPluginManager";
      static final int TRANSACTION_getPlugins = 1;
      static final int TRANSACTION_isReadonly = 2;

      public Stub() {
         this.attachInterface(this, "se.selmerex.revival.plugin.IRevivalPluginManager");
      }

      public static IRevivalPluginManager asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("se.selmerex.revival.plugin.IRevivalPluginManager");
            // Same-process callers get the object itself and receive its list instance directly.
            // Remote callers get a Proxy that returns a freshly read ArrayList.
            return (IRevivalPluginManager)(iin != null && iin instanceof IRevivalPluginManager?(IRevivalPluginManager)iin:new Proxy(obj));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean _result;
         switch(code) {
         case 1:
            data.enforceInterface("se.selmerex.revival.plugin.IRevivalPluginManager");
            List _plugins = this.getPlugins();
            reply.writeNoException();
            // writeList records the size and then each element with its type, and the Proxy's
            // readArrayList decodes them in the same order; a null list is read back as null.
            reply.writeList(_plugins);
            return true;
         case 2:
            data.enforceInterface("se.selmerex.revival.plugin.IRevivalPluginManager");
            _result = this.isReadonly();
            reply.writeNoException();
            // Booleans cross as an int, 1 for true and 0 for false.
            reply.writeInt(_result?1:0);
            return true;
         // This code gets only the descriptor string back, without an interface check.
         case 1598968902:
            reply.writeString("se.selmerex.revival.plugin.IRevivalPluginManager");
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements IRevivalPluginManager {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "se.selmerex.revival.plugin.IRevivalPluginManager";
         }

         public List getPlugins() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            List _plugins;
            try {
               _data.writeInterfaceToken("se.selmerex.revival.plugin.IRevivalPluginManager");
               this.mRemote.transact(1, _data, _reply, 0);
               _reply.readException();
               // Parcelable elements are rebuilt with this class loader, so their classes must be
               // reachable from the loader that loaded this Proxy.
               ClassLoader cl = this.getClass().getClassLoader();
               ArrayList _result = _reply.readArrayList(cl);
               _plugins = _result;
            } finally {
               // Both parcels are recycled in finally, even when transact or readException throws.
               _reply.recycle();
               _data.recycle();
            }

            return _plugins;
         }

         public boolean isReadonly() throws RemoteException {
            boolean _result = false;
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _readonly;
            try {
               _data.writeInterfaceToken("se.selmerex.revival.plugin.IRevivalPluginManager");
               this.mRemote.transact(2, _data, _reply, 0);
               _reply.readException();
               int readInt;
               // Any nonzero int reads as true, matching the 1 the Stub writes for true.
               if((readInt = _reply.readInt()) != 0) {
                  _result = true;
               }

               _readonly = _result;
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _readonly;
         }
      }
   }
}
