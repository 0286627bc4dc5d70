/*
 * Forwards MediaPlayer buffering progress to a VideoView by writing the reported percentage into
 * the view's mCurrentBufferPercentage field through Robolectric's ReflectionHelpers. The
 * constructor and onBufferingUpdate do not run their bodies directly. Each goes through a call
 * site bootstrapped by Robolectric's InvokeDynamicSupport, whose target is a private method
 * holding the real body. Call sites, method handles and any linking failure are cached in one
 * static atomic array shared by all instances, so the first stored result is reused and a cached
 * failure is rethrown on every later call. Both constructors first fill __robo_data__ through a
 * separate initializing call site.
 */
package android.widget;

import android.media.MediaPlayer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Receives buffering callbacks for one VideoView and carries the per-object data slot that
 * $$robo$getData returns.
 */
public class VideoViewClosure6 implements MediaPlayer.OnBufferingUpdateListener, ShadowedObject {
    /**
     * Filled by the initializing call site in $$robo$init. It is set only while still null, so a
     * second $$robo$init call keeps the first value.
     */
    public Object __robo_data__;
    VideoView videoView;
    /**
     * Real constructor body. It is reached through the call site in cell 0 via the handle from
     * constructorHandle, and it only records the view.
     */
    private void $$robo$$android_widget_VideoView_6$__constructor__(VideoView videoView) {
        this.videoView = videoView;
    }

    /**
     * Real buffering handler, reached through the call site in cell 3. The percentage is stored as
     * given with no range check, so a reported 47 becomes the field value 47.
     */
    private final void $$robo$$android_widget_VideoView_6$onBufferingUpdate(MediaPlayer mp, int percent) {
                ReflectionHelpers.setField(videoView, "mCurrentBufferPercentage", percent);
    }

    /**
     * Runs the real constructor body directly, without going through the call site.
     */
    private void __constructor__(VideoView videoView) {
        $$robo$$android_widget_VideoView_6$__constructor__(videoView);
    }

    /**
     * $$robo$init runs before the linked constructor so the data slot is already filled when the
     * real body runs through its call site.
     */
    public VideoViewClosure6(VideoView videoView) {
        $$robo$init();
        linkConstructor(this, videoView);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // Delegates to the call site in cell 3, so the target installed by the bootstrap decides
        // what actually runs.
        linkOnBufferingUpdate(this, player, percent);
    }

    /**
     * Fills only the data slot; videoView stays null on instances built this way.
     */
    public VideoViewClosure6() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (__robo_data__ == null)
            __robo_data__ = linkInitializing(this);
    }

     public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links lazily: the first caller bootstraps a call site named __constructor__ and caches it in
     * cell 0. A LinkageError is cached instead, so later calls throw that same error rather than
     * retry. invokeExact requires the exact static types (VideoViewClosure6, VideoView)void, which
     * match constructorType.
     */
    private static void linkConstructor(VideoViewClosure6 receiver, VideoView videoView) {
        Linkage linkage = Linkage.cells.get(0);
        if (null == linkage) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (final LinkageError failure) {
                linkage = Linkage.keep(0, null, failure);
            }
        }
        try {
            final CallSite site = (CallSite) linkage.get();
            site.getTarget().invokeExact(receiver, videoView);
        } catch (final Throwable t) {
            // pass rethrows the target's Throwable unchanged, checked exceptions included, without
            // wrapping it.
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap once and caches it in cell 1. A reflective failure is
     * converted to a LinkageError and cached, so every later link that needs this handle fails
     * with the same error.
     */
    private static MethodHandle bootstrapHandle() {
        final Linkage linkage = Linkage.cells.get(1);
        if (null != linkage)
            return (MethodHandle) linkage.get();
        try {
            return (MethodHandle) Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null).get();
        } catch (final ReflectiveOperationException failure) {
            return (MethodHandle) Linkage.keep(1, null, Linkage.failure(failure)).get();
        } catch (final LinkageError failure) {
            return (MethodHandle) Linkage.keep(1, null, failure).get();
        }
    }

    /**
     * The trailing MethodHandle parameter receives the private body handle that the link methods
     * pass to Linkage.site.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
        return MethodType.methodType(CallSite.class, classes);
    }

    /**
     * Call-site type. The receiver is the first parameter here, unlike in constructorTargetType.
     */
    private static MethodType constructorType() {
        final Class<?>[] classes = { VideoViewClosure6.class, VideoView.class };
        return MethodType.methodType(void.class, classes);
    }

    /**
     * findSpecial, with this class as the special caller, binds the private body without virtual
     * dispatch. The resulting handle takes the receiver first, giving (VideoViewClosure6,
     * VideoView)void, and is cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        final Linkage linkage = Linkage.cells.get(2);
        if (null != linkage)
            return (MethodHandle) linkage.get();
        try {
            return (MethodHandle) Linkage.keep(2, MethodHandles.lookup().findSpecial(VideoViewClosure6.class, "$$robo$$android_widget_VideoView_6$__constructor__", constructorTargetType(), VideoViewClosure6.class), null).get();
        } catch (final ReflectiveOperationException failure) {
            return (MethodHandle) Linkage.keep(2, null, Linkage.failure(failure)).get();
        } catch (final LinkageError failure) {
            return (MethodHandle) Linkage.keep(2, null, failure).get();
        }
    }

    private static MethodType constructorTargetType() {
        final Class<?>[] classes = { VideoView.class };
        return MethodType.methodType(void.class, classes);
    }

    /**
     * Uses the same lazy scheme as linkConstructor, with cell 3 for the site and cell 4 for the
     * target handle. percent stays an int so invokeExact matches (VideoViewClosure6, MediaPlayer,
     * int)void.
     */
    private static void linkOnBufferingUpdate(VideoViewClosure6 receiver, MediaPlayer player, int percent) {
        Linkage linkage = Linkage.cells.get(3);
        if (null == linkage) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onBufferingUpdate", onBufferingUpdateType(), onBufferingUpdateHandle()), null);
            } catch (final LinkageError failure) {
                linkage = Linkage.keep(3, null, failure);
            }
        }
        try {
            final CallSite site = (CallSite) linkage.get();
            site.getTarget().invokeExact(receiver, player, percent);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onBufferingUpdateType() {
        final Class<?>[] classes = { VideoViewClosure6.class, MediaPlayer.class, int.class };
        return MethodType.methodType(void.class, classes);
    }

    private static MethodHandle onBufferingUpdateHandle() {
        final Linkage linkage = Linkage.cells.get(4);
        if (null != linkage)
            return (MethodHandle) linkage.get();
        try {
            return (MethodHandle) Linkage.keep(4, MethodHandles.lookup().findSpecial(VideoViewClosure6.class, "$$robo$$android_widget_VideoView_6$onBufferingUpdate", onBufferingUpdateTargetType(), VideoViewClosure6.class), null).get();
        } catch (final ReflectiveOperationException failure) {
            return (MethodHandle) Linkage.keep(4, null, Linkage.failure(failure)).get();
        } catch (final LinkageError failure) {
            return (MethodHandle) Linkage.keep(4, null, failure).get();
        }
    }

    private static MethodType onBufferingUpdateTargetType() {
        final Class<?>[] classes = { MediaPlayer.class, int.class };
        return MethodType.methodType(void.class, classes);
    }

    /**
     * bootstrapInit takes no target handle, so Linkage.site gets only lookup, name and type. The
     * (Object) cast on invokeExact sets the expected return type to Object, matching
     * initializingType. The result is cached in cell 5.
     */
    private static Object linkInitializing(VideoViewClosure6 receiver) {
        Linkage linkage = Linkage.cells.get(5);
        if (null == linkage) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (final LinkageError failure) {
                linkage = Linkage.keep(5, null, failure);
            }
        }
        try {
            final CallSite site = (CallSite) linkage.get();
            return (Object) site.getTarget().invokeExact(receiver);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cached in cell 6, separately from the bootstrap handle in cell 1.
     */
    private static MethodHandle bootstrapInitHandle() {
        final Linkage linkage = Linkage.cells.get(6);
        if (null != linkage)
            return (MethodHandle) linkage.get();
        try {
            return (MethodHandle) Linkage.keep(6, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null).get();
        } catch (final ReflectiveOperationException failure) {
            return (MethodHandle) Linkage.keep(6, null, Linkage.failure(failure)).get();
        } catch (final LinkageError failure) {
            return (MethodHandle) Linkage.keep(6, null, failure).get();
        }
    }

    private static MethodType bootstrapInitType() {
        final Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, classes);
    }

    private static MethodType initializingType() {
        final Class<?>[] classes = { VideoViewClosure6.class };
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * Holds either a linked value or the LinkageError raised while trying to link it. cells has
     * one slot per linked item, indices 0 to 6.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot. When threads race, the first stored Linkage wins
         * and each caller gets that one back, even if its own attempt differed.
         */
        static Linkage keep(final int n, final Object value, final LinkageError error) {
            cells.compareAndSet(n, null, new Linkage(value, error));
            return cells.get(n);
        }

        /**
         * Throws the cached failure on every access instead of returning a null value.
         */
        Object get() {
            if (null != error)
                throw error;
            return value;
        }

        /**
         * arguments[2] is the MethodType the callers pass, so the bootstrap must return a CallSite
         * whose target has exactly that type. Errors pass through as they are. Any other
         * throwable, including the ClassCastException and WrongMethodTypeException raised here, is
         * wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }  
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }  
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the default is
         * IncompatibleClassChangeError, replaced according to the exception type:
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError. For example, a
         * NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(final ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError)
                return (LinkageError) failure.getCause();
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException)
                error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException)
                error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException)
                error = new NoSuchFieldError(failure.getMessage());
            error.initCause(null == failure.getCause() ? failure : failure.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked Throwable escape without a throws clause. The
         * RuntimeException return type only lets callers write throw pass(t), so the catch block
         * ends in a throw.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw(T) throwable;
        }
    }
}
