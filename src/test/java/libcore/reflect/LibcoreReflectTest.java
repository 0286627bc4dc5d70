/*
 * Checks libcore's reflection helpers. GenericArrayTypeImpl must give the right component type and
 * string form for both a plain class and a parameterized type. InternalNames must convert between
 * JVM internal names and classes for arrays and for every primitive, and must raise the right
 * error for an unknown class.
 */
package libcore.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class LibcoreReflectTest {
    /**
     * The loader against which internal names are resolved.
     */
    private final ClassLoader loader = getClass().getClassLoader();

    @Test
    public void genericArrayTypeImplResolvesAParameterizedComponent() {
        GenericArrayTypeImpl type = new GenericArrayTypeImpl(String.class);
        assertSame(String.class, type.getGenericComponentType());
        // The string form is the component's own toString with [] appended, here "class
        // java.lang.String[]".
        assertEquals(String.class.toString() + "[]", type.toString());
        // A List type with no type arguments, resolved through the test's class loader.
        ParameterizedTypeImpl list = new ParameterizedTypeImpl(null, "java.util.List", ListOfTypes.EMPTY, loader);
        GenericArrayTypeImpl listArray = new GenericArrayTypeImpl(list);
        // For a parameterized component, getGenericComponentType returns the raw List class rather
        // than the ParameterizedTypeImpl.
        assertSame(java.util.List.class, listArray.getGenericComponentType());
        assertEquals(list.toString() + "[]", listArray.toString());
    }

    @Test
    public void internalNamesOfArraysAndPrimitives() {
        // "[[I" names a two-level int array, "[Ljava/lang/String;" a String array, and "V" names
        // void.
        assertSame(int[][].class, InternalNames.getClass(loader, "[[I"));
        assertSame(String[].class, InternalNames.getClass(loader, "[Ljava/lang/String;"));
        assertSame(void.class, InternalNames.getClass(loader, "V"));
        assertEquals("[[I", InternalNames.getInternalName(int[][].class));
        assertEquals("[Ljava/lang/String;", InternalNames.getInternalName(String[].class));
        Class<?>[] primitives = {boolean.class, byte.class, short.class, int.class, long.class,
                float.class, double.class, char.class, void.class};
        // Each primitive, void included, must map to its internal name and back to the same class.
        for (Class<?> c : primitives) {
            assertSame(c, InternalNames.getClass(loader, InternalNames.getInternalName(c)));
        }
    }

    @Test
    public void aMissingClassIsNoClassDefFoundErrorWithItsCause() {
        try {
            InternalNames.getClass(loader, "Lno/such/Thing;");
            fail();
        } catch (NoClassDefFoundError e) {
            // The message uses the dotted class name, and the ClassNotFoundException from the
            // failed load is kept as the cause.
            assertEquals("no.such.Thing", e.getMessage());
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }
}
