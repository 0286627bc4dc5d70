/*
 * Observes a data set and, on each change, asks its owning ActivityChooserView to refresh by
 * calling that view's updateAppearance method. Construction and onChanged do not run their logic
 * directly: each passes through a lazily linked CallSite built by an InvokeDynamicSupport
 * bootstrap method, and the call site's target reaches the private $$robo$$ method that holds the
 * real body. Resolved handles, call sites and resolution errors are cached per slot in the shared
 * static cells array. For each slot, the first stored result is kept, and a cached failure is
 * rethrown on every later use. Both constructors fetch per-object data from the "initializing"
 * call site before doing anything else.
 */
package android.widget;

import android.database.DataSetObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActivityChooserViewClosure5 extends DataSetObserver implements ShadowedObject
{
    /**
     * Set by $$robo$init from the "initializing" call site and handed out by $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Slots: 0 is the constructor site, 1 the bootstrap handle, 2 the constructor body handle, 3
     * the onChanged site, 4 the onChanged body handle, 5 the init site and 6 the init bootstrap
     * handle; the size 7 must cover every index used.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

    // Holds a resolved handle or call site for one cell, or the error that occurred while resolving it.
    private static final class Linkage
    {
        /**
         * Every call to keep passes either a value with a null error or a null value with an
         * error.
         */
        final Object value; 
        final LinkageError error;
        
        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet installs only into an empty slot, so if several threads resolve at once,
         * the first to store wins and each caller gets that same Linkage back from get.
         */
        static Linkage keep(int index, Object value, LinkageError error)
        {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        /**
         * Replays a cached resolution failure on every access instead of retrying the lookup.
         */
        Object get()
        {
            if (error != null)
                throw error;
            
            return value;
        }
        
        /**
         * Runs the bootstrap and checks that its result is a CallSite whose target type equals
         * arguments[2], the requested MethodType. For example, linkConstructor passes (lookup,
         * "__constructor__", (ActivityChooserViewClosure5, ActivityChooserView)void, handle), so
         * the target must have exactly that type for the later invokeExact. Errors pass through
         * unchanged, and anything else, including the cast and type exceptions above, becomes a
         * BootstrapMethodError, which callers catch as a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return site;
            }
            catch (Error e) { throw e; }
            catch (Throwable ex) { throw new BootstrapMethodError(ex); }
        }
        
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error e) { throw e; }
            catch (Throwable ex) { throw new BootstrapMethodError(ex); }
        }
        
        /**
         * Turns a reflective lookup failure into a LinkageError. An existing LinkageError cause is
         * returned as is. Otherwise IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError, with the original cause (or the
         * exception itself) attached.
         */
        static LinkageError failure(ReflectiveOperationException ex)
        {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }
        
        /**
         * The unchecked cast lets a checked Throwable from invokeExact escape a method that
         * declares none; callers write throw only to satisfy the compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T
        {
            throw (T) ex;
        }
    }
    
    /**
     * Stays null when the no-argument constructor is used.
     */
    ActivityChooserView owner;
    
    /**
     * Real constructor body, reached only through the call site in slot 0.
     */
    private void $$robo$$android_widget_ActivityChooserView_5$__constructor__(ActivityChooserView owner)
    {
        this.owner = owner;
    }

    /**
     * Real onChanged body; it runs the DataSetObserver behaviour first, then calls owner's
     * updateAppearance reflectively, so the method needs no direct access to it.
     */
    private final void $$robo$$android_widget_ActivityChooserView_5$onChanged()
    {
        super.onChanged();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(owner, "updateAppearance");
    }

    private void __constructor__(ActivityChooserView owner)
    {
        $$robo$$android_widget_ActivityChooserView_5$__constructor__(owner);
    }

    /**
     * Per-object data is initialised before the constructor body runs through its call site.
     */
    public ActivityChooserViewClosure5(ActivityChooserView owner)
    {
        $$robo$init();
        linkConstructor(this, owner);
    }

    /**
     * Delegates to the call site in slot 3, whose target is the private onChanged body.
     */
    @Override
    public void onChanged()
    {
        linkOnChanged(this);
    }

    public ActivityChooserViewClosure5()
    {
        $$robo$init();
    }

    /**
     * The null check keeps the data from being fetched a second time for the same object.
     */
    protected void $$robo$init()
    {
        if (this.__robo_data__ == null)
        {
            this.__robo_data__ = linkInit(this);
        }
    }

    @Override
    public Object $$robo$getData()
    {
        return this.__robo_data__;
    }

    /**
     * A LinkageError from resolving the bootstrap or body handle is cached in slot 0 as well, so
     * later constructions fail the same way without another lookup.
     */
    private static void linkConstructor(ActivityChooserViewClosure5 instance, ActivityChooserView owner)
    {
        Linkage linkage = cells.get(0);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the argument types to match the target type exactly, which
        // Linkage.site has already checked.
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, owner);
        }
        catch (Throwable ex)
        {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once; slot 1 is shared by both the constructor and
     * onChanged links.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linkage = cells.get(1);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e)
            {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType()
    {
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    private static MethodType constructorType()
    {
        return MethodType.methodType(void.class, new Class<?>[] {ActivityChooserViewClosure5.class, ActivityChooserView.class});
    }

    private static MethodHandle constructorHandle()
    {
        Linkage linkage = cells.get(2);
        if (linkage == null)
        {
            try
            {
                // findSpecial with this class as caller yields a handle that calls the private
                // method directly, with no virtual dispatch.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActivityChooserViewClosure5.class, "$$robo$$android_widget_ActivityChooserView_5$__constructor__", superConstructorType(), ActivityChooserViewClosure5.class), null);
            }
            catch (ReflectiveOperationException e)
            {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType superConstructorType()
    {
        return MethodType.methodType(void.class, new Class<?>[] {ActivityChooserView.class});
    }

    /**
     * Same lazy link-then-invoke pattern as linkConstructor, using slots 3 and 4 and taking only
     * the receiver.
     */
    private static void linkOnChanged(ActivityChooserViewClosure5 instance)
    {
        Linkage linkage = cells.get(3);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onChanged", onChangedType(), onChangedHandle()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable ex)
        {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType onChangedType()
    {
        return MethodType.methodType(void.class, new Class<?>[] {ActivityChooserViewClosure5.class});
    }

    private static MethodHandle onChangedHandle()
    {
        Linkage linkage = cells.get(4);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActivityChooserViewClosure5.class, "$$robo$$android_widget_ActivityChooserView_5$onChanged", noArgVoidType(), ActivityChooserViewClosure5.class), null);
            }
            catch (ReflectiveOperationException e)
            {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgVoidType()
    {
        return MethodType.methodType(void.class, new Class<?>[] {});
    }

    /**
     * Uses the three-argument init bootstrap with no body handle, and returns whatever Object the
     * call site's target produces for this instance.
     */
    private static java.lang.Object linkInit(ActivityChooserViewClosure5 instance)
    {
        Linkage linkage = cells.get(5);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try
        {
            return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable ex)
        {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit, cached in slot 6 and used only by linkInit.
     */
    private static MethodHandle bootstrapInitHandle()
    {
        Linkage linkage = cells.get(6);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException e)
            {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType()
    {
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType()
    {
        // The target takes the instance and returns Object, matching the invokeExact cast in
        // linkInit.
        return MethodType.methodType(java.lang.Object.class, new Class<?>[] {ActivityChooserViewClosure5.class});
    }
}
