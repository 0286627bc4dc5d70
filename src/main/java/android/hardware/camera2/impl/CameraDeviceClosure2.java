/*
 * Runnable that, when run, tells a CameraDevice's listener the device is unconfigured, routing
 * construction and run through call sites from Robolectric's InvokeDynamicSupport bootstrap
 * methods. Construction first calls $$robo$init, which links an "initializing" site and keeps its
 * result in __robo_data__. It then links a "__constructor__" site whose target is the private
 * method that stores the device. run() links a "run" site whose target is the private body. Every
 * site and bootstrap handle is linked once into a static array of seven cells, so later calls
 * reuse it or rethrow the cached linkage error.
 */
package android.hardware.camera2.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraDeviceClosure2 implements Runnable, ShadowedObject{
    /**
     * Assigned only through the "__constructor__" call site; null when the no-argument constructor
     * is used.
     */
    CameraDevice cameraDevice;
    /**
     * Forwards to the suffixed method; that suffixed method, not this one, is what
     * constructorHandle binds.
     */
    private void __constructor__(CameraDevice device){
        $$robo$$android_hardware_camera2_impl_CameraDevice_2$__constructor__(device);
    }
    /**
     * Found by exact name and type (CameraDevice)void in constructorHandle, so renaming it or
     * changing its parameters makes linking fail with NoSuchMethodError.
     */
    private void $$robo$$android_hardware_camera2_impl_CameraDevice_2$__constructor__(CameraDevice device) {
        cameraDevice = device;
    }
        public CameraDeviceClosure2(CameraDevice device) {
            // Comes before linkConstructor so __robo_data__ is in place before the linked target
            // stores the device.
            $$robo$init();
        linkConstructor(this, device);
        }

        @Override
        public void run() { linkRun(this); }
        /**
         * Links only the initializing data and leaves cameraDevice unset.
         */
        public CameraDeviceClosure2() { $$robo$init(); }
        // Notifies the listener that the device is unconfigured, unless it has been closed meanwhile.
        private final void $$robo$$android_hardware_camera2_impl_CameraDevice_2$run() { if (!org.robolectric.util.ReflectionHelpers.<Boolean>callInstanceMethod(cameraDevice, "isClosed")) {
                        // isClosed and the private mDeviceListener field are both reached
                        // reflectively at run time, so whichever listener is set then receives
                        // onUnconfigured.
                        org.robolectric.util.ReflectionHelpers.<android.hardware.camera2.CameraDevice.StateListener>getField(cameraDevice, "mDeviceListener").onUnconfigured(cameraDevice);
                    } }
        /**
         * A second call keeps the first stored value; the value is what the "initializing" site
         * returns for this instance.
         */
        protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = this.linkInit(this); } }
        public Object $$robo$getData() { return __robo_data__; }
        /**
         * A null result from the site means the next $$robo$init call invokes it again.
         */
        public Object __robo_data__;
        // Lazily links and caches the dynamic call sites used by this class, one cell per site or handle.
        private static final class CallSiteLinkage {
            /**
             * Index map: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3 run site,
             * 4 run target, 5 initializing site, 6 init bootstrap handle; static, so all instances
             * share it.
             */
            static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(7);
            /**
             * Records either the linked object or the linking failure; get() throws the failure if
             * one is set.
             */
            final Object value;
            final LinkageError error;
            CallSiteLinkage(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }
            /**
             * Only the first compareAndSet fills a cell; a losing thread returns the winner's
             * entry, so every caller sees one linkage and a stored error is rethrown instead of
             * retried.
             */
            static CallSiteLinkage keep(int i, Object value, LinkageError error) {
                cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
                return cells.get(i);
            }
            Object get() {
                if (error != null) {
                    throw error;
                }
                return value;
            }
            /**
             * args are lookup, name, expected MethodType and extra bootstrap arguments, since
             * args[2] is compared with the target type. A wrong result type or mismatched target
             * raises ClassCastException or WrongMethodTypeException, which the catch turns into
             * BootstrapMethodError; Errors are rethrown as they are.
             */
            static Object callSite(MethodHandle bootstrap, Object... args) {
                try {
                    Object callSite = bootstrap.invokeWithArguments(args);
                    if(callSite instanceof CallSite) {
                        if(((CallSite)callSite).getTarget().type().equals(args[2])) {
                            return callSite;
                        }
                        throw new WrongMethodTypeException();
                    }
                    throw new ClassCastException();
                } catch(Error e) {
                    throw e;
                } catch(Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            }
            /**
             * Rejects a bootstrap with fewer than two parameters or no leading Lookup; the result
             * passes through an identity handle of the Class in args[2], so a mismatched value
             * fails with ClassCastException wrapped in BootstrapMethodError.
             */
            static Object constant(MethodHandle bootstrap, Object... args) {
                try {
                    if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                } catch(Error e) {
                    throw e;
                } catch(Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            }
            /**
             * The erased cast to T lets a checked Throwable escape undeclared; returning
             * RuntimeException lets callers write throw pass(t) so the compiler sees the path end.
             */
            @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T{
                throw (T)t;
            }
            /**
             * A LinkageError cause is returned unchanged; otherwise the exception type decides.
             * For instance, IllegalAccessException becomes IllegalAccessError with the exception
             * as cause, and any unlisted kind becomes IncompatibleClassChangeError.
             */
            static LinkageError failure(ReflectiveOperationException exception) {
                if(exception.getCause() instanceof LinkageError) {
                    return (LinkageError)exception.getCause();
                }
                LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
                if(exception instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(exception.getMessage());
                }
                if(exception instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(exception.getMessage());
                }
                if(exception instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(exception.getMessage());
                }
                linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
                return linkageError;
            }
        }
        /**
         * Cell 0 is linked on first use with lookup, "__constructor__", type
         * (CameraDeviceClosure2, CameraDevice)void and the target handle; invokeExact then needs
         * recv and device to keep exactly those static types.
         */
        private static void linkConstructor(CameraDeviceClosure2 recv, CameraDevice device) { CallSiteLinkage cellValue = CallSiteLinkage.cells.get(0); if (cellValue == null) { try { cellValue = CallSiteLinkage.keep(0, CallSiteLinkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null); } catch (LinkageError linkageError) { cellValue = CallSiteLinkage.keep(0, null, linkageError); } } try { ((CallSite) cellValue.get()).getTarget().invokeExact(recv, device); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
        /**
         * ReflectiveOperationException from findStatic is converted by failure; it and any direct
         * LinkageError are cached in cell 1.
         */
        private static MethodHandle bootstrapHandle() { CallSiteLinkage cellValue = CallSiteLinkage.cells.get(1); if (cellValue == null) { try { cellValue = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException e) { cellValue = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e)); } catch (LinkageError linkageError) { cellValue = CallSiteLinkage.keep(1, null, linkageError); } }
        return (MethodHandle) cellValue.get(); }
        /**
         * The last parameter carries the target handle supplied by linkConstructor and linkRun.
         */
        private static MethodType bootstrapType() { Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class}; return MethodType.methodType(CallSite.class, parameters); }
        private static MethodType constructorType() { Class<?>[] parameters = { CameraDeviceClosure2.class, CameraDevice.class }; return MethodType.methodType(void.class, parameters); }
        /**
         * findSpecial with this class as caller reaches the private method without virtual
         * dispatch and adds the receiver, so (CameraDevice)void becomes (CameraDeviceClosure2,
         * CameraDevice)void, equal to constructorType.
         */
        private static MethodHandle constructorHandle() {CallSiteLinkage cellValue = CallSiteLinkage.cells.get(2); if (cellValue == null) { try { cellValue = CallSiteLinkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceClosure2.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_2$__constructor__", constructorParamType(), CameraDeviceClosure2.class), null); } catch (ReflectiveOperationException e) { cellValue = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e)); } catch (LinkageError linkageError) { cellValue = CallSiteLinkage.keep(2, null, linkageError); } } return (MethodHandle) cellValue.get(); }
        /**
         * constructorParamType leaves out the receiver that findSpecial adds; linkRun links cell 3
         * as linkConstructor links cell 0, passing only the receiver.
         */
        private static MethodType constructorParamType() { Class<?>[] parameters = { CameraDevice.class }; return MethodType.methodType(void.class, parameters); } private static void linkRun(CameraDeviceClosure2 recv) { CallSiteLinkage cellValue = CallSiteLinkage.cells.get(3); if (cellValue == null) { try { cellValue = CallSiteLinkage.keep(3, CallSiteLinkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null); } catch (LinkageError linkageError) { cellValue = CallSiteLinkage.keep(3, null, linkageError); } } try { ((CallSite) cellValue.get()).getTarget().invokeExact(recv); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
        private static MethodType runType() { Class<?>[] parameters = {CameraDeviceClosure2.class}; return MethodType.methodType(void.class, parameters); }
        /**
         * Cell 4 holds the private run body; ()void from runImplType gains the receiver and
         * becomes (CameraDeviceClosure2)void, matching runType.
         */
        private static MethodHandle runHandle() { CallSiteLinkage cellValue = CallSiteLinkage.cells.get(4); if (cellValue == null) { try { cellValue = CallSiteLinkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceClosure2.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_2$run", runImplType(), CameraDeviceClosure2.class), null); } catch (ReflectiveOperationException e) { cellValue = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(e)); } catch (LinkageError linkageError) { cellValue = CallSiteLinkage.keep(4, null, linkageError); } } return (MethodHandle) cellValue.get(); }
        /**
         * linkInit bootstraps through bootstrapInit with no target handle; the (Object) cast sets
         * invokeExact's return type to Object as initType requires.
         */
        private static MethodType runImplType() { Class<?>[] parameters = {}; return MethodType.methodType(void.class, parameters); } private static Object linkInit(CameraDeviceClosure2 recv) { CallSiteLinkage cellValue = CallSiteLinkage.cells.get(5); if (cellValue == null) { try { cellValue = CallSiteLinkage.keep(5, CallSiteLinkage.callSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null); } catch (LinkageError linkageError) { cellValue = CallSiteLinkage.keep(5, null, linkageError); } } try { return (Object) ((CallSite) cellValue.get()).getTarget().invokeExact(recv); } catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); } }
        /**
         * Cell 6 caches the bootstrapInit handle, with failures mapped as in bootstrapHandle.
         */
        private static MethodHandle initBootstrapHandle() { CallSiteLinkage cellValue = CallSiteLinkage.cells.get(6); if (cellValue == null) { try { cellValue = CallSiteLinkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException e) { cellValue = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(e)); } catch (LinkageError linkageError) { cellValue = CallSiteLinkage.keep(6, null, linkageError); } }
        return (MethodHandle) cellValue.get(); }
        /**
         * Three parameters, for the lookup, name and type that linkInit supplies.
         */
        private static MethodType initBootstrapType() { Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType.methodType(CallSite.class, parameters); }
        /**
         * Takes the instance and returns the value kept in __robo_data__.
         */
        private static MethodType initType() { Class<?>[] parameters = {CameraDeviceClosure2.class}; return MethodType.methodType(Object.class, parameters); }
    }
