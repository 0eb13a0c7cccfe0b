/*
 * Holds a builder plugin definition: its module, its configuration mapping, its properties and a
 * signature of input and output names. Instantiation evaluates the mapping against a
 * configuration, fetches the module part for that result and asks it for a builder. It then fills
 * a fresh property map and wraps everything in a BuilderInstance.
 */
package dorriria.core;

import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.compat.BuilderSignature;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.ConfKey;
import dorriria.xml.CmnXml;

import java.util.List;
import java.util.Set;

public class BuilderDef extends BuildPluginDef {
    /**
     * Declared signature. It may still have to be bound against the evaluated plugin configuration
     * before use.
     */
    final BuilderSignature signature;

    public BuilderDef(Module module, ConfMapping mapping, BuilderSignature signature, List<CmnXml.Property> props) {
        this(null, module, mapping, signature, props);
    }

    /**
     * Derived definition: reuses the prototype's module and signature but takes a new mapping and
     * property list.
     */
    public BuilderDef(BuilderDef prototype, ConfMapping mapping, List<CmnXml.Property> props) {
        this(prototype, prototype.module, mapping, prototype.signature, props);
    }

    private BuilderDef(BuilderDef prototype, Module module, ConfMapping mapping, BuilderSignature signature, List<CmnXml.Property> props) {
        super(prototype, module, mapping, props);
        this.signature = signature;
    }

    @Override
    public BuilderDef clone(ConfMapping mapping, List<CmnXml.Property> propertiesList) {
        return new BuilderDef(this, mapping, propertiesList);
    }

    /**
     * Replaces the declared inputs with the caller's set but keeps the declared outputs, before
     * binding as usual.
     */
    public BuilderInstance instantiate(ConfMap inputConf, Set<String> inputs) throws DorriRiaException {
        BuilderSignature signature = new BuilderSignature(inputs, this.signature.outputs);
        return instantiate(inputConf, signature);
    }

    public BuilderInstance instantiate(ConfMap contextConf) throws DorriRiaException {
        return instantiate(contextConf, signature);
    }

    /**
     * The order matters: the plugin configuration is evaluated first. Signature binding,
     * module-part lookup and property configuration all read from that result.
     */
    private BuilderInstance instantiate(ConfMap contextConf, BuilderSignature signatureDef) throws DorriRiaException {
        ConfMap pluginConf = evaluateMapping(contextConf);

        BuilderSignature signature = signatureDef.bind(pluginConf.asMap());
        // The module part is keyed by the evaluated configuration. Each distinct plugin
        // configuration can therefore yield a different builder object.
        ModuleC moduleC = module.getCPart(new ConfKey(pluginConf));
        AbstractBuilder builder = moduleC.asBuilder();
        IPropertyMap propsC = builder.newPropertyMap();
        configureProps(propsC, contextConf, pluginConf);
        return new BuilderInstance(moduleC, builder, signature, propsC);
    }

}
