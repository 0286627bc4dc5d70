/*
 * Checks CollectionUtils' iterable over a list of references. It yields the referents and skips
 * cleared references, and when asked it removes the cleared entries from the backing list. The
 * iterator's remove and end-of-iteration rules are checked too. The file also checks that
 * SneakyThrow rethrows a checked exception without declaring it.
 */
package libcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class LibcoreUtilTest {
    /**
     * Held strongly here, so the weak references made to a and c are not cleared during a test.
     */
    private final String a = "a";
    private final String c = "c";

    /** References to a, a cleared one, then c. */
    private List<Reference<String>> references() {
        List<Reference<String>> references = new ArrayList<>();
        references.add(new WeakReference<>(a));
        // new String makes b a distinct object, and clearing it by hand empties the middle
        // reference without depending on garbage collection.
        WeakReference<String> cleared = new WeakReference<>(new String("b"));
        cleared.clear();
        references.add(cleared);
        references.add(new WeakReference<>(c));
        return references;
    }

    private static List<Object> drain(Iterable<?> iterable) {
        List<Object> out = new ArrayList<>();
        for (Object o : iterable) out.add(o);
        return out;
    }

    @Test
    public void clearedReferencesAreSkippedAndTrimmedOnlyWhenAsked() {
        List<Reference<String>> kept = references();
        // Without trimming, only a and c are yielded and the list keeps all 3 references.
        assertEquals(List.of(a, c), drain(new CollectionUtilsClosure(kept, false)));
        assertEquals(3, kept.size());
        List<Reference<String>> trimmed = references();
        assertEquals(List.of(a, c), drain(CollectionUtils.dereferenceIterable(trimmed, true)));
        // With trimming, the cleared middle entry is removed, leaving 2 entries with c's reference
        // at index 1.
        assertEquals(2, trimmed.size());
        assertSame(c, trimmed.get(1).get());
    }

    @Test
    public void removeFollowsNextOnlyAndAnExhaustedIteratorThrows() {
        List<Reference<String>> references = references();
        Iterator<?> it = new CollectionUtilsClosure(references, false).iterator();
        try {
            // remove before any call to next throws IllegalStateException.
            it.remove();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertSame(a, it.next());
        it.remove();
        // remove deletes the reference of the last element returned, a. The cleared entry stays
        // because trimming is off, so 2 entries remain.
        assertEquals(2, references.size());
        // next skips the cleared entry and returns c.
        assertSame(c, it.next());
        assertFalse(it.hasNext());
        try {
            // Past the end, next throws IllegalStateException.
            it.next();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void sneakyThrowRethrowsACheckedExceptionUndeclared() {
        IOException checked = new IOException("io");
        try {
            SneakyThrow.sneakyThrow(checked);
            fail();
        } catch (Throwable t) {
            // The caught throwable is the same IOException instance, not wrapped in another
            // exception.
            assertSame(checked, t);
        }
    }
}
