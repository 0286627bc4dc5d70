/*
 * Defines a binder interface with two one-way calls, startSync and cancelSync, plus a Stub that
 * receives them and a Proxy that sends them. A caller turns an IBinder into the interface with
 * asInterface, which gives back the local Stub when the binder holds one and otherwise wraps it in
 * a Proxy. Proxy methods write an interface token, the sync context's binder and an optional
 * Bundle into a Parcel and transact, and Stub's onTransact reads them back in the same order and
 * calls the abstract methods. Every public method, constructor and per-instance init hands off to
 * a private static link method that, on first use, asks an InvokeDynamicSupport bootstrap method
 * for a CallSite, passing the matching private $$robo$$ method as the handle. The results are
 * cached in Linkage$'s 25 shared cells, each tied to one fixed index.
 */
package android.content;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Proxy sends both calls with FLAG_ONEWAY, so transact does not wait for the receiver and neither
 * call yields a result.
 */
public interface IAnonymousSyncAdapter extends android.os.IInterface {
  void startSync(android.content.ISyncContext syncContext, android.os.Bundle extras)
      throws android.os.RemoteException;

  void cancelSync(android.content.ISyncContext syncContext) throws android.os.RemoteException;

  /**
   * Receiving side: a concrete subclass supplies startSync and cancelSync, and onTransact decodes
   * incoming parcels into calls on them.
   */
  abstract static class Stub extends android.os.Binder implements IAnonymousSyncAdapter, ShadowedObject {
    /**
     * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface on this
     * binder returns the Stub itself; asInterface relies on that to skip the Proxy for a binder in
     * the same process.
     */
    private final void $$robo$$android_content_IAnonymousSyncAdapter_Stub$__constructor__() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Three outcomes: a null binder gives null; a binder whose local interface under DESCRIPTOR is
     * an IAnonymousSyncAdapter gives that object; any other binder, including one whose local
     * interface is absent, gets wrapped in a new Proxy.
     */
    private static final IAnonymousSyncAdapter $$robo$$android_content_IAnonymousSyncAdapter_Stub$asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IAnonymousSyncAdapter))) {
        return ((IAnonymousSyncAdapter)iin);
      }
      return new Proxy(obj);
    }

    private final android.os.IBinder $$robo$$android_content_IAnonymousSyncAdapter_Stub$asBinder() {
      return this;
    }

    /**
     * The read order here must mirror what Proxy writes: interface token, strong binder, then an
     * int flag followed by a Bundle only when the flag is nonzero.
     */
    private final boolean $$robo$$android_content_IAnonymousSyncAdapter_Stub$onTransact(int code,
        android.os.Parcel data, android.os.Parcel reply, int flags)
        throws android.os.RemoteException {
      Object _arg0;
      Object _arg1;
      switch (code) {
        case 1:
          {
            // enforceInterface checks the token that Proxy wrote with writeInterfaceToken against
            // DESCRIPTOR before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            _arg0 = ISyncContext.Stub.asInterface(data.readStrongBinder());
            // The int is a presence flag: Proxy writes 1 and then the Bundle for non-null extras,
            // or writes 0 alone for null, which becomes a null Bundle here.
            if ((0 != data.readInt())) {
              _arg1 = Bundle.CREATOR.createFromParcel(data);
            } else {
              _arg1 = null;
            }
            // Nothing goes into reply because the sender transacts one-way and passes no reply
            // parcel.
            this.startSync(((ISyncContext) _arg0), ((Bundle) _arg1));
            return true;
          }
        case 2:
          {
            data.enforceInterface(DESCRIPTOR);
            _arg0 = ISyncContext.Stub.asInterface(data.readStrongBinder());
            this.cancelSync(((ISyncContext) _arg0));
            return true;
          }
        // INTERFACE_TRANSACTION asks which interface this binder implements; the answer is
        // DESCRIPTOR.
        case INTERFACE_TRANSACTION:
          {
            reply.writeString(DESCRIPTOR);
            return true;
          }
      }
      // Codes other than 1, 2 and INTERFACE_TRANSACTION go to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }

    private void __constructor__() {
      $$robo$$android_content_IAnonymousSyncAdapter_Stub$__constructor__();
    }

    /**
     * $$robo$init runs before the constructor body is linked and invoked, so __robo_data__ is
     * filled before attachInterface runs.
     */
    public Stub() {
      $$robo$init();
      linkConstructor(this);
    }

    /**
     * Static, so it links through the static bootstrap and a call site with no receiver parameter.
     */
    public static IAnonymousSyncAdapter asInterface(android.os.IBinder binder) {
        return linkAsInterface(binder);
    }

    public android.os.IBinder asBinder() {
        return linkAsBinder(this);
    }

    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
        throws android.os.RemoteException {
        return linkOnTransact(this, code, data, reply, flags);
    }

    /**
     * The null check means only the first call per instance links and stores a value; later calls
     * keep it.
     */
    protected void $$robo$init() {
      if (__robo_data__ == null) {__robo_data__ = linkInitializing(this);}
    }

    public Object __robo_data__;
    public Object $$robo$getData() {return this.__robo_data__;}
    /**
     * FIRST_CALL_TRANSACTION is 1 in Android, so these are 1 and 2, matching the literal case
     * labels in onTransact; changing one side without the other sends calls to the wrong method.
     */
    static int TRANSACTION_startSync = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static int TRANSACTION_cancelSync = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    /**
     * Used by both Proxy, which writes it as the token, and Stub, which enforces it and registers
     * under it, so both ends must agree on this string.
     */
    private static String DESCRIPTOR = "android.content.IAnonymousSyncAdapter";
    /**
     * Uses cell 0. When the cell is empty it builds the call site; a LinkageError from building is
     * kept in the cell, so every later call rethrows that same error instead of retrying.
     */
    private static void linkConstructor(IAnonymousSyncAdapter.Stub stub) {
        Linkage$ linkage = Linkage$.cells.get(0);
        if ((linkage == null)) {
            try {
              // The site type is (Stub)void, while the handle is found from the no-argument
              // method; findSpecial adds the receiver as the first parameter, so the handle's type
              // is also (Stub)void and the type check in Linkage$.site passes.
              linkage = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError error) {
              linkage = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the argument and return types to match the site type exactly; anything
        // the target throws, checked or not, is rethrown unchanged through pass.
        try {
          ((CallSite)linkage.get()).getTarget().invokeExact(stub);
        } catch (Throwable thrown) {
          throw Linkage$.pass(thrown);
        }
    }
    /**
     * Cell 1 holds InvokeDynamicSupport.bootstrap, shared by the constructor, asBinder and
     * onTransact sites in cells 0, 6 and 8.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if ((linkage == null)) {
            try {
              linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
              // A reflective failure such as a missing method is converted to the matching
              // LinkageError so it can be kept in the cell and rethrown like any other link
              // failure.
              linkage = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
              linkage = Linkage$.keep(1, null, error);
            }
        }
        return ((MethodHandle)linkage.get());
    }
    /**
     * The parameters line up with what the link methods pass to Linkage$.site: lookup, method
     * name, site type, target handle.
     */
    private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup .class, String .class, MethodType .class, MethodHandle .class };
      return MethodType.methodType(CallSite.class, parameters);
    }
    /**
     * The receiver is an explicit first parameter because the call site is invoked as a static
     * call taking the Stub.
     */
    private static MethodType constructorType() {
      Class<?>[] parameters = new Class<?>[] { IAnonymousSyncAdapter.Stub.class };
      return MethodType.methodType(void.class, parameters);
    }
    private static MethodHandle constructorHandle() {
        Linkage$ linkage = Linkage$.cells.get(2);
        if ((linkage == null)) {
            try {
              // findSpecial with Stub as the special caller binds exactly this private method with
              // no virtual dispatch; its ()void type gains the receiver and becomes (Stub)void.
              linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(IAnonymousSyncAdapter.Stub.class, "$$robo$$android_content_IAnonymousSyncAdapter_Stub$__constructor__", noArgsVoidType(), IAnonymousSyncAdapter.Stub .class), null);
            } catch (ReflectiveOperationException error) {
              linkage = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
              linkage = Linkage$.keep(2, null, error);
            }
        }
        return ((MethodHandle)linkage.get());
    }
    private static MethodType noArgsVoidType() {
      Class<?>[] parameters = new Class<?>[0];
      return MethodType.methodType(void.class, parameters);
    }
    /**
     * Cell 3. Unlike the instance sites this one uses the static bootstrap, and its site type
     * (IBinder)IAnonymousSyncAdapter has no receiver.
     */
    private static IAnonymousSyncAdapter linkAsInterface(IBinder binder) {
        Linkage$ linkage = Linkage$.cells.get(3);
        if ((linkage == null)) {
            try {
              linkage = Linkage$.keep(3, Linkage$.site(bootstrapStaticHandle(), MethodHandles.lookup(), "asInterface", asInterfaceType(), asInterfaceHandle()), null);
            } catch (LinkageError error) {
              linkage = Linkage$.keep(3, null, error);
            }
        }
        try {
          return ((IAnonymousSyncAdapter)((CallSite)linkage.get()).getTarget().invokeExact(binder));
        } catch (Throwable thrown) {
          throw Linkage$.pass(thrown);
        }
    }
    /**
     * Cell 4 holds InvokeDynamicSupport.bootstrapStatic, which takes the same four parameter types
     * as bootstrap.
     */
    private static MethodHandle bootstrapStaticHandle() {
        Linkage$ linkage = Linkage$.cells.get(4);
        if ((linkage == null)) {
            try {
              linkage = Linkage$.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
              linkage = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
              linkage = Linkage$.keep(4, null, error);
            }
        }
        return ((MethodHandle)linkage.get());
    }
    private static MethodType asInterfaceType() {
      Class<?>[] parameters = new Class<?>[] { IBinder.class };
      return MethodType.methodType(IAnonymousSyncAdapter.class, parameters);
    }
    private static MethodHandle asInterfaceHandle() {
        Linkage$ linkage = Linkage$.cells.get(5);
        if ((linkage == null)) {
            try {
              // findStatic adds no receiver, so the handle's type equals asInterfaceType exactly,
              // as Linkage$.site requires.
              linkage = Linkage$.keep(5, MethodHandles.lookup().findStatic(IAnonymousSyncAdapter.Stub.class, "$$robo$$android_content_IAnonymousSyncAdapter_Stub$asInterface", asInterfaceType()), null);
            } catch (ReflectiveOperationException error) {
              linkage = Linkage$.keep(5, null, Linkage$.failure(error));
            } catch (LinkageError error) {
              linkage = Linkage$.keep(5, null, error);
            }
        }
        return ((MethodHandle)linkage.get());
    }
    /**
     * Cell 6, with the target found in cell 7; the site type (Stub)IBinder again comes from the
     * receiver plus the method's ()IBinder.
     */
    private static IBinder linkAsBinder(IAnonymousSyncAdapter.Stub stub) {
        Linkage$ linkage = Linkage$.cells.get(6);
        if ((linkage == null)) {
            try {
              linkage = Linkage$.keep(6, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "asBinder", asBinderType(), asBinderHandle()), null);
            } catch (LinkageError error) {
              linkage = Linkage$.keep(6, null, error);
            }
        }
        try {
          return ((IBinder)((CallSite)linkage.get()).getTarget().invokeExact(stub));
        } catch (Throwable thrown) {
          throw Linkage$.pass(thrown);
        }
    }
    private static MethodType asBinderType() {
      Class<?>[] parameters = new Class<?>[] { IAnonymousSyncAdapter.Stub.class };
      return MethodType.methodType(IBinder.class, parameters);
    }
    private static MethodHandle asBinderHandle() {
        Linkage$ linkage = Linkage$.cells.get(7);
        if ((linkage == null)) {
            try {
              linkage = Linkage$.keep(7, MethodHandles.lookup().findSpecial(IAnonymousSyncAdapter.Stub.class, "$$robo$$android_content_IAnonymousSyncAdapter_Stub$asBinder", noArgsBinderType(), IAnonymousSyncAdapter.Stub .class), null);
            } catch (ReflectiveOperationException error) {
              linkage = Linkage$.keep(7, null, Linkage$.failure(error));
            } catch (LinkageError error) {
              linkage = Linkage$.keep(7, null, error);
            }
        }
        return ((MethodHandle)linkage.get());
    }
    private static MethodType noArgsBinderType() {
      Class<?>[] parameters = new Class<?>[0];
      return MethodType.methodType(IBinder.class, parameters);
    }
    /**
     * Cell 8, with the target in cell 9. The boolean cast and the five argument types must match
     * (Stub,int,Parcel,Parcel,int)boolean exactly, or invokeExact throws WrongMethodTypeException.
     */
    private static boolean linkOnTransact(IAnonymousSyncAdapter.Stub stub, int code, Parcel data, Parcel reply, int flags) {
        Linkage$ linkage = Linkage$.cells.get(8);
        if ((linkage == null)) {
            try {
              linkage = Linkage$.keep(8, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onTransact", onTransactSiteType(), onTransactHandle()), null);
            } catch (LinkageError error) {
              linkage = Linkage$.keep(8, null, error);
            }
        }
        try {
          return ((boolean)((CallSite)linkage.get()).getTarget().invokeExact(stub, code, data, reply, flags));
        } catch (Throwable thrown) {
          throw Linkage$.pass(thrown);
        }
    }
    private static MethodType onTransactSiteType() {
      // Integer.TYPE and Boolean.TYPE are the primitive int and boolean classes, not their
      // wrappers, which invokeExact distinguishes.
      Class<?>[] parameters = new Class<?>[] { IAnonymousSyncAdapter.Stub.class, Integer.TYPE, Parcel.class, Parcel.class, Integer.TYPE };
      return MethodType.methodType(Boolean.TYPE, parameters);
    }
    private static MethodHandle onTransactHandle() {
        Linkage$ linkage = Linkage$.cells.get(9);
        if ((linkage == null)) {
            try {
              // onTransactType has no receiver; findSpecial prepends Stub so the handle matches
              // onTransactSiteType.
              linkage = Linkage$.keep(9, MethodHandles.lookup().findSpecial(IAnonymousSyncAdapter.Stub.class, "$$robo$$android_content_IAnonymousSyncAdapter_Stub$onTransact", onTransactType(), IAnonymousSyncAdapter.Stub.class), null);
            } catch (ReflectiveOperationException error) {
              linkage = Linkage$.keep(9, null, Linkage$.failure(error));
            } catch (LinkageError error) {
              linkage = Linkage$.keep(9, null, error);
            }
        }
        return ((MethodHandle)linkage.get());
    }
    private static MethodType onTransactType() {
      Class<?>[] parameters = new Class<?>[] { Integer.TYPE, Parcel.class, Parcel.class, Integer.TYPE };
      return MethodType.methodType(Boolean.TYPE, parameters);
    }
    /**
     * Cell 10. This site uses bootstrapInit and passes no target handle; whatever its target
     * returns for the instance becomes __robo_data__.
     */
    private static Object linkInitializing(IAnonymousSyncAdapter.Stub stub) {
        Linkage$ linkage = Linkage$.cells.get(10);
        if ((linkage == null)) {
            try {
              // With only three trailing arguments, index 2 is still the MethodType, so the type
              // check in Linkage$.site works the same for this site.
              linkage = Linkage$.keep(10, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
              linkage = Linkage$.keep(10, null, error);
            }
        }
        try {
          return ((Object)((CallSite)linkage.get()).getTarget().invokeExact(stub));
        } catch (Throwable thrown) {
          throw Linkage$.pass(thrown);
        }
    }
    /**
     * Cell 11 holds InvokeDynamicSupport.bootstrapInit, whose type lacks the MethodHandle
     * parameter the other bootstraps take.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage$ linkage = Linkage$.cells.get(11);
        if ((linkage == null)) {
            try {
              linkage = Linkage$.keep(11, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
              linkage = Linkage$.keep(11, null, Linkage$.failure(error));
            } catch (LinkageError error) {
              linkage = Linkage$.keep(11, null, error);
            }
        }
        return ((MethodHandle)linkage.get());
    }
    private static MethodType bootstrapInitType() {
      Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup .class, String .class, MethodType .class };
      return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType initializingType() {
      Class<?>[] parameters = new Class<?>[] { IAnonymousSyncAdapter.Stub.class };
      return MethodType.methodType(Object.class, parameters);
    }
    /**
     * Sending side: holds the remote binder and turns each call into a one-way transaction. Its
     * sites use cells 12 through 24, separate from Stub's 0 through 11.
     */
    private static class Proxy implements IAnonymousSyncAdapter, ShadowedObject {
      private final void $$robo$$android_content_IAnonymousSyncAdapter_Stub_Proxy$__constructor__(android.os.IBinder remote) {
          this.mRemote = remote;
      }

      private final android.os.IBinder $$robo$$android_content_IAnonymousSyncAdapter_Stub_Proxy$asBinder() {
          return mRemote;
      }

      private final String $$robo$$android_content_IAnonymousSyncAdapter_Stub_Proxy$getInterfaceDescriptor() {
          return DESCRIPTOR;
      }

      /**
       * The parcel layout written here must match the order Stub.onTransact reads for code 1.
       */
      private final void $$robo$$android_content_IAnonymousSyncAdapter_Stub_Proxy$startSync(android.content.ISyncContext syncContext, android.os.Bundle extras)
              throws android.os.RemoteException {
          android.os.Parcel _data = android.os.Parcel.obtain();
          try {
              _data.writeInterfaceToken(DESCRIPTOR);
              // A null sync context is sent as a null binder rather than raising an exception
              // here.
              _data.writeStrongBinder((((syncContext != null)) ? (syncContext.asBinder()) : (null)));
              // Worked case: extras null writes just 0; extras present writes 1 then the Bundle,
              // and the receiver rebuilds it through Bundle.CREATOR.
              if ((extras != null)) {
                  _data.writeInt(1);
                  extras.writeToParcel(_data, 0);
              } else {
                  _data.writeInt(0);
              }
              // FLAG_ONEWAY with a null reply parcel: transact does not wait for the receiver, so
              // nothing is read back.
              mRemote.transact(Stub.TRANSACTION_startSync, _data, null, android.os.IBinder.FLAG_ONEWAY);
          } finally {
              // Recycling in finally returns the obtained parcel even when transact throws.
              _data.recycle();
          }
      }

      /**
       * Same layout as startSync minus the Bundle flag, matching Stub's reading for code 2.
       */
      private final void $$robo$$android_content_IAnonymousSyncAdapter_Stub_Proxy$cancelSync(android.content.ISyncContext syncContext)
              throws android.os.RemoteException {
          android.os.Parcel _data = android.os.Parcel.obtain();
          try {
              _data.writeInterfaceToken(DESCRIPTOR);
              _data.writeStrongBinder((((syncContext != null)) ? (syncContext.asBinder()) : (null)));
              mRemote.transact(Stub.TRANSACTION_cancelSync, _data, null,
                      android.os.IBinder.FLAG_ONEWAY);
          } finally {
              _data.recycle();
          }
      }

      private void __constructor__(android.os.IBinder remote) {
          $$robo$$android_content_IAnonymousSyncAdapter_Stub_Proxy$__constructor__(remote);
      }

      /**
       * As in Stub, the per-instance init runs before the linked constructor body stores remote
       * into mRemote.
       */
      public Proxy(android.os.IBinder remote) {
          super();
          $$robo$init();
          linkProxyConstructor(this, remote);
      }

      @Override
      public android.os.IBinder asBinder() {
          return linkProxyAsBinder(this);
      }

      public String getInterfaceDescriptor() {
          return linkGetInterfaceDescriptor(this);
      }

      @Override
      public void startSync(android.content.ISyncContext syncContext, android.os.Bundle extras)
              throws android.os.RemoteException {
          linkProxyStartSync(this, syncContext, extras);
      }

      @Override
      public void cancelSync(android.content.ISyncContext syncContext)
              throws android.os.RemoteException {
          linkProxyCancelSync(this, syncContext);
      }

      /**
       * Runs only the per-instance init; mRemote is left null, so asBinder returns null for an
       * instance built this way.
       */
      public Proxy() {
          $$robo$init();
      }

      /**
       * Proxy's own override, linking through cells 23 and 24 instead of Stub's initializing site.
       */
      protected void $$robo$init() {
        if (__robo_data__ == null) {__robo_data__ = linkProxyInitializing(this);}
      }

      private android.os.IBinder mRemote;
      public Object __robo_data__;
      public Object $$robo$getData() {return this.__robo_data__;}
      /**
       * Cell 12, with the target in cell 14; the site type is (Proxy,IBinder)void and the call
       * passes both values exactly.
       */
      private static void linkProxyConstructor(IAnonymousSyncAdapter.Stub.Proxy proxy, IBinder remote) {
          Linkage$ linkage = Linkage$.cells.get(12);
          if ((linkage == null)) {
              try {
                linkage = Linkage$.keep(12, Linkage$.site(proxyBootstrapHandle(), MethodHandles.lookup(), "__constructor__", proxyConstructorSiteType(), proxyConstructorHandle()), null);
              } catch (LinkageError error) {
                linkage = Linkage$.keep(12, null, error);
              }
          }
          try {
            ((CallSite)linkage.get()).getTarget().invokeExact(proxy, remote);
          } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
          }
      }
      /**
       * Cell 13 looks up the same InvokeDynamicSupport.bootstrap as Stub's cell 1 but caches it
       * separately.
       */
      private static MethodHandle proxyBootstrapHandle() {
          Linkage$ linkage = Linkage$.cells.get(13);
          if ((linkage == null)) {
              try {
                linkage = Linkage$.keep(13, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", proxyBootstrapType()), null);
              } catch (ReflectiveOperationException error) {
                linkage = Linkage$.keep(13, null, Linkage$.failure(error));
              } catch (LinkageError error) {
                linkage = Linkage$.keep(13, null, error);
              }
          }
          return ((MethodHandle)linkage.get());
      }
      private static MethodType proxyBootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup .class, String .class, MethodType .class, MethodHandle .class };
        return MethodType.methodType(CallSite.class, parameters);
      }
      private static MethodType proxyConstructorSiteType() {
        Class<?>[] parameters = new Class<?>[] { IAnonymousSyncAdapter.Stub.Proxy.class, IBinder.class };
        return MethodType.methodType(void.class, parameters);
      }
      private static MethodHandle proxyConstructorHandle() {
          Linkage$ linkage = Linkage$.cells.get(14);
          if ((linkage == null)) {
              try {
                // The private constructor body has type (IBinder)void; findSpecial with Proxy as
                // caller adds the receiver, giving (Proxy,IBinder)void.
                linkage = Linkage$.keep(14, MethodHandles.lookup().findSpecial(IAnonymousSyncAdapter.Stub.Proxy.class, "$$robo$$android_content_IAnonymousSyncAdapter_Stub_Proxy$__constructor__", proxyConstructorType(), IAnonymousSyncAdapter.Stub.Proxy .class), null);
              } catch (ReflectiveOperationException error) {
                linkage = Linkage$.keep(14, null, Linkage$.failure(error));
              } catch (LinkageError error) {
                linkage = Linkage$.keep(14, null, error);
              }
          }
          return ((MethodHandle)linkage.get());
      }
      private static MethodType proxyConstructorType() {
        Class<?>[] parameters = new Class<?>[] { IBinder.class };
        return MethodType.methodType(void.class, parameters);
      }
      /**
       * Cell 15, with the target in cell 16; the site returns mRemote through the private asBinder
       * body.
       */
      private static IBinder linkProxyAsBinder(IAnonymousSyncAdapter.Stub.Proxy proxy) {
          Linkage$ linkage = Linkage$.cells.get(15);
          if ((linkage == null)) {
              try {
                linkage = Linkage$.keep(15, Linkage$.site(proxyBootstrapHandle(), MethodHandles.lookup(), "asBinder", proxyAsBinderSiteType(), proxyAsBinderHandle()), null);
              } catch (LinkageError error) {
                linkage = Linkage$.keep(15, null, error);
              }
          }
          try {
            return ((IBinder)((CallSite)linkage.get()).getTarget().invokeExact(proxy));
          } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
          }
      }
      private static MethodType proxyAsBinderSiteType() {
        Class<?>[] parameters = new Class<?>[] { IAnonymousSyncAdapter.Stub.Proxy.class };
        return MethodType.methodType(IBinder.class, parameters);
      }
      private static MethodHandle proxyAsBinderHandle() {
          Linkage$ linkage = Linkage$.cells.get(16);
          if ((linkage == null)) {
              try {
                linkage = Linkage$.keep(16, MethodHandles.lookup().findSpecial(IAnonymousSyncAdapter.Stub.Proxy.class, "$$robo$$android_content_IAnonymousSyncAdapter_Stub_Proxy$asBinder", proxyNoArgsBinderType(), IAnonymousSyncAdapter.Stub.Proxy .class), null);
              } catch (ReflectiveOperationException error) {
                linkage = Linkage$.keep(16, null, Linkage$.failure(error));
              } catch (LinkageError error) {
                linkage = Linkage$.keep(16, null, error);
              }
          }
          return ((MethodHandle)linkage.get());
      }
      private static MethodType proxyNoArgsBinderType() {
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(IBinder.class, parameters);
      }
      /**
       * Cell 17, with the target in cell 18; the result is always DESCRIPTOR from the private
       * body.
       */
      private static String linkGetInterfaceDescriptor(IAnonymousSyncAdapter.Stub.Proxy proxy) {
          Linkage$ linkage = Linkage$.cells.get(17);
          if ((linkage == null)) {
              try {
                linkage = Linkage$.keep(17, Linkage$.site(proxyBootstrapHandle(), MethodHandles.lookup(), "getInterfaceDescriptor", descriptorSiteType(), descriptorHandle()), null);
              } catch (LinkageError error) {
                linkage = Linkage$.keep(17, null, error);
              }
          }
          try {
            return ((String)((CallSite)linkage.get()).getTarget().invokeExact(proxy));
          } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
          }
      }
      private static MethodType descriptorSiteType() {
        Class<?>[] parameters = new Class<?>[] { IAnonymousSyncAdapter.Stub.Proxy.class };
        return MethodType.methodType(String .class, parameters);
      }
      private static MethodHandle descriptorHandle() {
          Linkage$ linkage = Linkage$.cells.get(18);
          if ((linkage == null)) {
              try {
                linkage = Linkage$.keep(18, MethodHandles.lookup().findSpecial(IAnonymousSyncAdapter.Stub.Proxy.class, "$$robo$$android_content_IAnonymousSyncAdapter_Stub_Proxy$getInterfaceDescriptor", descriptorType(), IAnonymousSyncAdapter.Stub.Proxy .class), null);
              } catch (ReflectiveOperationException error) {
                linkage = Linkage$.keep(18, null, Linkage$.failure(error));
              } catch (LinkageError error) {
                linkage = Linkage$.keep(18, null, error);
              }
          }
          return ((MethodHandle)linkage.get());
      }
      private static MethodType descriptorType() {
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(String .class, parameters);
      }
      /**
       * Cell 19, with the target in cell 20; the site type (Proxy,ISyncContext,Bundle)void must
       * match the three arguments exactly.
       */
      private static void linkProxyStartSync(IAnonymousSyncAdapter.Stub.Proxy proxy, ISyncContext syncContext, Bundle extras) {
          Linkage$ linkage = Linkage$.cells.get(19);
          if ((linkage == null)) {
              try {
                linkage = Linkage$.keep(19, Linkage$.site(proxyBootstrapHandle(), MethodHandles.lookup(), "startSync", startSyncSiteType(), startSyncHandle()), null);
              } catch (LinkageError error) {
                linkage = Linkage$.keep(19, null, error);
              }
          }
          try {
            ((CallSite)linkage.get()).getTarget().invokeExact(proxy, syncContext, extras);
          } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
          }
      }
      private static MethodType startSyncSiteType() {
        Class<?>[] parameters = new Class<?>[] { IAnonymousSyncAdapter.Stub.Proxy.class, ISyncContext.class, Bundle .class };
        return MethodType.methodType(void.class, parameters);
      }
      private static MethodHandle startSyncHandle() {
          Linkage$ linkage = Linkage$.cells.get(20);
          if ((linkage == null)) {
              try {
                linkage = Linkage$.keep(20, MethodHandles.lookup().findSpecial(IAnonymousSyncAdapter.Stub.Proxy.class, "$$robo$$android_content_IAnonymousSyncAdapter_Stub_Proxy$startSync", startSyncType(), IAnonymousSyncAdapter.Stub.Proxy .class), null);
              } catch (ReflectiveOperationException error) {
                linkage = Linkage$.keep(20, null, Linkage$.failure(error));
              } catch (LinkageError error) {
                linkage = Linkage$.keep(20, null, error);
              }
          }
          return ((MethodHandle)linkage.get());
      }
      private static MethodType startSyncType() {
        Class<?>[] parameters = new Class<?>[] { ISyncContext.class, Bundle .class };
        return MethodType.methodType(void.class, parameters);
      }
      /**
       * Cell 21, with the target in cell 22; the same pattern as startSync without the Bundle.
       */
      private static void linkProxyCancelSync(IAnonymousSyncAdapter.Stub.Proxy proxy, ISyncContext syncContext) {
          Linkage$ linkage = Linkage$.cells.get(21);
          if ((linkage == null)) {
              try {
                linkage = Linkage$.keep(21, Linkage$.site(proxyBootstrapHandle(), MethodHandles.lookup(), "cancelSync", cancelSyncSiteType(), cancelSyncHandle()), null);
              } catch (LinkageError error) {
                linkage = Linkage$.keep(21, null, error);
              }
          }
          try {
            ((CallSite)linkage.get()).getTarget().invokeExact(proxy, syncContext);
          } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
          }
      }
      private static MethodType cancelSyncSiteType() {
        Class<?>[] parameters = new Class<?>[] { IAnonymousSyncAdapter.Stub.Proxy.class, ISyncContext.class };
        return MethodType.methodType(void.class, parameters);
      }
      private static MethodHandle cancelSyncHandle() {
          Linkage$ linkage = Linkage$.cells.get(22);
          if ((linkage == null)) {
              try {
                linkage = Linkage$.keep(22, MethodHandles.lookup().findSpecial(IAnonymousSyncAdapter.Stub.Proxy.class, "$$robo$$android_content_IAnonymousSyncAdapter_Stub_Proxy$cancelSync", cancelSyncType(), IAnonymousSyncAdapter.Stub.Proxy .class), null);
              } catch (ReflectiveOperationException error) {
                linkage = Linkage$.keep(22, null, Linkage$.failure(error));
              } catch (LinkageError error) {
                linkage = Linkage$.keep(22, null, error);
              }
          }
          return ((MethodHandle)linkage.get());
      }
      private static MethodType cancelSyncType() {
        Class<?>[] parameters = new Class<?> [] { ISyncContext.class };
        return MethodType.methodType(void.class, parameters);
      }
      /**
       * Cell 23, with the bootstrap in cell 24; the value returned becomes this Proxy's
       * __robo_data__.
       */
      private static Object linkProxyInitializing(IAnonymousSyncAdapter.Stub.Proxy proxy) {
          Linkage$ linkage = Linkage$.cells.get(23);
          if ((linkage == null)) {
              try {
                linkage = Linkage$.keep(23, Linkage$.site(proxyBootstrapInitHandle(), MethodHandles.lookup(), "initializing", proxyInitializingType()), null);
              } catch (LinkageError error) {
                linkage = Linkage$.keep(23, null, error);
              }
          }
          try {
            return ((Object)((CallSite)linkage.get()).getTarget().invokeExact(proxy));
          } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
          }
      }
      private static MethodHandle proxyBootstrapInitHandle() {
          Linkage$ linkage = Linkage$.cells.get(24);
          if ((linkage == null)) {
              try {
                linkage = Linkage$.keep(24, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", proxyBootstrapInitType()), null);
              } catch (ReflectiveOperationException error) {
                linkage = Linkage$.keep(24, null, Linkage$.failure(error));
              } catch (LinkageError error) {
                linkage = Linkage$.keep(24, null, error);
              }
          }
          return ((MethodHandle)linkage.get());
      }
      private static MethodType proxyBootstrapInitType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup .class, String .class, MethodType .class };
        return MethodType.methodType(CallSite.class, parameters);
      }
      private static MethodType proxyInitializingType() {
        Class<?>[] parameters = new Class<?>[] { IAnonymousSyncAdapter.Stub.Proxy.class };
        return MethodType.methodType(Object.class, parameters);
      }
    }
  }

  // Holds lazily linked call sites and method handles, one cell per site; a failed link is kept and rethrown on use.
  static final class Linkage$ {
      /**
       * In every shown call exactly one of the two is non-null: a linked value or the error to
       * rethrow.
       */
      Linkage$ (Object value, LinkageError error) {
          super();
          this.value = value;
          this.error = error;
      }
      /**
       * compareAndSet lets only the first writer fill a cell. If two threads link cell 3 at once,
       * the loser's object is dropped and both get the winner's from cells.get, so all callers
       * share one call site.
       */
      static Linkage$ keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new Linkage$(value, error));
        return cells.get(cell);
      }
      /**
       * A kept error is thrown on every call, so a failed link stays failed for the life of the
       * class.
       */
      Object get() {
          if ((error != null)) {
              throw error;
          }
          return value;
      }
      /**
       * Runs the bootstrap with lookup, name, type and optional handle, then checks that the
       * result is a CallSite whose target type equals the requested type.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
          try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
              throw new ClassCastException();
            }
            // arguments[2] is the MethodType each caller passed after the lookup and name; for
            // example, a site built for (Stub)void fails here if the bootstrap returns a target
            // typed ()void.
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
              throw new WrongMethodTypeException();
            }
            return made;
          } catch (Error error) {
            throw error;
          } catch (Throwable thrown) {
            // Non-Error throwables from the bootstrap are wrapped in BootstrapMethodError, a
            // LinkageError, so they too end up kept in the cell.
            throw new BootstrapMethodError(thrown);
          }
      }
      /**
       * Checks that the bootstrap takes at least two parameters with a Lookup first, runs it, and
       * converts its result to the Class passed at arguments[2] through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
          try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
              throw new BootstrapMethodError();
            }
            return MethodHandles.identity(((Class<?>)arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
          } catch (Error error) {
            throw error;
          } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
          }
      }
      /**
       * Maps reflective failures to LinkageErrors: IllegalAccessException to IllegalAccessError,
       * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and
       * anything else to IncompatibleClassChangeError; a cause that is already a LinkageError is
       * returned as is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
          if ((thrown.getCause() instanceof LinkageError)) {
              return ((LinkageError)thrown.getCause());
          }
          LinkageError link = new IncompatibleClassChangeError(thrown.getMessage());
          if ((thrown instanceof IllegalAccessException)) {
              link = new IllegalAccessError(thrown.getMessage());
          }
          if ((thrown instanceof NoSuchMethodException)) {
              link = new NoSuchMethodError(thrown.getMessage());
          }
          if ((thrown instanceof NoSuchFieldException)) {
              link = new NoSuchFieldError(thrown.getMessage());
          }
          // The new error's cause is the original exception's cause when it has one, otherwise the
          // exception itself, so the underlying reason stays visible.
          link.initCause(((thrown.getCause() == null)?thrown:thrown.getCause()));
          return link;
      }
      // Rethrows any throwable without the compiler requiring it to be declared.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        // The RuntimeException return type is never produced; it lets callers write throw
        // pass(thrown), so the compiler sees the method end without a return value.
        throw (T) thrown;
      }

      /**
       * Set when linking failed; get() throws it instead of returning value.
       */
      final LinkageError error;
      final Object value;
      /**
       * Shared by Stub and Proxy; each index belongs to exactly one site or handle.
       */
      static final AtomicReferenceArray<Linkage$> cells;
      static {
        // 25 cells cover indexes 0 through 24: 0 through 11 for Stub and 12 through 24 for Proxy.
        // A new site needs a fresh index and a larger array.
        cells = new AtomicReferenceArray<>(25);
      }
  }
}
