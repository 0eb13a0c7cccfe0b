/*
 * Collects the module builders an element depends on, keyed by each builder's key, and leaves the
 * latest modification time to subclasses.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.impl.KeyC;

import java.util.HashMap;
import java.util.Map;

public abstract class ElementDeps {

    public final Map<KeyC, ModuleC> builders;

    public ElementDeps() {
        this.builders = new HashMap<KeyC, ModuleC>();

    }

    public void addBuilder(ModuleC builder) {
        // A builder whose key equals an earlier one replaces it.
        this.builders.put(builder.key, builder);
    }

    abstract public long lastModified() throws DorriRiaException;

}
