/*
 * Listener that, when the animation it watches ends without having been canceled, starts the
 * animation held by each node in a captured list and records each one in the owning AnimatorSet's
 * mPlayingSet, then clears that set's mDelayAnim. Each public entry point (the two-argument
 * constructor, onAnimationCancel and onAnimationEnd) forwards to a static call* helper. That
 * helper links a CallSite once through InvokeDynamicSupport.bootstrap around a direct handle to
 * the matching $$robo$$ body, caches it in Linkage.cells, and invokes its target. The canceled
 * flag is the only state the two callbacks share, so a cancel delivered before the end suppresses
 * the starts. Owner fields and node animations are read and written by name through
 * ReflectionHelpers.
 */
package android.animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

public class AnimatorSet$1 extends AnimatorListenerAdapter implements ShadowedObject {
    /**
     * Per-instance data returned by callInit; set by $$robo$init and exposed through
     * $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Set by the cancel body and checked by the end body; false after either constructor.
     */
    boolean canceled;
    /**
     * Nodes whose animation field is started at end; elements are reached only by reflective field
     * name, so their type is not checked here.
     */
    ArrayList val$nodesToStart;
    AnimatorSet this$0;

    /**
     * Stores the captured owner and list and resets canceled; reached through the handle cached in
     * slot 2 and the call site in slot 0.
     */
    private void $$robo$$android_animation_AnimatorSet_1$__constructor__(final AnimatorSet this$0, final ArrayList val$nodesToStart) {
        this.this$0 = this$0;
        this.val$nodesToStart = val$nodesToStart;
        this.canceled = false;
    }

    private final void $$robo$$android_animation_AnimatorSet_1$onAnimationCancel(final Animator animator) {
        this.canceled = true;
    }

    private final void $$robo$$android_animation_AnimatorSet_1$onAnimationEnd(final Animator animator) {
        // A cancel seen earlier skips every start, but mDelayAnim is still cleared below.
        if (!this.canceled) {
            // Size is read once and the list is walked by index, so node 0's animation starts
            // first.
            for (int size = this.val$nodesToStart.size(), i = 0; i < size; ++i) {
                // Each node's animation field is read twice by reflection: once to start it, then
                // again to add it to the owner's mPlayingSet.
                final Object node = this.val$nodesToStart.get(i);
                ((Animator) ReflectionHelpers.getField(node, "animation")).start();
                ((ArrayList) ReflectionHelpers.getField(this$0, "mPlayingSet")).add(ReflectionHelpers.getField(node, "animation"));
            }
        }
        // Runs whether or not the loop ran, so the owner's mDelayAnim is null after every end
        // callback.
        ReflectionHelpers.setField(this$0, "mDelayAnim", null);
    }

    private void __constructor__(final AnimatorSet set, final ArrayList list) {
        $$robo$$android_animation_AnimatorSet_1$__constructor__(set, list);
    }

    /**
     * $$robo$init runs before callConstructor so __robo_data__ is in place before the constructor
     * body is reached through the linked call site.
     */
    public AnimatorSet$1(final AnimatorSet set, final ArrayList list) {
        $$robo$init();
        callConstructor(this, set, list);
    }

    @Override
    public void onAnimationCancel(final Animator animator) {
        callOnAnimationCancel(this, animator);
    }

    @Override
    public void onAnimationEnd(final Animator animator) {
        callOnAnimationEnd(this, animator);
    }

    /**
     * Only fills __robo_data__; owner and list stay null.
     */
    public AnimatorSet$1() {
        $$robo$init();
    }
    
    /**
     * Guarded so a later call keeps the existing data instead of running the init call site again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInit(this);
        }
    }
    
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    
    /**
     * Slot 0: the first call links a site of type (AnimatorSet$1, AnimatorSet, ArrayList)void; a
     * LinkageError during linking is cached, so every later call rethrows it. invokeExact needs
     * the static argument types to match that type exactly.
     */
    private static void callConstructor(final AnimatorSet$1 instance, final AnimatorSet set, final ArrayList list) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, set, list);
        }
        catch (Throwable t) {
            // pass rethrows any Throwable unchanged, checked ones included, without wrapping.
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor site
     * and both callback sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }
    
    /**
     * The receiver comes first because findSpecial prepends it to superConstructorType;
     * Linkage.site rejects a call site whose target type differs from this.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, AnimatorSet$1.class, AnimatorSet.class, ArrayList.class);
    }
    
    /**
     * Slot 2: findSpecial with this class as caller gives a direct, non-virtual handle to the
     * private constructor body.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AnimatorSet$1.class, "$$robo$$android_animation_AnimatorSet_1$__constructor__", superConstructorType(), AnimatorSet$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType superConstructorType() {
        return MethodType.methodType(Void.TYPE, AnimatorSet.class, ArrayList.class);
    }
    
    /**
     * Slot 3 holds the cancel call site, built the same way as in callConstructor, with its handle
     * from slot 4.
     */
    private static void callOnAnimationCancel(final AnimatorSet$1 instance, final Animator animator) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationCancel", animatorCallbackType(), onAnimationCancelHandle()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, animator);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Shared by both callback sites; it must equal animatorVoidType with the receiver prepended.
     */
    private static MethodType animatorCallbackType() {
        return MethodType.methodType(Void.TYPE, AnimatorSet$1.class, Animator.class);
    }
    
    private static MethodHandle onAnimationCancelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AnimatorSet$1.class, "$$robo$$android_animation_AnimatorSet_1$onAnimationCancel", animatorVoidType(), AnimatorSet$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType animatorVoidType() {
        return MethodType.methodType(Void.TYPE, Animator.class);
    }
    
    /**
     * Slot 5 holds the end call site; its handle comes from slot 6.
     */
    private static void callOnAnimationEnd(final AnimatorSet$1 instance, final Animator animator) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animatorCallbackType(), onAnimationEndHandle()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, animator);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodHandle onAnimationEndHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(AnimatorSet$1.class, "$$robo$$android_animation_AnimatorSet_1$onAnimationEnd", animatorVoidType(), AnimatorSet$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    /**
     * Slot 7 links through bootstrapInit with no target handle, only the name and the type
     * (AnimatorSet$1)Object; the returned Object becomes __robo_data__.
     */
    private static Object callInit(final AnimatorSet$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite) linked.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(8, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType initType() {
        return MethodType.methodType(Object.class, AnimatorSet$1.class);
    }
    
    // Per-slot cache of linked call sites and method handles, or the error hit while linking them.
    private static final class Linkage
    {
        /**
         * Nine slots, 0 to 8, one for each call site or handle as numbered in the helpers above.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet keeps the first entry stored, so when two threads link at once the later
         * entry is dropped and both return the same stored one.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return Linkage.cells.get(cell);
        }
        
        /**
         * A failed entry throws its error on every call, so linking is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * array holds the lookup, the name, the type and an optional handle. The bootstrap result
         * must be a CallSite whose target type equals array[2], the requested MethodType. Errors
         * pass through, while other throwables, including the ClassCastException and
         * WrongMethodTypeException raised here, are wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object result = methodHandle.invokeWithArguments(array);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a handle with at least two parameters and Lookup first, and converts the
         * bootstrap result to the class in array[2] through an identity handle.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective failure to the matching LinkageError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception, and an existing LinkageError cause is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * The unchecked cast lets T be inferred as RuntimeException, so a checked Throwable
         * escapes without a throws clause; it never returns, and the return type lets callers
         * write throw.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            cells = new AtomicReferenceArray<Linkage>(9);
        }
    }
}
