/*
 * Provides an abstract tagger for socket file descriptors and a process-wide slot that holds the
 * installed tagger. The constructor and every public method are routed through lazily linked call
 * sites instead of calling their bodies directly. Each entry point asks Linkage for a cached
 * CallSite; on first use an InvokeDynamicSupport bootstrap method builds it around a handle to a
 * private body, and the entry point then calls the site's target with invokeExact. Linkage
 * results, failures included, live in one 14-slot atomic array shared by all instances, so each
 * slot is stored once.
 */
package dalvik.system;

import java.io.FileDescriptor;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tags and untags socket file descriptors through a process-wide tagger.
 */
public abstract class SocketTagger implements ShadowedObject {

    /**
     * Per-instance data returned by the initializing call site; the constructor fills it before
     * the constructor body runs, and $$robo$getData exposes it.
     */
    public Object __robo_data__;

    /**
     * Has no initializer, so it holds null until __staticInitializer__ or set assigns it.
     */
    private static SocketTagger tagger;
    static {
        try {
            // Any exception here becomes an ExceptionInInitializerError, which fails class
            // initialization and leaves the class unusable for the rest of the run.
            RobolectricInternals.classInitializing(SocketTagger.class);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private void $$robo$$dalvik_system_SocketTagger$__constructor__() {
    }

    private void __constructor__() {
        // Only forwards to the empty body; the real construction path goes through
        // invokeConstructor.
        $$robo$$dalvik_system_SocketTagger$__constructor__();
    }

    public SocketTagger() {
        // Must run before invokeConstructor so that __robo_data__ is already set when the
        // constructor body is dispatched.
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Tags the socket's file descriptor by calling {@link #tag(FileDescriptor)}.
     * Nothing happens if the socket has been closed.
     *
     * @param socket the socket whose descriptor is now in use
     */
    public void tag(Socket socket) throws SocketException { invokeTag(this, socket); }

    /**
     * Untags the socket's file descriptor by calling {@link #untag(FileDescriptor)}.
     * Nothing happens if the socket has been closed.
     *
     * @param socket the socket whose descriptor is no longer in use
     */
    public void untag(Socket socket) throws SocketException { invokeUntag(this, socket); }

    /**
     * Tags the given file descriptor.
     */
    public abstract void tag(FileDescriptor socket) throws SocketException;

    /**
     * Untags the given file descriptor.
     */
    public abstract void untag(FileDescriptor socket) throws SocketException;

    /**
     * Installs the given tagger; a null tagger is rejected.
     */
    public static synchronized void set(SocketTagger tagger) { invokeSet(tagger); }

    /**
     * Returns the currently installed tagger.
     */
    public static synchronized SocketTagger get() { return invokeGet(); }

    private final void $$robo$$dalvik_system_SocketTagger$tag(Socket socket) throws SocketException {
        // Tagging a closed socket is skipped without error; a null socket fails here with a
        // NullPointerException.
        if (!socket.isClosed()) {
            // Reads the descriptor reflectively, first calling getImpl on the socket and then
            // getFileDescriptor on that result, and passes it to the abstract overload, which
            // dispatches to the subclass.
            tag((FileDescriptor) ReflectionHelpers.callInstanceMethod(
                    ReflectionHelpers.callInstanceMethod(socket, "getImpl"), "getFileDescriptor"));
        }
    }

    private final void $$robo$$dalvik_system_SocketTagger$untag(Socket socket) throws SocketException {
        if (!socket.isClosed()) {
            untag((FileDescriptor) ReflectionHelpers.callInstanceMethod(
                    ReflectionHelpers.callInstanceMethod(socket, "getImpl"), "getFileDescriptor"));
        }
    }

    private static final synchronized void $$robo$$dalvik_system_SocketTagger$set(SocketTagger tagger) {
        // Rejects null explicitly, so a null can never replace the installed tagger through this
        // path.
        if (tagger == null) {
            throw new NullPointerException("tagger == null");
        }
        // The public wrapper and this body both synchronize on the class; the monitor is
        // reentrant, so the nested lock cannot deadlock.
        SocketTagger.tagger = tagger;
    }

    private static final synchronized SocketTagger $$robo$$dalvik_system_SocketTagger$get() {
        return tagger;
    }

    protected void $$robo$init() {
      // Guards against re-running the initializing site when data is already present.
      if (__robo_data__ == null) {
        __robo_data__ =  invokeInitializing(this);
      }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void invokeConstructor(SocketTagger self) {
        // Slot 0 caches the constructor call site; slots 1 and 2 hold its bootstrap and target
        // handles.
        Linkage l0 = Linkage.cells.get(0);
        if (l0 == null) {
            try {
                // The site type (SocketTagger)void puts the receiver first, matching the
                // findSpecial handle from constructorHandle, which adds the receiver to a ()void
                // body.
                l0 = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", taggerToVoidType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // A linking failure is cached too, so every later construction rethrows the same
                // error from get().
                l0 = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite)l0.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            // pass rethrows any Throwable unchanged without wrapping it, so checked exceptions
            // from the body reach the caller as they were thrown.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage l1 = Linkage.cells.get(1);
        if (l1 == null) {
            try {
                // Instance sites use the bootstrap method whose type (Lookup, String, MethodType,
                // MethodHandle) takes the target handle as its fourth argument.
                l1 = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure converts the reflective exception into a LinkageError so that it can be
                // stored in the cell.
                l1 = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l1 = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle)l1.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    private static MethodType taggerToVoidType() {
        return MethodType.methodType(void.class, new Class<?>[]{SocketTagger.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage l2 = Linkage.cells.get(2);
        if (l2 == null) {
            try {
                // findSpecial with SocketTagger as caller binds the private body without virtual
                // dispatch, so a subclass cannot intercept it.
                l2 = Linkage.keep(2, MethodHandles.lookup().findSpecial(SocketTagger.class, "$$robo$$dalvik_system_SocketTagger$__constructor__", noArgVoidType(), SocketTagger.class), null);
            } catch (ReflectiveOperationException e) {
                l2 = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l2 = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle)l2.get();
    }

    private static MethodType noArgVoidType() {
        return MethodType.methodType(void.class, new Class<?>[]{});
    }

    private static void invokeTag(SocketTagger self, Socket socket) {
        // Slots 3 and 5 cache the tag and untag sites; both share the type (SocketTagger,
        // Socket)void and differ only in name and target.
        Linkage l3 = Linkage.cells.get(3);
        if (l3 == null) {
            try {
                l3 = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "tag", tagSiteType(), tagHandle()), null);
            } catch (LinkageError e) {
                l3 = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite)l3.get()).getTarget().invokeExact(self, socket);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType tagSiteType() {
        return MethodType.methodType(void.class, new Class<?>[]{SocketTagger.class, Socket.class});
    }

    private static MethodHandle tagHandle() {
        Linkage l4 = Linkage.cells.get(4);
        if (l4 == null) {
            try {
                // socketVoidType is (Socket)void; findSpecial adds the receiver, which gives
                // (SocketTagger, Socket)void to match tagSiteType.
                l4 = Linkage.keep(4, MethodHandles.lookup().findSpecial(SocketTagger.class, "$$robo$$dalvik_system_SocketTagger$tag", socketVoidType(), SocketTagger.class), null);
            } catch (ReflectiveOperationException e) {
                l4 = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l4 = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle)l4.get();
    }

    private static MethodType socketVoidType() {
        return MethodType.methodType(void.class, new Class<?>[]{Socket.class});
    }

    private static void invokeUntag(SocketTagger self, Socket socket) {
        Linkage l5 = Linkage.cells.get(5);
        if (l5 == null) {
            try {
                l5 = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "untag", tagSiteType(), untagHandle()), null);
            } catch (LinkageError e) {
                l5 = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite)l5.get()).getTarget().invokeExact(self, socket);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle untagHandle() {
        Linkage l6 = Linkage.cells.get(6);
        if (l6 == null) {
            try {
                l6 = Linkage.keep(6, MethodHandles.lookup().findSpecial(SocketTagger.class, "$$robo$$dalvik_system_SocketTagger$untag", socketVoidType(), SocketTagger.class), null);
            } catch (ReflectiveOperationException e) {
                l6 = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l6 = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle)l6.get();
    }

    private static void invokeSet(SocketTagger tagger) {
        Linkage l7 = Linkage.cells.get(7);
        if (l7 == null) {
            try {
                // Static entry points use bootstrapStatic and findStatic handles, so no receiver
                // is added; taggerToVoidType here means the tagger argument of set, not a
                // receiver.
                l7 = Linkage.keep(7, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "set", taggerToVoidType(), setHandle()), null);
            } catch (LinkageError e) {
                l7 = Linkage.keep(7, null, e);
            }
        }
        try {
            ((CallSite)l7.get()).getTarget().invokeExact(tagger);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapStaticHandle() {
        Linkage l8 = Linkage.cells.get(8);
        if (l8 == null) {
            try {
                // Slot 8 is shared by the set and get sites, so the static bootstrap handle is
                // looked up once for both.
                l8 = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                l8 = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l8 = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle)l8.get();
    }

    private static MethodHandle setHandle() {
        Linkage l9 = Linkage.cells.get(9);
        if (l9 == null) {
            try {
                l9 = Linkage.keep(9, MethodHandles.lookup().findStatic(SocketTagger.class, "$$robo$$dalvik_system_SocketTagger$set", taggerToVoidType()), null);
            } catch (ReflectiveOperationException e) {
                l9 = Linkage.keep(9, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l9 = Linkage.keep(9, null, e);
            }
        }
        return (MethodHandle)l9.get();
    }

    private static SocketTagger invokeGet() {
        Linkage l10 = Linkage.cells.get(10);
        if (l10 == null) {
            try {
                l10 = Linkage.keep(10, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "get", getType(), getHandle()), null);
            } catch (LinkageError e) {
                l10 = Linkage.keep(10, null, e);
            }
        }
        try {
            // The cast fixes the symbolic return type to SocketTagger, which invokeExact needs in
            // order to match getType() exactly; without it a WrongMethodTypeException is thrown.
            return (SocketTagger)((CallSite)l10.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType getType() {
        return MethodType.methodType(SocketTagger.class, new Class<?>[]{});
    }

    private static MethodHandle getHandle() {
        Linkage l11 = Linkage.cells.get(11);
        if (l11 == null) {
            try {
                l11 = Linkage.keep(11, MethodHandles.lookup().findStatic(SocketTagger.class, "$$robo$$dalvik_system_SocketTagger$get", getType()), null);
            } catch (ReflectiveOperationException e) {
                l11 = Linkage.keep(11, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l11 = Linkage.keep(11, null, e);
            }
        }
        return (MethodHandle)l11.get();
    }

    private static Object invokeInitializing(SocketTagger self) {
        Linkage l12 = Linkage.cells.get(12);
        if (l12 == null) {
            try {
                // The initializing site passes only lookup, name and type, with no target handle,
                // which is why its bootstrap type has three parameters.
                l12 = Linkage.keep(12, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                l12 = Linkage.keep(12, null, e);
            }
        }
        try {
            // The Object cast keeps the invokeExact descriptor equal to initType,
            // (SocketTagger)Object.
            return (Object)((CallSite)l12.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage l13 = Linkage.cells.get(13);
        if (l13 == null) {
            try {
                l13 = Linkage.keep(13, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                l13 = Linkage.keep(13, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l13 = Linkage.keep(13, null, e);
            }
        }
        return (MethodHandle)l13.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[]{SocketTagger.class});
    }

    private static final class Linkage {
        /**
         * The 14 slots are indexed 0 to 13 by the call sites and handles above; each index is
         * fixed per purpose.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(14);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps the first stored value, so when threads race, the value stored by
         * the winner is returned to all of them and later builds are dropped.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        /**
         * A cached error is thrown again on every access, so a failed link never gets a second
         * attempt.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * args is (Lookup, name, MethodType[, target]), so args[2] is the expected site type; a
         * CallSite whose target type differs is rejected before it can be cached.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
				return MethodHandles.identity((Class<?>)args[2])
                                          .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is; otherwise the exception
            // type picks the error, for example NoSuchMethodException from a failed findSpecial
            // becomes NoSuchMethodError.
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            // IncompatibleClassChangeError is the default for reflective exception types not
            // matched below.
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) failure = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) failure = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) failure = new NoSuchFieldError(e.getMessage());
            // Keeps the deepest known cause, either the exception's own cause or, failing that,
            // the exception itself.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }
        /**
         * The unchecked cast to T is erased, so t is thrown as it is; declaring a RuntimeException
         * return lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }

    static void __staticInitializer__() {
        // The only assignment to tagger outside set; until this runs, get returns null.
        tagger = new SocketTaggerClosure();
    }
}
