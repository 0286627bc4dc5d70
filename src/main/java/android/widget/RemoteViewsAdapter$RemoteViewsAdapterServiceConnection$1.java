/*
 * Completes a RemoteViewsAdapter's binding once its service connection is up, reading and calling
 * the adapter's private members through ReflectionHelpers. If a data-set change was requested
 * before the connection, it replays that change. Otherwise it lets the factory load data if it has
 * not been created yet, refreshes the temporary metadata, and posts the nested runnable to the
 * main queue, where the cache commit and callback notification happen. Unless the factory throws
 * RemoteException, it then schedules a deferred unbind and marks the connection as connected and
 * no longer connecting. The constructor and run() dispatch through call sites cached in Linkage,
 * and __robo_data__ is filled before the constructor body is linked.
 */
package android.widget;

import android.os.RemoteException;
import android.util.Log;

import com.android.internal.widget.IRemoteViewsFactory;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs once the remote adapter service is connected and finishes the
 * initialization of the adapter.
 */
public class RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1 implements Runnable, ShadowedObject {
	/**
	 * Shadow data, filled once by $$robo$init and returned by $$robo$getData.
	 */
	public Object __robo_data__;

	/**
	 * Constructor body reached through the constructor call site; the connection is typed Object,
	 * so it is only touched through reflection.
	 */
	private void $$robo$$android_widget_RemoteViewsAdapter_RemoteViewsAdapterServiceConnection_1$__constructor__(Object remoteViewsAdapterServiceConnection, android.widget.RemoteViewsAdapter adapter) {
		this.connection = remoteViewsAdapterServiceConnection;
		this.adapter = adapter;
	}

	/**
	 * Used only to set the mIsConnected and mIsConnecting fields at the end of run.
	 */
	Object connection;

	android.widget.RemoteViewsAdapter adapter;

	/**
	 * Run body reached through the run call site; each branch reads adapter state at run time, not
	 * at construction.
	 */
	private final void $$robo$$android_widget_RemoteViewsAdapter_RemoteViewsAdapterServiceConnection_1$run() {
		// The field value is unboxed, so a null mNotifyDataSetChangedAfterOnServiceConnected would
		// throw NullPointerException here, before any flags change.
		if (ReflectionHelpers.<Boolean>getField(this.adapter, "mNotifyDataSetChangedAfterOnServiceConnected")) {
			// The widget has been requested to update while we were
			// waiting to be
			// reconnected, update the connection now that we're bound.
			ReflectionHelpers.callInstanceMethod(this.adapter, "onNotifyDataSetChanged");
		} else {
			// "Complete" the binding to the remote adapter after
			// being connected with the RemoteViewsFactory.
			IRemoteViewsFactory factory = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(this.adapter, "mServiceConnection"), "getRemoteViewsFactory");
			try {
				// onDataSetChanged is called only for a factory that reports it is not yet
				// created. A null factory throws NullPointerException here, and the
				// RuntimeException handler below catches it.
				if (!factory.isCreated()) {
					factory.onDataSetChanged();
				}
			} catch (RemoteException e) {
				Log.e("RemoteViewsAdapter", "Error notifying factory of data set changed in " + "onServiceConnected(): " + e.getMessage());
				// A RemoteException ends run early, so metadata is not refreshed, nothing is
				// posted, no unbind is scheduled and both connection flags keep their old values.
				return;
			} catch (java.lang.RuntimeException e) {
				// Other runtime failures are only logged; the metadata refresh, post, unbind
				// scheduling and flag updates still happen.
				Log.e("RemoteViewsAdapter", "Error notifying factory of data set changed in " + "onServiceConnected(): " + e.getMessage());
			}
			// Gathers the temporary metadata that the posted runnable later commits, so it must
			// happen before the post.
			ReflectionHelpers.callInstanceMethod(this.adapter, "updateTemporaryMetaData");
			// The nested runnable runs later on the thread of the mMainQueue handler, not here;
			// passing this lets it reach the same adapter.
			ReflectionHelpers.<android.os.Handler>getField(this.adapter, "mMainQueue").post(new RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1(this));
		}
		// Reached from both branches; only the RemoteException return skips it.
		ReflectionHelpers.callInstanceMethod(this.adapter, "enqueueDeferredUnbindServiceMessage");
		// The flags change last, so code that checks them sees the connection as complete only
		// after the adapter has been updated.
		ReflectionHelpers.setField(this.connection, "mIsConnected", true);
		ReflectionHelpers.setField(this.connection, "mIsConnecting", false);
	}

	/**
	 * Forwards both arguments unchanged to the $$robo$$ constructor body.
	 */
	private void __constructor__(Object remoteViewsAdapterServiceConnection, android.widget.RemoteViewsAdapter remoteViewsAdapter) {
		$$robo$$android_widget_RemoteViewsAdapter_RemoteViewsAdapterServiceConnection_1$__constructor__(remoteViewsAdapterServiceConnection, remoteViewsAdapter);
	}

	public RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1(Object connection, RemoteViewsAdapter adapter) {
		super();
		// Shadow data is set before the linked constructor body stores the connection and adapter.
		$$robo$init();

		linkConstructor(this,connection,adapter);


	}

    @Override
    public void run() {
        // The body that actually runs is the target installed in cell 3 on first use.
        linkRun(this);
    }

    /**
     * Leaves connection and adapter null, so running such an instance fails at the first adapter
     * access.
     */
    public RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1() {
        $$robo$init();
    }

	/**
	 * The null guard initializes once per instance, unless linkInitializing returns null, in which
	 * case the next call retries.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = linkInitializing(this);
		}

	}

	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}

	
    /**
     * Cell 0 holds the constructor call site; its first build also fills cells 1 and 2 through the
     * handle helpers.
     */
    private static void linkConstructor(final RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1 receiver, final Object connection, final RemoteViewsAdapter adapter) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError error) {
                // Caching the error means every later construction rethrows the same LinkageError
                // without linking again.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            final MethodHandle target = ((CallSite)linkage.get()).getTarget();
            target.invokeExact(receiver, connection, adapter);
        }
        catch (Throwable throwable) {
            // Passes through whatever the target throws, checked exceptions included, with no
            // wrapping.
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Cell 1 shares one bootstrap handle between the constructor and run sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Converts the reflective exception so it can be stored and rethrown as a
                // LinkageError.
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType bootstrapType() {
        final Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
        return MethodType.methodType(CallSite.class, types);
    }
    
    /**
     * Site type (this class, Object, RemoteViewsAdapter) returning void; site() checks the target
     * against it exactly.
     */
    private static MethodType constructorType() {
        final Class<?>[] types = { RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1.class, Object.class, RemoteViewsAdapter.class };
        return MethodType.methodType(Void.TYPE, types);
    }
    
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial binds the private body and prepends the receiver, turning (Object,
                // RemoteViewsAdapter)void into the constructorType signature.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1.class, "$$robo$$android_widget_RemoteViewsAdapter_RemoteViewsAdapterServiceConnection_1$__constructor__", constructorHandleType(), RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType constructorHandleType() {
        final Class<?>[] types = { Object.class, RemoteViewsAdapter.class };
        return MethodType.methodType(Void.TYPE, types);
    }
    
    /**
     * Cell 3 holds the run call site, built on first use with the handle from cell 4.
     */
    private static void linkRun(final RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1 receiver) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            final MethodHandle target = ((CallSite)linkage.get()).getTarget();
            target.invokeExact(receiver);
        }
        catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }
    
    private static MethodType runType() {
        final Class<?>[] types = { RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1.class };
        return MethodType.methodType(Void.TYPE, types);
    }
    
    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // The bound body is ()void; with the prepended receiver it matches runType's (this
                // class)void.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1.class, "$$robo$$android_widget_RemoteViewsAdapter_RemoteViewsAdapterServiceConnection_1$run", runHandleType(), RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType runHandleType() {
        final Class<?>[] types = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, types);
    }
    
    /**
     * Cell 5 holds the initializing site, built with bootstrapInit and no default target handle.
     */
    private static Object linkInitializing(final RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1 receiver) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            final MethodHandle target = ((CallSite)linkage.get()).getTarget();
            // The Object returned by the target becomes this instance's __robo_data__.
            return target.invokeExact(receiver);
        }
        catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Cell 6 caches the bootstrapInit handle, whose type is (Lookup, String, MethodType) returning
     * CallSite.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType bootstrapInitType() {
        final Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, types);
    }
    
    private static MethodType initializingType() {
        final Class<?>[] types = { RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1.class };
        return MethodType.methodType(Object.class, types);
    }
    
    /**
     * Per-class store of link results: 0 constructor site, 1 bootstrap, 2 constructor handle, 3
     * run site, 4 run handle, 5 initializing site, 6 bootstrapInit.
     */
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // First writer wins; threads that lose the race read back and use the entry already
            // stored.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }
        
        /**
         * An entry holds either a value or an error; an error is rethrown on every read.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap with (lookup, name, type, ...) and accepts only a CallSite whose
         * target type equals args[2].
         */
        static Object site(final MethodHandle boot, final Object... args) {
            try {
                final Object site = boot.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        /**
         * Rejects a bootstrap without a leading Lookup parameter, then converts its result to the
         * class given in args[2].
         */
        static Object constant(final MethodHandle boot, final Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException cause) {
            // A LinkageError already present as the cause is returned as is; otherwise the
            // exception type selects IllegalAccessError, NoSuchMethodError, NoSuchFieldError or
            // IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }
        
        /**
         * T is inferred as RuntimeException at the call sites, so any Throwable is rethrown
         * without being declared.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T)throwable;
        }
        
        static {
            cells = new AtomicReferenceArray(7);
        }
    }
}
