/*
 * Routes a subtitle rendering widget's change notification to an invalidate call on the stored
 * VideoView, reaching each body through a method-handle call site instead of calling it directly.
 * Each public entry point calls a static site method. That method links a CallSite on first use by
 * passing a bootstrap handle, a name, an exact MethodType and a target handle to Linkage.site,
 * then calls the site's target with invokeExact. Linkage caches each linked site, handle or
 * linkage failure in one of seven array cells, so each cell is linked at most once. Constructors
 * run $$robo$init first, so __robo_data__ is filled before the constructor body runs.
 */
package android.widget;

import android.media.SubtitleTrack;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class VideoViewClosure8
        implements SubtitleTrack.RenderingWidget.OnChangedListener, ShadowedObject {
    /**
     * Holds what the init call site returns; it is assigned only while still null, and
     * $$robo$getData exposes it.
     */
    public Object __robo_data__;

    /**
     * Reached through the handle in cell 4; it ignores the widget argument and redraws the stored
     * view.
     */
    private final void $$robo$$android_widget_VideoView_8$onChanged(
            SubtitleTrack.RenderingWidget renderingWidget) {
        videoView.invalidate();
    }

    private void __constructor__(VideoView videoView) {
        $$robo$$android_widget_VideoView_8$__constructor__(videoView);
    }

    private void $$robo$$android_widget_VideoView_8$__constructor__(VideoView videoView) {
        this.videoView = videoView;
    }

    /**
     * Stays null after the no-argument constructor, since only the linked constructor body assigns
     * it.
     */
    VideoView videoView;

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = siteInit(this);
        }
    }

    /**
     * Cell 0 holds the constructor site; invokeExact must match constructorType,
     * (VideoViewClosure8, VideoView)void, exactly, so the arguments keep their declared static
     * types and nothing is returned.
     */
    private static void siteConstructor(VideoViewClosure8 receiver, VideoView videoView) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // site turns any non-Error failure into BootstrapMethodError, which is a
                // LinkageError, so this catch stores every linking failure and later calls rethrow
                // it from get instead of linking again.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, videoView);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchecked, so checked exceptions and errors
            // from the target reach the caller unwrapped; the throw here is never reached.
            throw Linkage.pass(thrown);
        }
    }

    public VideoViewClosure8(VideoView videoView) {
        $$robo$init();
        siteConstructor(this, videoView);
    }

    /**
     * Same pattern as siteConstructor, with cell 3 for the site and cell 4 for the target handle.
     */
    private static void siteOnChanged(VideoViewClosure8 receiver,
            SubtitleTrack.RenderingWidget renderingWidget) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onChanged",
                                onChangedType(), onChangedHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, renderingWidget);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    public void onChanged(SubtitleTrack.RenderingWidget renderingWidget) {
        siteOnChanged(this, renderingWidget);
    }

    public VideoViewClosure8() {
        $$robo$init();
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static Object siteInit(VideoViewClosure8 receiver) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing",
                                initType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast keeps the return type exactly Object, matching initType; any
            // mismatch would make invokeExact throw WrongMethodTypeException.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class[] {
                VideoViewClosure8.class, VideoView.class
        });
    }

    /**
     * findSpecial with VideoViewClosure8 as the special caller reaches the private method, and the
     * handle gains the receiver as its first parameter: (VideoView)void becomes
     * (VideoViewClosure8, VideoView)void, the type the site is linked with.
     */
    private static MethodHandle constructorHandle() {
        return Linkage.loadHandle(2,
                () -> MethodHandles.lookup().findSpecial(VideoViewClosure8.class,
                        "$$robo$$android_widget_VideoView_8$__constructor__",
                        VideoViewClosure8.constructorTargetType(),
                        VideoViewClosure8.class));
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                MethodHandle.class
        });
    }

    private static MethodHandle bootstrapHandle() {
        return Linkage.loadHandle(1,
                () -> MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrap", VideoViewClosure8.bootstrapType()));
    }

    private static MethodType constructorTargetType() {
        return MethodType.methodType(void.class, new Class[] {
                VideoView.class
        });
    }

    private static MethodType onChangedType() {
        return MethodType.methodType(void.class, new Class[] {
                VideoViewClosure8.class, SubtitleTrack.RenderingWidget.class
        });
    }

    private static MethodHandle onChangedHandle() {
        return Linkage.loadHandle(4,
                () -> MethodHandles.lookup().findSpecial(VideoViewClosure8.class,
                        "$$robo$$android_widget_VideoView_8$onChanged",
                        VideoViewClosure8.onChangedTargetType(),
                        VideoViewClosure8.class));
    }

    private static MethodType onChangedTargetType() {
        return MethodType.methodType(void.class, new Class[] {
                SubtitleTrack.RenderingWidget.class
        });
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[] {
                VideoViewClosure8.class
        });
    }

    private static MethodHandle initBootstrapHandle() {
        return Linkage.loadHandle(6,
                () -> MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit", VideoViewClosure8.initBootstrapType()));
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] {
                MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    // Lazily links call sites and method handles once and caches them, or the linkage error, per cell.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Cells are 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 onChanged
         * site, 4 onChanged handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        /**
         * compareAndSet fills only an empty cell, so when two threads link one cell at once, the
         * first stored entry wins and both return it.
         */
        static Linkage keep(int cell, Object value, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return cells.get(cell);
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * An entry carries either a value or an error; a stored error is thrown again on every
         * use.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Maps a reflective lookup failure to a LinkageError; for example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError with the same message and that exception as
         * its cause. A cause that is already a LinkageError is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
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
                linkageError.initCause(ex.getCause() != null ? ex.getCause() : ex);
                return linkageError;
            }
        }

        /**
         * T is inferred as an unchecked type at each call, so any throwable, including a checked
         * one, leaves without being declared or wrapped; the return type only lets callers write
         * throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Failures from wrap are converted by failure and stored, so a later call for the same
         * cell rethrows them from get.
         */
        static <E extends Throwable> MethodHandle loadHandle(final int cell,
                Requiring<E> lookup) throws E {
            Linkage linked = cells.get(cell);
            if (linked == null) {
                try {
                    linked = keep(cell, lookup.wrap(), null);
                } catch (ReflectiveOperationException e) {
                    linked = keep(cell, null, failure(e));
                } catch (LinkageError e) {
                    linked = keep(cell, null, e);
                }
            }
            return (MethodHandle) linked.get();
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least two arguments; anything else
                // is refused with a BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // arguments[2] is the requested type, used as a class here; identity checks the
                    // produced constant against it.
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(
                            bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a site whose target has any other
                // type is refused.
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Non-Error throwables, including the two raised above, become
                // BootstrapMethodError so the callers' LinkageError catch stores them.
                throw new BootstrapMethodError(t);
            }
        }

        @FunctionalInterface
        interface Requiring<E extends Throwable> {
            /**
             * Declares the reflective exceptions so lambdas calling findSpecial or findStatic
             * compile; loadHandle catches them.
             */
            MethodHandle wrap()
                    throws NoSuchMethodException, IllegalAccessException, LinkageError, E;
        }
    }
}
