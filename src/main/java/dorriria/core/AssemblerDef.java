/*
 * Builds a configured assembler from a definition. The context configuration is mapped to the
 * plugin's own configuration, which picks the module part that provides the assembler. Properties
 * are then filled using both configurations, and the result is wrapped with that part's key.
 */
package dorriria.core;

import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.ConfKey;
import dorriria.xml.CmnXml;

import java.util.List;

/** Data object storing an assembler configuration. */
public class AssemblerDef extends BuildPluginDef {
    
    public AssemblerDef(Module module, ConfMapping mapping, List<CmnXml.Property> props) {
        this(null, module, mapping, props);
    }
    
    private AssemblerDef(AssemblerDef prototype, Module module, ConfMapping mapping, List<CmnXml.Property> props) {
        super(prototype, module, mapping, props);
    }
    
    @Override
    public BuildPluginDef clone(ConfMapping mapping, List<CmnXml.Property> properties) {
        return new AssemblerDef(this, module, mapping, properties);
    }
    
    public AssemblerInstance instantiate(ConfMap contextConf) throws DorriRiaException {
        ConfMap pluginConf = evaluateMapping(contextConf);
        // The mapped plugin configuration, not the context one, selects which part of the module
        // is used.
        ModuleC moduleC = module.getCPart(new ConfKey(pluginConf));
        
        AbstractAssembler assembler = moduleC.asAssembler();
        IPropertyMap propsC = assembler.newPropertyMap();
        configureProps(propsC, contextConf, pluginConf);
        return new AssemblerInstance(moduleC.key, assembler, propsC);
    }
}
