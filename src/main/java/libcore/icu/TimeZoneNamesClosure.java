/*
 * A comparator for string arrays that orders them by their first element, with its constructor,
 * its compare calls and the set-up of its per-instance data each routed through call sites built
 * by Robolectric's InvokeDynamicSupport bootstrap methods. Each call site and method handle is
 * resolved lazily on first use and cached in one of the seven slots of Linkage.cells. Any lookup
 * or bootstrap failure is cached too and rethrown on every later use. The constructor fills
 * __robo_data__ through the "initializing" site before it runs the "__constructor__" site.
 */
package libcore.icu;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Order is set by String.compareTo on element 0 alone and the rest of each array is ignored. Calls
 * reach the private comparison only through the call site's target, so that target decides the
 * actual result.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class TimeZoneNamesClosure implements Comparator<String[]>, ShadowedObject {
   /**
    * Holds the object that the "initializing" call site returns for this instance; it is set once
    * by $$robo$init.
    */
   public Object __robo_data__;

   /**
    * The initialisation runs first so that __robo_data__ already holds its value when the
    * constructor call site's target runs.
    */
   public TimeZoneNamesClosure() {
      $$robo$init();
      linkConstructor(this);
   }

   protected void $$robo$init() {
      // An existing value is kept, so a second call does not run the "initializing" site again.
      if (this.__robo_data__ == null) {
         this.__robo_data__ = linkInitializing(this);
      }
   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * The empty body is what the handle cached in slot 2 points at, so the constructor site's
    * default target does nothing.
    */
   private void $$robo$$libcore_icu_TimeZoneNames_1$__constructor__() {
   }

   private void __constructor__() {
      $$robo$$libcore_icu_TimeZoneNames_1$__constructor__();
   }

   /**
    * For lhs {"b","x"} and rhs {"a","z"}, "b".compareTo("a") is positive, so lhs sorts after rhs.
    * An empty array or a null first element in lhs makes this call throw.
    */
   private final int $$robo$$libcore_icu_TimeZoneNames_1$compare(String[] lhs, String[] rhs) {
      return lhs[0].compareTo(rhs[0]);
   }

   @Override
   public int compare(String[] lhs, String[] rhs) {
      return linkCompare(this, lhs, rhs);
   }

   private static MethodHandle constructorHandle() {
      // Slot 2 caches a findSpecial handle on this class, which lets it bind the private method.
      // Its type gains the receiver as a leading parameter: (TimeZoneNamesClosure)void.
      TimeZoneNamesClosure.Linkage linked = (TimeZoneNamesClosure.Linkage)TimeZoneNamesClosure.Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = TimeZoneNamesClosure.Linkage.keep(2, MethodHandles.lookup().findSpecial(TimeZoneNamesClosure.class, "$$robo$$libcore_icu_TimeZoneNames_1$__constructor__", noArgsType(), TimeZoneNamesClosure.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // The reflective exception is turned into a LinkageError, so later calls rethrow the
            // same error from Linkage.get.
            linked = TimeZoneNamesClosure.Linkage.keep(2, (Object)null, TimeZoneNamesClosure.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = TimeZoneNamesClosure.Linkage.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The receiver is an explicit parameter here because Linkage.site requires the call site's
    * target type to equal this type exactly.
    */
   private static MethodType constructorType() {
      Class[] parameters = new Class[]{TimeZoneNamesClosure.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle bootstrapHandle() {
      TimeZoneNamesClosure.Linkage linked = (TimeZoneNamesClosure.Linkage)TimeZoneNamesClosure.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = TimeZoneNamesClosure.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = TimeZoneNamesClosure.Linkage.keep(1, (Object)null, TimeZoneNamesClosure.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = TimeZoneNamesClosure.Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // This matches the bootstrap that takes a lookup, a name, a type and one extra method
      // handle, which is the default implementation.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType compareType() {
      // This is compareImplType with the receiver prepended, the same shape as the handle
      // findSpecial returns for the private compare.
      Class[] parameters = new Class[]{TimeZoneNamesClosure.class, String[].class, String[].class};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static MethodHandle compareHandle() {
      TimeZoneNamesClosure.Linkage linked = (TimeZoneNamesClosure.Linkage)TimeZoneNamesClosure.Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = TimeZoneNamesClosure.Linkage.keep(4, MethodHandles.lookup().findSpecial(TimeZoneNamesClosure.class, "$$robo$$libcore_icu_TimeZoneNames_1$compare", compareImplType(), TimeZoneNamesClosure.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = TimeZoneNamesClosure.Linkage.keep(4, (Object)null, TimeZoneNamesClosure.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = TimeZoneNamesClosure.Linkage.keep(4, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType compareImplType() {
      Class[] parameters = new Class[]{String[].class, String[].class};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static MethodType initializingType() {
      Class[] parameters = new Class[]{TimeZoneNamesClosure.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodHandle bootstrapInitHandle() {
      TimeZoneNamesClosure.Linkage linked = (TimeZoneNamesClosure.Linkage)TimeZoneNamesClosure.Linkage.cells.get(6);
      if (linked == null) {
         try {
            // Unlike bootstrap, bootstrapInit takes no implementation handle, so the
            // "initializing" site is built from the name and type alone.
            linked = TimeZoneNamesClosure.Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = TimeZoneNamesClosure.Linkage.keep(6, (Object)null, TimeZoneNamesClosure.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = TimeZoneNamesClosure.Linkage.keep(6, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapInitType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType noArgsType() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Only LinkageError is caught while linking, since Linkage.site passes Errors through and wraps
    * everything else in BootstrapMethodError, which is itself a LinkageError.
    */
   private static int linkCompare(TimeZoneNamesClosure instance, String[] lhs, String[] rhs) {
      TimeZoneNamesClosure.Linkage linked = (TimeZoneNamesClosure.Linkage)TimeZoneNamesClosure.Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = TimeZoneNamesClosure.Linkage.keep(3, TimeZoneNamesClosure.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "compare", compareType(), compareHandle()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = TimeZoneNamesClosure.Linkage.keep(3, (Object)null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         // invokeExact needs the call's static type to be
         // (TimeZoneNamesClosure,String[],String[])int exactly, and the (int) cast supplies that
         // return type.
         return (int)callSite.getTarget().invokeExact(instance, lhs, rhs);
      } catch (Throwable thrown) {
         // Whatever the target throws is rethrown unchanged through pass, with no wrapping.
         throw TimeZoneNamesClosure.Linkage.pass(thrown);
      }
   }

   private static Object linkInitializing(TimeZoneNamesClosure instance) {
      TimeZoneNamesClosure.Linkage linked = (TimeZoneNamesClosure.Linkage)TimeZoneNamesClosure.Linkage.cells.get(5);
      if (linked == null) {
         try {
            // Slot 5 holds the call site whose target gives the instance data stored in
            // __robo_data__.
            linked = TimeZoneNamesClosure.Linkage.keep(5, TimeZoneNamesClosure.Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = TimeZoneNamesClosure.Linkage.keep(5, (Object)null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         return (Object)callSite.getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw TimeZoneNamesClosure.Linkage.pass(thrown);
      }
   }

   private static void linkConstructor(TimeZoneNamesClosure instance) {
      TimeZoneNamesClosure.Linkage linked = (TimeZoneNamesClosure.Linkage)TimeZoneNamesClosure.Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Slot 0 links the constructor site, using the handles kept in slots 1 and 2.
            linked = TimeZoneNamesClosure.Linkage.keep(0, TimeZoneNamesClosure.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = TimeZoneNamesClosure.Linkage.keep(0, (Object)null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         callSite.getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw TimeZoneNamesClosure.Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites and method handles, cached once per slot.
   private static final class Linkage {
      /**
       * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 compare site, 4
       * compare handle, 5 initializing site, 6 bootstrapInit handle.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int index, Object value, LinkageError error) {
         // Only the first value stored in a slot stays there. If two threads link the same slot at
         // once, the one that loses gets back the winner's Linkage, so all callers see the same
         // handle or the same error.
         cells.compareAndSet(index, (Object)null, new Linkage(value, error));
         return (Linkage)cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            // The same stored error instance is thrown on every call.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * p is (lookup, name, type, extra handles...), so p[2] is the requested type, and the
       * returned site's target must have exactly that type.
       */
      static Object site(MethodHandle bootstrap, Object... p) {
         try {
            Object site = bootstrap.invokeWithArguments(p);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(p[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            // Errors pass through as they are, and every other throwable from the bootstrap is
            // wrapped in BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... p) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)p[2]).invoke(bootstrap.invokeWithArguments(p));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         // A LinkageError cause is reused as it is. Otherwise the default
         // IncompatibleClassChangeError is replaced by the error that matches the exception's
         // type.
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               linkage = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               linkage = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               linkage = new NoSuchFieldError(e.getMessage());
            }

            ((LinkageError)linkage).initCause(e.getCause() == null ? e : e.getCause());
            // The cause is set to the exception's own cause, or to the exception itself when it
            // has none.
            return (LinkageError)linkage;
         }
      }

      /**
       * The unchecked cast to T lets a checked throwable leave without a throws clause. The
       * RuntimeException return type only lets callers write "throw pass(...)", and no value is
       * ever returned.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T)t;
      }
   }
}
