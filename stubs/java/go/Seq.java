// Stand-in for go.Seq, the gomobile runtime that ships inside the Go core's AAR and can't be had
// here. It holds only what com.belrilix.core.mobile calls: the load hook and the reference counts
// that tie Go-side objects to their Java wrappers.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /** A Java wrapper of a Go-side object, named by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    private Seq() {}

    /** Loads the runtime; here there is nothing native to load. */
    public static void touch() {}

    public static synchronized void incGoRef(int refnum, Proxy obj) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        goRefs.putIfAbsent(refnum, 0);
    }
}
