/*
 * Pairs an assembler with the configured key it came from and the properties filled for it.
 * toString prints the key followed by the properties.
 */
package dorriria.core;

import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.KeyC;

public class AssemblerInstance {
    
    final KeyC key;
    final AbstractAssembler assembler;
    final IPropertyMap properties;
    
    public AssemblerInstance(KeyC key, AbstractAssembler assembler, IPropertyMap properties) throws DorriRiaException {
        this.key = key;
        this.assembler = assembler;
        this.properties = properties;
    }
    
    @Override
    public String toString() {
        return key + " " + properties;
    }
}
