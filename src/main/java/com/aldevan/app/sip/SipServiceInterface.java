/*
 * Exposes a SIP calling service across process boundaries as a Binder interface with fifteen
 * operations, each mapped to a fixed transaction code. Callers obtain an implementation through
 * SipServiceStub.asInterface. In the same process this hands back the service object directly;
 * otherwise it wraps the binder in SipServiceProxy. The proxy writes the interface token and the
 * arguments into a Parcel, sends it with transact, then reads back an exception header and any
 * return value. On the service side, SipServiceStub.onTransact checks the token, reads the
 * arguments in the same order, calls the concrete method and writes the reply, so the write order
 * in the proxy and the read order in the stub must stay in step.
 */
package com.aldevan.app.sip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call through the proxy can fail in the Binder
 * layer or carry back an exception raised by the service.
 */
public interface SipServiceInterface
  extends IInterface
{
  public abstract void checkActiveCall()
    throws RemoteException;
  
  public abstract void fetchOpcode(String serverAddress, String opcode)
    throws RemoteException;
  
  public abstract int getActiveTime()
    throws RemoteException;
  
  public abstract void hangUp()
    throws RemoteException;
  
  public abstract void init()
    throws RemoteException;
  
  public abstract boolean isActiveCall()
    throws RemoteException;
  
  public abstract void loadptime(boolean rtpMode1, boolean rtpMode2, boolean rtpFixed, boolean isUdp, String ptimes, String displayName, String rtpMode, String payload)
    throws RemoteException;
  
  public abstract void makeCall(String target)
    throws RemoteException;
  
  public abstract void mute(boolean muted)
    throws RemoteException;
  
  public abstract void register(String username, String password, String opcode, String outbound, String sipHost)
    throws RemoteException;
  
  public abstract void senddtmf(String digits)
    throws RemoteException;
  
  public abstract void shutdown()
    throws RemoteException;
  
  public abstract void speakerPhone(boolean enabled)
    throws RemoteException;
  
  public abstract void toggleBluetooth()
    throws RemoteException;
  
  public abstract void unRegister()
    throws RemoteException;
  
  /**
   * Service implementations extend this class and supply the fifteen abstract methods; the Binder
   * base class delivers incoming calls to onTransact on a Binder thread.
   */
  public static abstract class SipServiceStub
    extends Binder
    implements SipServiceInterface
  {
    /**
     * Descriptor written as the interface token by the proxy, checked by enforceInterface in the
     * stub and used as the key for attachInterface and queryLocalInterface; both sides of a call
     * must use the same string.
     */
    private static final String DESCRIPTOR = "com.appslute.dialer.app.ISipServiceInterface";
    /**
     * Transaction codes are the wire identifiers shared by proxy and stub; each value from 1 to 15
     * is used exactly once, and changing one breaks any caller built against the old number.
     */
    static final int TRANSACTION_checkActiveCall = 13;
    static final int TRANSACTION_fetchOpcode = 11;
    static final int TRANSACTION_getActiveTime = 14;
    static final int TRANSACTION_hangUp = 7;
    static final int TRANSACTION_init = 1;
    static final int TRANSACTION_isActiveCall = 12;
    static final int TRANSACTION_loadptime = 3;
    static final int TRANSACTION_makeCall = 5;
    static final int TRANSACTION_mute = 8;
    static final int TRANSACTION_register = 2;
    static final int TRANSACTION_senddtmf = 6;
    static final int TRANSACTION_shutdown = 10;
    static final int TRANSACTION_speakerPhone = 9;
    static final int TRANSACTION_toggleBluetooth = 15;
    static final int TRANSACTION_unRegister = 4;
    
    public SipServiceStub()
    {
      // Registers this object under the descriptor so that queryLocalInterface on the same binder
      // returns it and same-process callers skip parceling.
      attachInterface(this, "com.appslute.dialer.app.ISipServiceInterface");
    }
    
    /**
     * Returns null for a null binder, the local object when the binder lives in this process, and
     * otherwise a new proxy that forwards every call through transact.
     */
    public static SipServiceInterface asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.appslute.dialer.app.ISipServiceInterface");
      // The instanceof check guards against a local interface that was registered under the same
      // descriptor but does not implement this interface.
      if (localInterface instanceof SipServiceInterface) {
        return (SipServiceInterface)localInterface;
      }
      return new SipServiceProxy(binder);
    }
    
    @Override
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Decodes one incoming call; returning true tells the Binder layer the code was handled and
     * the reply Parcel is complete.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      // Codes not listed here go to Binder's own handling, which covers system transactions and
      // reports unknown codes as unhandled.
      default: 
        return super.onTransact(code, data, reply, flags);
      // interface transaction: report the descriptor
      case INTERFACE_TRANSACTION: 
        reply.writeString("com.appslute.dialer.app.ISipServiceInterface");
        return true;
      case TRANSACTION_init:
        // Rejects the call when the token at the head of the Parcel differs from the descriptor,
        // before any argument is read.
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        init();
        // The exception header is written even for void methods because the proxy always calls
        // readException first.
        reply.writeNoException();
        return true;
      case TRANSACTION_register:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        // Java evaluates arguments left to right, so the five strings are consumed in exactly the
        // order the proxy wrote them: username, password, opcode, outbound, sipHost.
        register(data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_loadptime:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        // Booleans travel as ints, and any nonzero value counts as true; the four flags are read
        // before the four strings, matching the proxy's write order.
        loadptime(data.readInt() != 0, data.readInt() != 0, data.readInt() != 0, data.readInt() != 0, data.readString(), data.readString(), data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_unRegister:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        unRegister();
        reply.writeNoException();
        return true;
      case TRANSACTION_makeCall:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        makeCall(data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_senddtmf:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        senddtmf(data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_hangUp:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        hangUp();
        reply.writeNoException();
        return true;
      case TRANSACTION_mute:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        mute(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case TRANSACTION_speakerPhone:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        speakerPhone(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case TRANSACTION_shutdown:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        shutdown();
        reply.writeNoException();
        return true;
      case TRANSACTION_fetchOpcode:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        fetchOpcode(data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_isActiveCall:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        // The result is computed before writeNoException so that an exception thrown by
        // isActiveCall leaves the reply empty for Binder to fill with the error.
        boolean activeCall = isActiveCall();
        reply.writeNoException();
        // A true result goes out as 1 and false as 0, which the proxy turns back into a boolean.
        reply.writeInt(activeCall ? 1 : 0);
        return true;
      case TRANSACTION_checkActiveCall:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        checkActiveCall();
        reply.writeNoException();
        return true;
      case TRANSACTION_getActiveTime:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        int activeTime = getActiveTime();
        reply.writeNoException();
        // The header comes before the value, so the proxy's readException then readInt see them in
        // that order.
        reply.writeInt(activeTime);
        return true;
      case TRANSACTION_toggleBluetooth:
        data.enforceInterface("com.appslute.dialer.app.ISipServiceInterface");
        toggleBluetooth();
        reply.writeNoException();
        return true;
      }
    }
    
    /**
     * Client-side wrapper for a binder that lives in another process; each method blocks until the
     * service has run the call and replied.
     */
    private static final class SipServiceProxy
      implements SipServiceInterface
    {
      /**
       * Binder handle of the remote service; asBinder returns it so callers can link to death or
       * pass it on.
       */
      private IBinder remote;
      
      SipServiceProxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      @Override
      public final IBinder asBinder()
      {
        return this.remote;
      }
      
      @Override
      public final void checkActiveCall()
        throws RemoteException
      {
        // Both Parcels come from the shared pool and go back to it in the finally block, including
        // when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          // Flag 0 makes this a two-way call, so the thread waits for the stub to fill the reply.
          this.remote.transact(TRANSACTION_checkActiveCall, data, reply, 0);
          // Rethrows any exception the stub wrote into the reply; it returns quietly when the
          // header says no exception.
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void fetchOpcode(String serverAddress, String opcode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          // The server address must be written before the opcode because the stub reads the two
          // strings positionally.
          data.writeString(serverAddress);
          data.writeString(opcode);
          this.remote.transact(TRANSACTION_fetchOpcode, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final int getActiveTime()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          this.remote.transact(TRANSACTION_getActiveTime, data, reply, 0);
          reply.readException();
          // Valid only after readException succeeds; the int is the value the stub wrote after its
          // exception header.
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void hangUp()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          this.remote.transact(TRANSACTION_hangUp, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void init()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          this.remote.transact(TRANSACTION_init, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final boolean isActiveCall()
        throws RemoteException
      {
        // Stays false unless the reply carries a nonzero int, mirroring the stub's 1 or 0
        // encoding.
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          this.remote.transact(TRANSACTION_isActiveCall, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void loadptime(boolean rtpMode1, boolean rtpMode2, boolean rtpFixed, boolean isUdp, String ptimes, String displayName, String rtpMode, String payload)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          // Each flag is sent as 1 or 0, and the four ints precede the four strings; reordering
          // any line here without changing the stub would shift every later argument.
          data.writeInt(rtpMode1 ? 1 : 0);
          data.writeInt(rtpMode2 ? 1 : 0);
          data.writeInt(rtpFixed ? 1 : 0);
          data.writeInt(isUdp ? 1 : 0);
          data.writeString(ptimes);
          data.writeString(displayName);
          data.writeString(rtpMode);
          data.writeString(payload);
          this.remote.transact(TRANSACTION_loadptime, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void makeCall(String target)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          // A null target is carried through as a null string and read back as null by the stub.
          data.writeString(target);
          this.remote.transact(TRANSACTION_makeCall, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void mute(boolean muted)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          // The stub treats any nonzero int as true, so 1 means mute and 0 means unmute.
          data.writeInt(muted ? 1 : 0);
          this.remote.transact(TRANSACTION_mute, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void register(String username, String password, String opcode, String outbound, String sipHost)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          // The five strings are written in parameter order, which the stub's left-to-right
          // readString calls depend on.
          data.writeString(username);
          data.writeString(password);
          data.writeString(opcode);
          data.writeString(outbound);
          data.writeString(sipHost);
          this.remote.transact(TRANSACTION_register, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void senddtmf(String digits)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          // The digits go across as a single string; any splitting into individual tones happens
          // in the service implementation.
          data.writeString(digits);
          this.remote.transact(TRANSACTION_senddtmf, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void shutdown()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          // Sends only the token; the stub performs no reads before calling shutdown.
          this.remote.transact(TRANSACTION_shutdown, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void speakerPhone(boolean enabled)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          // Same 1 or 0 boolean encoding as mute, using the speakerPhone transaction code.
          data.writeInt(enabled ? 1 : 0);
          this.remote.transact(TRANSACTION_speakerPhone, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void toggleBluetooth()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          // No arguments follow the token, and the reply holds only the exception header.
          this.remote.transact(TRANSACTION_toggleBluetooth, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void unRegister()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.appslute.dialer.app.ISipServiceInterface");
          // Like init and hangUp, this sends just the token and waits for the service to finish
          // before returning.
          this.remote.transact(TRANSACTION_unRegister, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
