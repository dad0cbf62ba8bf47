/*
 * Exposes a four-call GPIO interface over Binder: two reads that return a boolean and two setters
 * that switch an output on or off. Stub is the receiving side: it decodes each incoming
 * transaction code and calls the concrete implementation. Proxy is the calling side: it packs the
 * same code and interface token into a Parcel and decodes the reply. Both sides must agree on the
 * transaction numbers, the descriptor string and the reply layout, which is an exception header
 * followed, for reads, by one int. A process-wide fallback can be registered once, and Proxy uses
 * it when the remote side does not handle a call.
 */
package com.tools.android10.gpio;

public interface IGpioService extends android.os.IInterface
{
	public abstract boolean readGpioInput() throws android.os.RemoteException;
	
	public abstract boolean readGpioOutput() throws android.os.RemoteException;

	public abstract void setGpioOutputOn() throws android.os.RemoteException;
	
	public abstract void setGpioOutputOff() throws android.os.RemoteException;
	
	
	/** Stub */
	public static abstract class Stub extends android.os.Binder implements com.tools.android10.gpio.IGpioService
	{
		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			// Registering the descriptor lets queryLocalInterface on this binder return the stub
			// itself, so callers in the same process skip the proxy.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
		 * so both sides must use the identical string.
		 */
		private static final String DESCRIPTOR = "com.tools.android10.gpio.IGpioService";

		/**
		 * Cast an IBinder object into an com.tools.android10.gpio.IGpioService
		 * interface, generating a proxy if needed.
		 */
		public static com.tools.android10.gpio.IGpioService asInterface(android.os.IBinder obj)
		{
			if((obj == null))
			{
				return null;
			}
			// A non-null result means the binder lives in this process, so the object is returned
			// directly and calls become plain method calls without Parcels.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(((iin != null) && (iin instanceof com.tools.android10.gpio.IGpioService)))
			{
				return ((com.tools.android10.gpio.IGpioService) iin);
			}
			
			// Otherwise every call goes through a Proxy that wraps the remote binder.
			return new com.tools.android10.gpio.IGpioService.Stub.Proxy(obj);
		}
		
		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}
		
		
		/**
		 * The four codes are consecutive offsets from FIRST_CALL_TRANSACTION and form the wire
		 * contract with Proxy; renumbering or reordering one side alone makes calls reach the
		 * wrong method.
		 */
		static final int TRANSACTION_readGpioInput = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		
		static final int TRANSACTION_readGpioOutput = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

		static final int TRANSACTION_setGpioOutputOn = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		
		static final int TRANSACTION_setGpioOutputOff = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);


		// on transact
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch(code)
			{
				// Answers the framework's descriptor query without a token check.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_readGpioInput:
				{
					// Rejects a Parcel whose leading token differs from DESCRIPTOR before the
					// implementation runs.
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.readGpioInput();
					// The boolean travels as an int after the no-exception header, so true is
					// written as 1, and Proxy reads the two back in this same order.
					reply.writeNoException();
					reply.writeInt(((_result)?(1):(0)));
					return true;
				}
				case TRANSACTION_readGpioOutput:
				{
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.readGpioOutput();
					reply.writeNoException();
					reply.writeInt(((_result)?(1):(0)));
					return true;
				}
				case TRANSACTION_setGpioOutputOn:
				{
					data.enforceInterface(DESCRIPTOR);
					this.setGpioOutputOn();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setGpioOutputOff:
				{
					data.enforceInterface(DESCRIPTOR);
					this.setGpioOutputOff();
					reply.writeNoException();
					return true;
				}
			}
			
			// Codes not matched above go to Binder's default handling, which reports codes it does
			// not know as unhandled.
			return  super.onTransact(code, data, reply, flags);
		}
		
		/** Proxy. */
		private static class Proxy implements com.tools.android10.gpio.IGpioService
		{
			/** The remote IBinder object. */
			private android.os.IBinder mRemote;
			
			/** Construct the proxy using the remote binder iface. */
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			
			@Override
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			
			/** Return the interface descriptors string. */
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			
			/** Remote invocation. */
			@Override public boolean readGpioInput() throws android.os.RemoteException
			{
				// Parcels come from a shared pool and are handed back in the finally block even
				// when readException throws.
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				
				boolean ret = false;
				
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					// Flag 0 makes this a blocking two-way call, and transact returns false when
					// the remote side did not handle the code.
					ret = mRemote.transact(Stub.TRANSACTION_readGpioInput, data, reply, 0);
					// Only in that unhandled case, and only if a default was registered, is the
					// call served locally instead; the reply is then not read.
					if(!ret && getDefaultImpl() != null)
					{
						 return getDefaultImpl().readGpioInput();
					}
					reply.readException();
					// Any non-zero int counts as true, so a reply of 1 yields true and 0 yields
					// false.
					ret = (0 != reply.readInt()); 
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				return ret;
			}
			
			/** Remote invocation. */
			@Override public boolean readGpioOutput() throws android.os.RemoteException
			{
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				
				boolean ret = false;
				
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					ret = mRemote.transact(Stub.TRANSACTION_readGpioOutput, data, reply, 0);
					if(!ret && getDefaultImpl() != null)
					{
						return getDefaultImpl().readGpioOutput();
					}
					reply.readException();
					ret = (0 != reply.readInt()); 
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				
				return ret;
			}
			
			/** Remote invocation. */
			@Override public void setGpioOutputOn() throws android.os.RemoteException
			{
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_setGpioOutputOn, data, reply, 0);
					if(!_status && getDefaultImpl() != null)
					{
						getDefaultImpl().setGpioOutputOn();
						return;
					}
					// Void calls read only the exception header, so an exception written by the
					// remote side is rethrown to this caller.
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			/** Remote invocation. */
			@Override public void setGpioOutputOff() throws android.os.RemoteException
			{
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_setGpioOutputOff, data, reply, 0);
					if(!_status && getDefaultImpl() != null)
					{
						getDefaultImpl().setGpioOutputOff();
						return;
					}
					reply.readException();
				}
				finally
				{
					reply.recycle();
	        		data.recycle();
	        	}
	    	}

			/** Default implementation, used when the remote transaction is not handled. */
			public static com.tools.android10.gpio.IGpioService sDefaultImpl;
		}
		
		/** Sets the default implementation. */
		public static boolean setDefaultImpl(com.tools.android10.gpio.IGpioService impl)
		{
	        // A second registration throws even when the new value is null, while a first call
	        // with null stores nothing and returns false.
	        if(IGpioService.Stub.Proxy.sDefaultImpl != null)
	      	throw new IllegalStateException("setDefaultImpl() called twice");
	        else if(impl != null)
	      	{
				IGpioService.Stub.Proxy.sDefaultImpl = impl;
				return true;
	      	}
	        
	        return false;
	    }
	    
		/** Gets the default implementation. */
		public static com.tools.android10.gpio.IGpioService getDefaultImpl()
		{
	      	// Returns null until setDefaultImpl has stored an implementation.
	      	return IGpioService.Stub.Proxy.sDefaultImpl;
		}
	}
	
	
	/** Default implementation that does nothing. */
	class Default implements com.tools.android10.gpio.IGpioService
	{
		/** Always returns false. */
		@Override public boolean readGpioInput() throws android.os.RemoteException
		{
			// As a fallback, both reads report false and both setters do nothing.
			return false;
		}
		
		/** Always returns false. */
		@Override public boolean readGpioOutput() throws android.os.RemoteException
		{
			return false;
		}

		/** Does nothing. */
		@Override public void setGpioOutputOn() throws android.os.RemoteException
		{
		}

		/** Does nothing. */
		@Override public void setGpioOutputOff() throws android.os.RemoteException
		{
		}
		
		@Override
		public android.os.IBinder asBinder()
		{
			return null;
		}
	}
}
