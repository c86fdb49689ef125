/*
 * Defines the Binder IPC contract for a plugin: five string queries about it, plus start and stop,
 * which each report a boolean. Stub is the service side. A plugin object extends it, and
 * onTransact reads the call code, checks the interface token, calls the matching method and writes
 * the result into the reply. Proxy is the client side. asInterface wraps a remote binder in one,
 * and each of its methods writes the token, sends the matching code, rethrows any exception
 * carried in the reply and then reads the result. Both sides must agree on the code numbers and on
 * the order of fields in each reply.
 */
package se.selmerex.revival.plugin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRevivalPlugin extends IInterface {
   String getVersion() throws RemoteException;

   String getDescription() throws RemoteException;

   String getFriendlyName() throws RemoteException;

   String getFriendlyNameLocalized() throws RemoteException;

   String getId() throws RemoteException;

   boolean start() throws RemoteException;

   boolean stop() throws RemoteException;

   public abstract static class Stub extends Binder implements IRevivalPlugin {
      /**
       * Every descriptor literal in this file has to equal this string, because the token a Proxy
       * writes is checked by enforceInterface on the Stub side, which throws on a mismatch.
       */
      private static final String DESCRIPTOR = "se.selmerex.revival.plugin.IRevivalPlugin";
      /**
       * Codes 1 to 7 must match the case labels in onTransact and the code each Proxy method
       * passes to transact; renumbering one side alone sends calls to the wrong method.
       */
      static final int TRANSACTION_getVersion = 1;
      static final int TRANSACTION_getDescription = 2;
      static final int TRANSACTION_getFriendlyName = 3;
      static final int TRANSACTION_getFriendlyNameLocalized = 4;
      static final int TRANSACTION_getId = 5;
      static final int TRANSACTION_start = 6;
      static final int TRANSACTION_stop = 7;

      public Stub() {
         // Registering under the descriptor lets queryLocalInterface in asInterface find this
         // object, so callers in the same process reach it directly without parcels.
         this.attachInterface(this, "se.selmerex.revival.plugin.IRevivalPlugin");
      }

      /**
       * Returns null for a null binder. Returns the local object when the binder lives in this
       * process and implements the interface. Otherwise returns a new Proxy that forwards each
       * call across the process boundary.
       */
      public static IRevivalPlugin asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("se.selmerex.revival.plugin.IRevivalPlugin");
            return (IRevivalPlugin)(iin != null && iin instanceof IRevivalPlugin?(IRevivalPlugin)iin:new Proxy(obj));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * Runs on the service side for each incoming call. Returning true tells Binder the code was
       * handled, and unknown codes fall through to Binder's own handling.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean _result;
         String _text;
         switch(code) {
         case 1:
            // The interface check runs before the method so that a parcel written for another
            // interface is rejected rather than answered.
            data.enforceInterface("se.selmerex.revival.plugin.IRevivalPlugin");
            _text = this.getVersion();
            // The exception header must be written before the result, because the Proxy calls
            // readException before it reads the string.
            reply.writeNoException();
            reply.writeString(_text);
            return true;
         case 2:
            data.enforceInterface("se.selmerex.revival.plugin.IRevivalPlugin");
            _text = this.getDescription();
            reply.writeNoException();
            reply.writeString(_text);
            return true;
         case 3:
            data.enforceInterface("se.selmerex.revival.plugin.IRevivalPlugin");
            _text = this.getFriendlyName();
            reply.writeNoException();
            reply.writeString(_text);
            return true;
         case 4:
            data.enforceInterface("se.selmerex.revival.plugin.IRevivalPlugin");
            _text = this.getFriendlyNameLocalized();
            reply.writeNoException();
            reply.writeString(_text);
            return true;
         case 5:
            data.enforceInterface("se.selmerex.revival.plugin.IRevivalPlugin");
            _text = this.getId();
            reply.writeNoException();
            reply.writeString(_text);
            return true;
         case 6:
            data.enforceInterface("se.selmerex.revival.plugin.IRevivalPlugin");
            _result = this.start();
            reply.writeNoException();
            // Booleans cross as an int, 1 for true and 0 for false.
            reply.writeInt(_result?1:0);
            return true;
         case 7:
            data.enforceInterface("se.selmerex.revival.plugin.IRevivalPlugin");
            _result = this.stop();
            reply.writeNoException();
            reply.writeInt(_result?1:0);
            return true;
         // This code gets only the descriptor string back, with no interface check and no
         // exception header.
         case 1598968902:
            reply.writeString("se.selmerex.revival.plugin.IRevivalPlugin");
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements IRevivalPlugin {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "se.selmerex.revival.plugin.IRevivalPlugin";
         }

         public String getVersion() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            String _result;
            try {
               _data.writeInterfaceToken("se.selmerex.revival.plugin.IRevivalPlugin");
               // Flags 0 makes this a two-way call, so the reply is filled in before readException
               // runs.
               this.mRemote.transact(1, _data, _reply, 0);
               // Throws here if the service side wrote an exception instead of a result, so
               // readString only runs on success.
               _reply.readException();
               _result = _reply.readString();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public String getDescription() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            String _result;
            try {
               _data.writeInterfaceToken("se.selmerex.revival.plugin.IRevivalPlugin");
               this.mRemote.transact(2, _data, _reply, 0);
               _reply.readException();
               _result = _reply.readString();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public String getFriendlyName() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            String _result;
            try {
               _data.writeInterfaceToken("se.selmerex.revival.plugin.IRevivalPlugin");
               this.mRemote.transact(3, _data, _reply, 0);
               _reply.readException();
               _result = _reply.readString();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public String getFriendlyNameLocalized() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            String _result;
            try {
               _data.writeInterfaceToken("se.selmerex.revival.plugin.IRevivalPlugin");
               this.mRemote.transact(4, _data, _reply, 0);
               _reply.readException();
               _result = _reply.readString();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public String getId() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            String _result;
            try {
               _data.writeInterfaceToken("se.selmerex.revival.plugin.IRevivalPlugin");
               this.mRemote.transact(5, _data, _reply, 0);
               _reply.readException();
               _result = _reply.readString();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public boolean start() throws RemoteException {
            boolean _result = false;
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _started;
            try {
               _data.writeInterfaceToken("se.selmerex.revival.plugin.IRevivalPlugin");
               this.mRemote.transact(6, _data, _reply, 0);
               _reply.readException();
               int readInt;
               // Any nonzero int reads as true. The Stub's 1 gives true and its 0 gives false.
               if((readInt = _reply.readInt()) != 0) {
                  _result = true;
               }

               _started = _result;
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _started;
         }

         public boolean stop() throws RemoteException {
            boolean _result = false;
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _stopped;
            try {
               _data.writeInterfaceToken("se.selmerex.revival.plugin.IRevivalPlugin");
               this.mRemote.transact(7, _data, _reply, 0);
               _reply.readException();
               int readInt;
               // Read the same way as in start: nonzero means true.
               if((readInt = _reply.readInt()) != 0) {
                  _result = true;
               }

               _stopped = _result;
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _stopped;
         }
      }
   }
}
