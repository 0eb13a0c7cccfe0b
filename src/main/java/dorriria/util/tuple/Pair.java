/*
 * Groups two values in final public fields and gives the pair value semantics: equal components
 * make equal pairs, and toString renders them as (a, b).
 */
package dorriria.util.tuple;

import dorriria.util.ObjectUtil;

public class Pair<A, B> {

    public final A a;
    public final B b;

    public Pair(A a, B b) {
        super();
        this.a = a;
        this.b = b;
    }

    @Override
    public String toString() {
        return "(" + ObjectUtil.asString(a) + ", " + ObjectUtil.asString(b) + ")";
    }

    @Override
    public int hashCode() {
        // Sums the component hashes, so (x, y) and (y, x) hash alike.
        return ObjectUtil.hashOf(a) + ObjectUtil.hashOf(b);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Pair<?, ?>) {
            Pair<?, ?> pair = (Pair<?, ?>) obj;
            if (ObjectUtil.areEqual(a, pair.a) && ObjectUtil.areEqual(b, pair.b)) {
                return true;
            }
        }
        return false;
    }

}
