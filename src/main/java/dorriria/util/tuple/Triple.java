/*
 * Groups three values in final public fields with the same value semantics as the two-value tuple:
 * component-wise equality, a summed hash and an (a, b, c) text form.
 */
package dorriria.util.tuple;

import dorriria.util.ObjectUtil;

public class Triple<A, B, C> {

    public final A a;
    public final B b;
    public final C c;

    public Triple(A a, B b, C c) {
        super();
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public String toString() {
        return "(" + ObjectUtil.asString(a) + ", " + ObjectUtil.asString(b) + ", " + ObjectUtil.asString(c) + ")";
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashOf(a) + ObjectUtil.hashOf(b) + ObjectUtil.hashOf(c);
    }

    @Override
    public boolean equals(Object obj) {
        // Type arguments are erased, so any Triple, including a subclass, with equal components is
        // equal; a null argument fails instanceof and yields false.
        if (obj instanceof Triple<?, ?, ?>) {
            Triple<?, ?, ?> triple = (Triple<?, ?, ?>) obj;
            if (ObjectUtil.areEqual(a, triple.a) && ObjectUtil.areEqual(b, triple.b) && ObjectUtil.areEqual(c, triple.c)) {
                return true;
            }
        }
        return false;
    }

}
