/*
 * Listener that, when a transition ends, runs the animators of a stored next transition and
 * detaches itself from the ended transition. Its constructor and onTransitionEnd do not run their
 * bodies directly. Each goes through a call site built by Robolectric's InvokeDynamicSupport
 * bootstrap, which is handed a handle to the private $$robo$$ method holding the real body. The
 * nested Linkage class caches each bootstrap handle, call site and target handle, or the
 * LinkageError from resolving it, in a shared seven-slot array, so each slot is resolved at most
 * once. Both constructors call $$robo$init first, so the per-instance data exists before any
 * routed call.
 */
package android.transition;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Starts the animators of the next transition once the given transition has ended.
 */

public class TransitionSet$1 extends Transition.TransitionListenerAdapter implements ShadowedObject {
/**
 * Per-instance data returned by the init call site, filled by $$robo$init and exposed through
 * $$robo$getData.
 */
public Object __robo_data__; private void __constructor__(TransitionSet transitionSet, Transition nextTransition) { $$robo$$android_transition_TransitionSet_1$__constructor__(transitionSet,nextTransition); }

public TransitionSet$1(TransitionSet transitionSet, Transition nextTransition) {
$$robo$init();
// The fields are assigned by the private constructor body, which is reached through the call site
// rather than set here.
invokeConstructor(this,transitionSet,nextTransition);
}

@Override
public void onTransitionEnd(Transition transition) {
// Goes through the call site in slot 3; the real work is in the private onTransitionEnd body
// further down.
invokeOnTransitionEnd(this,transition);
}

/**
 * Sets up per-instance data but leaves transitionSet and nextTransition null.
 */
public TransitionSet$1() { $$robo$init(); }

protected void $$robo$init() {
// The null check means a repeated call keeps the existing data instead of replacing it.
if (this.__robo_data__ == null) {
this.__robo_data__ = invokeInit(this);
}
} 
@Override
public Object $$robo$getData() { return this.__robo_data__; }

TransitionSet transitionSet;
/**
 * Transition whose animators start when the listened-to transition ends.
 */
Transition nextTransition;

private void $$robo$$android_transition_TransitionSet_1$__constructor__(TransitionSet transitionSet, Transition nextTransition) {
this.transitionSet = transitionSet;
this.nextTransition = nextTransition;
}

private final void $$robo$$android_transition_TransitionSet_1$onTransitionEnd(Transition transition) {
// Starts the next transition first, then removes this listener so the ended transition no longer
// notifies it.
nextTransition.runAnimators();
transition.removeListener(this);
}

private static void invokeConstructor(TransitionSet$1 self, TransitionSet transitionSet, Transition nextTransition) {
// Slot 0 holds the constructor call site, bootstrapped on first use with the name __constructor__,
// the call type (receiver plus two arguments) and the handle to the private body.
Linkage link = Linkage.cells.get(0);
if (link == null) {
try {
link = Linkage.keep(0, Linkage.site(bootstrapHandle(),
java.lang.invoke.MethodHandles.lookup(), "__constructor__",
constructorType(), constructorHandle()), null);
} catch (LinkageError e) {
    // A linkage failure is cached too, so every later construction rethrows the same error from
    // link.get() instead of retrying.
    link = Linkage.keep(0, null, e);
}
}
try {
    ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(self,transitionSet,nextTransition);
} catch (Throwable e) {
    // pass rethrows any Throwable unchanged, checked ones included, without wrapping it.
    throw Linkage.pass(e);
}
}

private static java.lang.invoke.MethodHandle bootstrapHandle() {
// Slot 1 is shared by the constructor and onTransitionEnd call sites, so the bootstrap method is
// looked up once.
Linkage link = Linkage.cells.get(1);
if (link == null) {
try {
    link = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup()
            .findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                    "bootstrap", bootstrapType()),
            null);
} catch (NoSuchMethodException e) {
    // Reflective failures are turned into the matching LinkageError so they can be stored and
    // rethrown from get.
    link = Linkage.keep(1, null, Linkage.failure(e));
} catch (IllegalAccessException e) {
    link = Linkage.keep(1, null, Linkage.failure(e));
} catch (LinkageError e) {
    link = Linkage.keep(1, null, e);
}
}
return (java.lang.invoke.MethodHandle) link.get();
}

private static java.lang.invoke.MethodType bootstrapType() {
// Matches the bootstrap signature: lookup, name, call-site type, and the target handle as an extra
// static argument.
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
    new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.invoke.MethodHandle.class});
}

private static java.lang.invoke.MethodType constructorType() {
return java.lang.invoke.MethodType.methodType(Void.TYPE,
    new Class<?>[]{TransitionSet$1.class,android.transition.TransitionSet.class,android.transition.Transition.class});
}

private static java.lang.invoke.MethodHandle constructorHandle() {
Linkage link = Linkage.cells.get(2);
if (link == null) {
try {
    // findSpecial with this class as caller binds to the private body without virtual dispatch.
    // The handle takes the receiver first, giving (TransitionSet$1, TransitionSet,
    // Transition)void, which equals constructorType and so passes the type check in site.
    link = Linkage.keep(2, 
            java.lang.invoke.MethodHandles.lookup().findSpecial(TransitionSet$1.class,
                "$$robo$$android_transition_TransitionSet_1$__constructor__",
                constructorTargetType(),
                TransitionSet$1.class),
            null);
} catch (NoSuchMethodException e) {
    link = Linkage.keep(2, null, Linkage.failure(e));
} catch (IllegalAccessException e) {
    link = Linkage.keep(2, null, Linkage.failure(e));
} catch (LinkageError e) {
    link = Linkage.keep(2, null, e);
}
}
return (java.lang.invoke.MethodHandle) link.get();
}

private static java.lang.invoke.MethodType constructorTargetType() {
// Leaves out the receiver, because findSpecial prepends it.
return java.lang.invoke.MethodType.methodType(Void.TYPE,
    new Class<?>[]{android.transition.TransitionSet.class,android.transition.Transition.class});
}

private static void invokeOnTransitionEnd(TransitionSet$1 self, Transition transition) {
// Slot 3 mirrors slot 0 for onTransitionEnd, with call type (TransitionSet$1, Transition)void.
Linkage link = Linkage.cells.get(3);
if (link == null) {
try {
link = Linkage.keep(3, Linkage.site(bootstrapHandle(),
java.lang.invoke.MethodHandles.lookup(), "onTransitionEnd",
onTransitionEndType(), onTransitionEndHandle()), null);
} catch (LinkageError e) {
    link = Linkage.keep(3, null, e);
}
}
try {
    ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(self,transition);
} catch (Throwable e) {
    throw Linkage.pass(e);
}
}

private static java.lang.invoke.MethodType onTransitionEndType() {
return java.lang.invoke.MethodType.methodType(Void.TYPE,
    new Class<?>[]{TransitionSet$1.class,android.transition.Transition.class});
}

private static java.lang.invoke.MethodHandle onTransitionEndHandle() {
Linkage link = Linkage.cells.get(4);
if (link == null) {
try {
    link = Linkage.keep(4, 
            java.lang.invoke.MethodHandles.lookup().findSpecial(TransitionSet$1.class,
                "$$robo$$android_transition_TransitionSet_1$onTransitionEnd",
                onTransitionEndTargetType(),
                TransitionSet$1.class),
            null);
} catch (NoSuchMethodException e) {
    link = Linkage.keep(4, null, Linkage.failure(e));
} catch (IllegalAccessException e) {
    link = Linkage.keep(4, null, Linkage.failure(e));
} catch (LinkageError e) {
    link = Linkage.keep(4, null, e);
}
}
return (java.lang.invoke.MethodHandle) link.get();
}

private static java.lang.invoke.MethodType onTransitionEndTargetType() {
return java.lang.invoke.MethodType.methodType(Void.TYPE,
    new Class<?>[]{android.transition.Transition.class});
}

private static Object invokeInit(TransitionSet$1 self) {
Linkage link = Linkage.cells.get(5);
if (link == null) {
try {
// Init uses a different bootstrap that takes no target-handle argument, so site receives only the
// lookup, name and type.
link = Linkage.keep(5, Linkage.site(initBootstrapHandle(),
java.lang.invoke.MethodHandles.lookup(), "initializing",
initType()), null);
} catch (LinkageError e) {
    link = Linkage.keep(5, null, e);
}
}
try {
    // The cast to Object is needed because invokeExact requires the call's static type to match
    // initType's return type exactly.
    return (Object) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(self);
} catch (Throwable e) {
    throw Linkage.pass(e);
}
}

private static java.lang.invoke.MethodHandle initBootstrapHandle() {
Linkage link = Linkage.cells.get(6);
if (link == null) {
try {
    link = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup()
            .findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                    "bootstrapInit", initBootstrapType()),
            null);
} catch (NoSuchMethodException e) {
    link = Linkage.keep(6, null, Linkage.failure(e));
} catch (IllegalAccessException e) {
    link = Linkage.keep(6, null, Linkage.failure(e));
} catch (LinkageError e) {
    link = Linkage.keep(6, null, e);
}
}
return (java.lang.invoke.MethodHandle) link.get();
}

private static java.lang.invoke.MethodType initBootstrapType() {
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
    new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class});
}

private static java.lang.invoke.MethodType initType() {
return java.lang.invoke.MethodType.methodType(java.lang.Object.class,
    new Class<?>[]{TransitionSet$1.class});
}


private static final class Linkage {

/**
 * Seven slots, 0 to 6, one for each cached item used above; each slot is filled at most once.
 */
static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

final Object value;
final LinkageError error;

Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

static Linkage keep(int cell, Object value, LinkageError error) {
// If two threads race, compareAndSet keeps the first entry stored. Both threads then return that
// winning entry, whether it holds a value or an error.
cells.compareAndSet(cell, null, new Linkage(value, error));
return (Linkage) cells.get(cell);
}

Object get() {
if (error != null) {
// Rethrows the same cached error instance on each call.
throw this.error;
}
return value;
}

static Object site(java.lang.invoke.MethodHandle factory, Object... meta) {
try {
Object site = factory.invokeWithArguments(meta);
if (!(site instanceof java.lang.invoke.CallSite)) {
throw new ClassCastException();
}
// meta[2] is the requested MethodType. A target of any other type would make the later invokeExact
// fail, so it is rejected here.
if (!((java.lang.invoke.CallSite)site).getTarget().type().equals(meta[2])) {
throw new java.lang.invoke.WrongMethodTypeException();
}
return site;
} catch (Error e) {
// Errors pass through unchanged. Other throwables are wrapped in BootstrapMethodError, a
// LinkageError, so the callers' catch blocks can cache them.
throw e;
} catch (Throwable e) {
throw new BootstrapMethodError(e);
}
}

/**
 * Requires a factory whose first of at least two parameters is a Lookup. It then converts the
 * result to the class in meta[2] through an identity handle.
 */
static Object constant(java.lang.invoke.MethodHandle factory, Object... meta) {
try {
if (factory.type().parameterCount() < 2 || 
    factory.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {       
    throw new BootstrapMethodError();
}
Object value = factory.invokeWithArguments(meta);
value =  java.lang.invoke.MethodHandles.identity((Class)meta[2]).invoke(value);
return value;
} catch (Error e) {
throw e;
} catch (Throwable e) {
throw new BootstrapMethodError(e);
}
}

static LinkageError failure(ReflectiveOperationException e) {
// A cause that is already a LinkageError is returned as it is.
if (e.getCause() instanceof LinkageError) {
return (LinkageError) e.getCause();
}
// Defaults to IncompatibleClassChangeError, replaced by the matching subtype; for example, a
// NoSuchMethodException becomes a NoSuchMethodError with the same message.
LinkageError result = new java.lang.IncompatibleClassChangeError(e.getMessage());
if (e instanceof java.lang.IllegalAccessException) {
    result = new java.lang.IllegalAccessError(e.getMessage());
}
if (e instanceof java.lang.NoSuchMethodException) {
    result = new java.lang.NoSuchMethodError(e.getMessage());
}
if (e instanceof java.lang.NoSuchFieldException) {
    result = new java.lang.NoSuchFieldError(e.getMessage());
}
// Keeps the underlying cause, or the original exception when there is none.
result.initCause(e.getCause() == null ? e : e.getCause());
return result;
}

@SuppressWarnings("unchecked")
static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
// The unchecked cast to T lets a checked Throwable escape without being declared. The
// RuntimeException return type lets callers write throw pass(e), so the compiler sees the branch
// end.
throw (T) x;
}
}
}
