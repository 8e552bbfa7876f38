/*
 * Defines a Binder callback that carries one string message across processes. A caller calls
 * onMirrorNotifyListener on a Proxy, which writes the interface token and the string into a Parcel
 * and sends transaction code 1. On the receiving side, Stub.onTransact checks the token, reads the
 * string and calls the concrete implementation. Stub.asInterface picks either the local object or
 * a new Proxy. All proxies share one static fallback implementation.
 */
package com.hpplay.sdk.source;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AIMirrorNotifyListener extends IInterface {
   void onMirrorNotifyListener(String message) throws RemoteException;

   /**
    * No-op implementation; asBinder returns null, so it has no Binder to send across processes.
    */
   public static class Default implements AIMirrorNotifyListener {
      @Override
      public IBinder asBinder() {
         return null;
      }

      @Override
      public void onMirrorNotifyListener(String message) throws RemoteException {
      }
   }

   public abstract static class Stub extends Binder implements AIMirrorNotifyListener {
      private static final String DESCRIPTOR = "com.hpplay.sdk.source.AIMirrorNotifyListener";
      static final int TRANSACTION_onMirrorNotifyListener = 1;

      public Stub() {
         // Registering this object under the descriptor lets queryLocalInterface in the same
         // process return it directly, so no Proxy is needed.
         this.attachInterface(this, "com.hpplay.sdk.source.AIMirrorNotifyListener");
      }

      /**
       * A null binder gives null, and a binder from another process gets wrapped in a new Proxy on
       * each call.
       */
      public static AIMirrorNotifyListener asInterface(IBinder binder) {
         AIMirrorNotifyListener listener;
         if (binder == null) {
            listener = null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.hpplay.sdk.source.AIMirrorNotifyListener");
            if (localInterface != null && localInterface instanceof AIMirrorNotifyListener) {
               listener = (AIMirrorNotifyListener)localInterface;
            } else {
               listener = new Proxy(binder);
            }
         }

         return listener;
      }

      public static AIMirrorNotifyListener getDefaultImpl() {
         return Proxy.sDefaultImpl;
      }

      /**
       * Can be set only once: a later call throws even when its argument is null, and a null first
       * argument is ignored and returns false.
       */
      public static boolean setDefaultImpl(AIMirrorNotifyListener impl) {
         if (Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
         } else if (impl != null) {
            Proxy.sDefaultImpl = impl;
            return true;
         } else {
            return false;
         }
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean handled;
         // Code 1 equals TRANSACTION_onMirrorNotifyListener, the only method code this class
         // handles itself.
         if (code != 1) {
            // 1598968902 is INTERFACE_TRANSACTION
            if (code != 1598968902) {
               handled = super.onTransact(code, data, reply, flags);
            } else {
               reply.writeString("com.hpplay.sdk.source.AIMirrorNotifyListener");
               handled = true;
            }
         } else {
            // Throws if the caller's token, written by Proxy.writeInterfaceToken, does not match
            // this descriptor.
            data.enforceInterface("com.hpplay.sdk.source.AIMirrorNotifyListener");
            this.onMirrorNotifyListener(data.readString());
            // Lets the Proxy's readException see success instead of an error.
            reply.writeNoException();
            handled = true;
         }

         return handled;
      }

      public static class Proxy implements AIMirrorNotifyListener {
         /**
          * Static, so one fallback is shared by every Proxy instance.
          */
         public static AIMirrorNotifyListener sDefaultImpl;
         private IBinder mRemote;

         public Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "com.hpplay.sdk.source.AIMirrorNotifyListener";
         }

         @Override
         public void onMirrorNotifyListener(String message) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.hpplay.sdk.source.AIMirrorNotifyListener");
               data.writeString(message);
               // If transact returns false and a fallback is set, the fallback receives the
               // message. Otherwise readException rethrows any exception the remote side wrote.
               if (!this.mRemote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                  Stub.getDefaultImpl().onMirrorNotifyListener(message);
               } else {
                  reply.readException();
               }
            } finally {
               // Done in finally so both parcels go back to the pool even when transact or
               // readException throws.
               reply.recycle();
               data.recycle();
            }

         }
      }
   }
}
