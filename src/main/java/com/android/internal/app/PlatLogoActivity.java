/*
 * Builds the platform logo screen in code and runs it under Robolectric instrumentation. The
 * constructor and onCreate each route through a static link method that lazily creates a CallSite
 * via InvokeDynamicSupport.bootstrap, given a direct handle to the matching $$robo$$ body, then
 * invokes its target. The nested Linkage class caches every site, handle or linkage error in a
 * seven-slot array. The onCreate body stacks a colour layer, a large letter, an image and a
 * version caption in one FrameLayout. It keeps all but the letter hidden or transparent, then
 * attaches listeners that receive this activity and those views.
 */
package com.android.internal.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.AllCapsTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PlatLogoActivity extends Activity implements ShadowedObject {
    /**
     * Set by $$robo$init before any other constructor work and returned by $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Root view. It is package-visible so that PlatLogoActivity$1 can call performLongClick on it.
     */
    FrameLayout mContent;
    int mCount;
    Handler mHandler;

    /**
     * ARGB colour for the bg layer, which starts fully transparent.
     */
    static int BGCOLOR = 0xFFED1D24;

    /**
     * Real constructor body, run through the slot-0 call site. Handler() binds to the Looper of
     * the thread that constructs the activity.
     */
    private void $$robo$$com_android_internal_app_PlatLogoActivity$__constructor__() {
        mHandler = new Handler();
    }

    private final void $$robo$$com_android_internal_app_PlatLogoActivity$onCreate(Bundle savedInstanceState) {
        // Activity.onCreate must run before the content view is set.
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm with the default display's metrics; only density is used, to size the padding
        // and margin below.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        final Typeface tfb = Typeface.create("sans-serif", Typeface.BOLD);
        final Typeface tfl = Typeface.create("sans-serif-light", Typeface.NORMAL);

        mContent = new FrameLayout(this);
        mContent.setBackgroundColor(0xC0000000);

        FrameLayout.LayoutParams lpWC = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpWC.gravity = Gravity.CENTER;

        final ImageView iv = new ImageView(this);
        // The image starts invisible and is handed to the long-click listener below.
        iv.setImageResource(17302691);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setVisibility(View.INVISIBLE);

        final View bg = new View(this);
        bg.setBackgroundColor(BGCOLOR);
        // Alpha 0 makes the colour layer invisible while it still occupies the frame.
        bg.setAlpha(0f);

        final TextView tv = new TextView(this);
        tv.setTypeface(tfb);
        tv.setTextSize(300);
        tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER);

        // Shows only the first character of Build.ID, in the 300-unit bold face.
        tv.setText(String.valueOf(Build.ID).substring(0,1));

        // p is 4 dp converted to pixels and truncated. For example, density 2.0 gives p = 8, so
        // tv2 gets 8 px padding and later an 80 px bottom margin; density 1.5 gives 6 and 60.
        final int p = (int) (4 * dm.density);

        final TextView tv2 = new TextView(this);
        if (tfl != null) tv2.setTypeface(tfl);
        tv2.setTextSize(30);
        tv2.setPadding(p, p, p, p);
        tv2.setTextColor(0xFFFFFFFF);
        tv2.setGravity(Gravity.CENTER);

        // Displays the caption in upper case without changing the stored text.
        tv2.setTransformationMethod(new AllCapsTransformationMethod(this));

        tv2.setText("Android " + Build.VERSION.RELEASE);
        tv2.setVisibility(View.INVISIBLE);

        // FrameLayout draws children in insertion order, so bg sits underneath, iv is drawn over
        // the letter, and tv2 goes on top. bg gets the frame's default layout params.
        mContent.addView(bg);
        mContent.addView(tv, lpWC);
        mContent.addView(iv, lpWC);

        // Copies lpWC because tv and iv still hold the first params object; changing its gravity
        // in place would move them to the bottom too.
        lpWC = new FrameLayout.LayoutParams(lpWC);
        lpWC.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        lpWC.bottomMargin = 10*p;

        mContent.addView(tv2, lpWC);

        // The tap listener spins tv and, from the sixth tap on, calls mContent.performLongClick,
        // which reaches the long-click listener set on the next line.
        mContent.setOnClickListener(new PlatLogoActivity$1(this, tv));
        // This long-click listener receives all four views, including the hidden iv, bg and tv2.
        mContent.setOnLongClickListener(new PlatLogoActivity$2(this, iv, bg, tv, tv2));
        iv.setOnLongClickListener(new PlatLogoActivity$3(this));

        // Set last, after the whole tree and its listeners exist.
        setContentView(mContent);
    }

    private void __constructor__() {
        $$robo$$com_android_internal_app_PlatLogoActivity$__constructor__();
    }

    /**
     * $$robo$init runs before linkConstructor, so __robo_data__ exists before the constructor
     * body, which creates mHandler, runs through the call site.
     */
    public PlatLogoActivity() {
        $$robo$init();
        linkConstructor(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        linkOnCreate(this, savedInstanceState);
    }

    /**
     * Leaves __robo_data__ untouched once it is set.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Builds the slot-0 site on first use and invokes it with the activity as the only argument. A
     * build failure is cached, so every later construction rethrows the same LinkageError.
     */
    private static void linkConstructor(PlatLogoActivity activity) {
        var _site = Linkage.cells.get(0);

        if (_site == null) {
            try {
                _site = Linkage.keep(
                        0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "__constructor__", constructorType(),
                                constructorHandle()), null);
            } catch (LinkageError _error) {
                _site = Linkage.keep(0, null, _error);
            }
        }

        try {
            ((CallSite) _site.get()).getTarget().invokeExact(activity);
        } catch (Throwable exc) {
            // The original Throwable escapes unwrapped; pass never returns normally.
            throw Linkage.<RuntimeException> pass(exc);
        }
    }

    /**
     * The bootstrap handle in slot 6 is shared by the constructor and onCreate sites and looked up
     * once. A lookup failure is cached as a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        var _handle = Linkage.cells.get(6);
        if (_handle == null) {
            try {
                _handle = Linkage.keep(
                        6,
                        MethodHandles.lookup().findStatic(
                                InvokeDynamicSupport.class, "bootstrap",
                                bootstrapType()), null);
            } catch (ReflectiveOperationException exc) {
                _handle = Linkage.keep(6, null, Linkage.failure(exc));
            } catch (LinkageError exc) {
                _handle = Linkage.keep(6, null, exc);
            }
        }
        return (MethodHandle) _handle.get();
    }

    /**
     * findStatic needs this exact signature. A mismatch raises NoSuchMethodException, which
     * failure turns into NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        var _parameters = new Class<?>[] { MethodHandles.Lookup.class,
                String.class, MethodType.class, MethodHandle.class };
        return MethodType.methodType(CallSite.class, _parameters);
    }

    private static MethodType constructorType() {
        var _types = new Class<?>[] { PlatLogoActivity.class };
        return MethodType.methodType(void.class, _types);
    }

    /**
     * findSpecial binds the private body directly and prepends the receiver, so the body type has
     * no parameters while the site type has the activity.
     */
    private static MethodHandle constructorHandle() {
        var _handle = Linkage.cells.get(1);
        if (_handle == null) {
            try {
                _handle = Linkage.keep(
                        1,
                        MethodHandles.lookup().findSpecial(
                                PlatLogoActivity.class,
                                "$$robo$$com_android_internal_app_PlatLogoActivity$__constructor__",
                                constructorImplType(), PlatLogoActivity.class), null);
            } catch (ReflectiveOperationException exc) {
                _handle = Linkage.keep(1, null, Linkage.failure(exc));
            } catch (LinkageError exc) {
                _handle = Linkage.keep(1, null, exc);
            }
        }
        return (MethodHandle) _handle.get();
    }

    private static MethodType constructorImplType() {
        var _types = new Class<?>[] {};
        return MethodType.methodType(void.class, _types);
    }

    /**
     * Uses slot 2 for the site and slot 3 for the body handle. savedInstanceState is passed
     * through unchanged, null included.
     */
    private static void linkOnCreate(PlatLogoActivity activity, Bundle savedInstanceState) {
        var _site = Linkage.cells.get(2);

        if (_site == null) {
            try {
                _site = Linkage.keep(
                        2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "onCreate", onCreateType(), onCreateHandle()), null);
            } catch (LinkageError _error) {
                _site = Linkage.keep(2, null, _error);
            }
        }

        try {
            ((CallSite) _site.get()).getTarget().invokeExact(activity, savedInstanceState);
        } catch (Throwable exc) {
            throw Linkage.<RuntimeException> pass(exc);
        }
    }

    private static MethodType onCreateType() {
        var _types = new Class<?>[] { PlatLogoActivity.class, Bundle.class };
        return MethodType.methodType(void.class, _types);
    }

    private static MethodHandle onCreateHandle() {
        var _handle = Linkage.cells.get(3);
        if (_handle == null) {
            try {
                _handle = Linkage.keep(
                        3,
                        MethodHandles.lookup().findSpecial(
                                PlatLogoActivity.class,
                                "$$robo$$com_android_internal_app_PlatLogoActivity$onCreate",
                                onCreateImplType(), PlatLogoActivity.class), null);
            } catch (ReflectiveOperationException exc) {
                _handle = Linkage.keep(3, null, Linkage.failure(exc));
            } catch (LinkageError exc) {
                _handle = Linkage.keep(3, null, exc);
            }
        }
        return (MethodHandle) _handle.get();
    }

    private static MethodType onCreateImplType() {
        var _types = new Class<?>[] { Bundle.class };
        return MethodType.methodType(void.class, _types);
    }

    /**
     * Slot 4 is built through bootstrapInit with no body handle. The object its target returns
     * becomes this instance's __robo_data__.
     */
    private static Object linkInitializing(PlatLogoActivity obj) {
        var _site = Linkage.cells.get(4);

        if (_site == null) {
            try {
                _site = Linkage.keep(
                        4,
                        Linkage.site(initBootstrapHandle(),
                                MethodHandles.lookup(), "initializing",
                                initializingType()), null);
            } catch (LinkageError _error) {
                _site = Linkage.keep(4, null, _error);
            }
        }

        try {
            return (Object) ((CallSite) _site.get()).getTarget().invokeExact(obj);
        } catch (Throwable exc) {
            throw Linkage.<RuntimeException> pass(exc);
        }
    }

    /**
     * bootstrapInit takes only the lookup, name and type, so its handle is cached separately in
     * slot 5.
     */
    private static MethodHandle initBootstrapHandle() {
        var _handle = Linkage.cells.get(5);
        if (_handle == null) {
            try {
                _handle = Linkage.keep(
                        5,
                        MethodHandles.lookup().findStatic(
                                InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()), null);
            } catch (ReflectiveOperationException exc) {
                _handle = Linkage.keep(5, null, Linkage.failure(exc));
            } catch (LinkageError exc) {
                _handle = Linkage.keep(5, null, exc);
            }
        }
        return (MethodHandle) _handle.get();
    }

    private static MethodType initBootstrapType() {
        var _parameters = new Class<?>[] { MethodHandles.Lookup.class,
                String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, _parameters);
    }

    private static MethodType initializingType() {
        var _types = new Class<?>[] { PlatLogoActivity.class };
        return MethodType.methodType(Object.class, _types);
    }

    // Caches each resolved call site or handle once; a linkage failure is cached and rethrown.
    private static class Linkage {

        /**
         * Slot layout: 0 constructor site, 1 constructor body, 2 onCreate site, 3 onCreate body, 4
         * initializing site, 5 bootstrapInit handle, 6 bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(
                7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry for a slot is kept. A racing thread discards its own and returns
         * the winner's, so every caller sees one result.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached error is thrown again on each call, so a failed link never retries.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * parameters[2] is the MethodType passed to the bootstrap, and the returned site's target
         * must match it exactly. Non-Error throwables from the bootstrap are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... parameters) {
            try {
                Object made = handle.invokeWithArguments(parameters);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                CallSite site = (CallSite) made;
                if (!site.getTarget().type().equals(parameters[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error exc) {
                throw exc;
            } catch (Throwable _exc) {
                throw new BootstrapMethodError(_exc);
            }
        }

        static Object constant(MethodHandle handle, Object... parameters) {
            try {
                if (handle.type().parameterCount() >= 2
                        && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) parameters[2])
                            .invoke(handle.invokeWithArguments(parameters));
                }
                throw new BootstrapMethodError();
            } catch (Error exc) {
                throw exc;
            } catch (Throwable _exc) {
                throw new BootstrapMethodError(_exc);
            }
        }

        /**
         * Reuses a LinkageError cause directly. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error namesakes, and
         * anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exc) {
            if (exc.getCause() instanceof LinkageError) {
                return (LinkageError) exc.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exc
                    .getMessage());
            if (exc instanceof IllegalAccessException) {
                error = new IllegalAccessError(exc.getMessage());
            }
            if (exc instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exc.getMessage());
            }
            if (exc instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exc.getMessage());
            }
            error.initCause(exc.getCause() != null ? exc.getCause() : exc);
            return error;
        }

        /**
         * The cast to T is erased at run time, so checked exceptions escape without being declared
         * or wrapped.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable exc)
                throws T {
            throw (T) exc;
        }

    }
}
