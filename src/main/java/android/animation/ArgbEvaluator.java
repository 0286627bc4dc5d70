/*
 * Blends two colors packed as ARGB ints, channel by channel, by a float fraction, and returns the
 * result as an int boxed in Object. The public constructor and evaluate each forward to a static
 * call* helper. On first use that helper links a CallSite through InvokeDynamicSupport.bootstrap
 * around a direct handle to the matching $$robo$$ body, caches it in Linkage.cells, and invokes
 * its target. Construction first fills __robo_data__ through a separate call site linked by
 * bootstrapInit. Linking failures are cached per slot and rethrown on every later call.
 */
package android.animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ArgbEvaluator implements TypeEvaluator, ShadowedObject
{
    public Object __robo_data__;

    private void __constructor__() {
        $$robo$$android_animation_ArgbEvaluator$__constructor__();
    }
    
    /**
     * $$robo$init runs first so __robo_data__ is filled before the empty constructor body is
     * reached through slot 0.
     */
    public ArgbEvaluator() {
        $$robo$init();
        callConstructor(this);
    }
    
    @Override
    public Object evaluate(final float fraction, final Object startValue, final Object endValue) {
        return callEvaluate(this, fraction, startValue, endValue);
    }
    
    /**
     * Empty body, reached through the handle cached in slot 2.
     */
    private void $$robo$$android_animation_ArgbEvaluator$__constructor__() {
    }
    
    /**
     * Both values must be Integer objects, because the casts unbox them: null throws
     * NullPointerException and any other type throws ClassCastException. fraction is not clamped
     * here.
     */
    private final Object $$robo$$android_animation_ArgbEvaluator$evaluate(final float fraction, final Object startValue, final Object endValue) {
        final int startInt = (int)startValue;
        // The shift is arithmetic, so for 0xFF000000 it yields 0xFFFFFFFF, and masking with 0xFF
        // still leaves 255.
        final int startA = startInt >> 24 & 0xFF;
        final int startR = startInt >> 16 & 0xFF;
        final int startG = startInt >> 8 & 0xFF;
        final int startB = startInt & 0xFF;
        final int endInt = (int)endValue;
        // Each channel is start + (int)(fraction * (end - start)), shifted into place; + binds
        // before << and << before |. The int cast truncates toward zero, so black 0xFF000000 to
        // white 0xFFFFFFFF at 0.5 gives 127 for each color channel and 255 alpha, which is
        // 0xFF7F7F7F.
        return startA + (int)(fraction * ((endInt >> 24 & 0xFF) - startA)) << 24 | startR + (int)(fraction * ((endInt >> 16 & 0xFF) - startR)) << 16 | startG + (int)(fraction * ((endInt >> 8 & 0xFF) - startG)) << 8 | startB + (int)(fraction * ((endInt & 0xFF) - startB));
    }
    
    /**
     * Guarded so existing data is kept if this runs again.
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
     * Slot 0 links a call site of type (ArgbEvaluator)void, whose only argument is the receiver.
     */
    private static void callConstructor(final ArgbEvaluator argbEvaluator) {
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
            ((CallSite) linked.get()).getTarget().invokeExact(argbEvaluator);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, used by both the constructor
     * site and the evaluate site.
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
    
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, ArgbEvaluator.class);
    }
    
    /**
     * Slot 2: findSpecial with this class as caller binds the private empty body without virtual
     * dispatch; noArgType with the receiver prepended equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ArgbEvaluator.class, "$$robo$$android_animation_ArgbEvaluator$__constructor__", noArgType(), ArgbEvaluator.class), null);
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
    
    private static MethodType noArgType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }
    
    /**
     * Slot 3: the site type includes the receiver and a primitive float, and invokeExact requires
     * the static argument and return types to match it exactly, hence the (Object) cast on the
     * result.
     */
    private static Object callEvaluate(final ArgbEvaluator argbEvaluator, final float fraction, final Object startValue, final Object endValue) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "evaluate", evaluateSiteType(), evaluateHandle()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite) linked.get()).getTarget().invokeExact(argbEvaluator, fraction, startValue, endValue);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType evaluateSiteType() {
        return MethodType.methodType(Object.class, ArgbEvaluator.class, Float.TYPE, Object.class, Object.class);
    }
    
    /**
     * Slot 4 holds the direct handle to the evaluate body; evaluateType with the receiver
     * prepended must equal evaluateSiteType, or Linkage.site throws.
     */
    private static MethodHandle evaluateHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ArgbEvaluator.class, "$$robo$$android_animation_ArgbEvaluator$evaluate", evaluateType(), ArgbEvaluator.class), null);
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
    
    private static MethodType evaluateType() {
        return MethodType.methodType(Object.class, Float.TYPE, Object.class, Object.class);
    }
    
    /**
     * Slot 5 links the init site through bootstrapInit, which takes no target handle; the object
     * it returns becomes __robo_data__.
     */
    private static Object callInit(final ArgbEvaluator argbEvaluator) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite) linked.get()).getTarget().invokeExact(argbEvaluator);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Slot 6 caches the handle to bootstrapInit.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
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
    
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType initType() {
        return MethodType.methodType(Object.class, ArgbEvaluator.class);
    }
    
    // Per-slot cache of linked call sites and method handles, or the error hit while linking them.
    private static final class Linkage
    {
        /**
         * Seven slots, 0 to 6, assigned in the helpers above.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * Only the first entry stored in a slot survives, and callers continue with whatever the
         * slot holds after the attempt.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return Linkage.cells.get(cell);
        }
        
        /**
         * Rethrows a cached linking error each time instead of linking again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Non-Error failures are wrapped in BootstrapMethodError, including the two thrown here
         * for a non-CallSite result or a target type other than array[2]. That error is a
         * LinkageError, so the call* helpers cache it in the slot.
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
         * The bootstrap handle must take a Lookup first plus at least one more parameter; its
         * result is converted to the class in array[2].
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
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and any other
         * reflective failure becomes IncompatibleClassChangeError. Each keeps the message and
         * takes the exception's cause, or the exception itself, as its cause.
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
         * Rethrows the Throwable unchanged and unwrapped, whatever its type.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            cells = new AtomicReferenceArray<Linkage>(7);
        }
    }
}
