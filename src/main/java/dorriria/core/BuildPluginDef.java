/*
 * Describes a build plugin bound to a module, with a configuration mapping, a list of conditional
 * properties and an optional prototype to inherit from. Both mapping evaluation and property
 * configuration walk the prototype chain first and then apply this definition's own part, so a
 * definition's entries are applied after those it inherits. clone is left to subclasses and builds
 * a new definition from a mapping and property list.
 */
package dorriria.core;

import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.xml.CmnXml;

import java.util.List;
import java.util.Map;

public abstract class BuildPluginDef {

    final Module module;
    final BuildPluginDef prototype;
    final List<CmnXml.Property> props;

    /**
     * Turns an element's configuration into the builder's configuration; BuildPlan uses it
     * directly, without the prototype chain.
     */
    final ConfMapping mapping;


    abstract public BuildPluginDef clone(ConfMapping mapping, List<CmnXml.Property> props);

    protected BuildPluginDef(BuildPluginDef prototype, Module module, ConfMapping mapping, List<CmnXml.Property> props) {
        this.prototype = prototype;
        this.module = module;
        this.mapping = mapping;
        this.props = props;
    }


    private void evaluateMapping(ConfMap inputConf, ConfMap.Builder builder) throws DorriRiaException {
        if (prototype != null) {
            prototype.evaluateMapping(inputConf, builder);
        }
        mapping.evaluate(inputConf, builder);
    }

    /**
     * Evaluates the prototype's mapping first, then this one.
     *
     * @param inputConf
     * @return the bconf.
     * @throws DorriRiaException
     */
    protected ConfMap evaluateMapping(ConfMap inputConf) throws DorriRiaException {
        // Each call starts from a fresh builder, so every level of the prototype chain writes into
        // the same result.
        ConfMap.Builder result = new ConfMap.Builder();
        evaluateMapping(inputConf, result);
        return result.build();
    }

    protected void configureProps(IPropertyMap propsC, ConfMap contextConf, ConfMap pluginConf) throws DorriRiaException {
        if (prototype != null) {
            prototype.configureProps(propsC, contextConf, pluginConf);
        }

        for (CmnXml.Property p : props) {
            // A property is included only when its conf expression is true against contextConf.
            if (DorriRiaUtil.evaluateExpr(p.conf, contextConf)) {
                propsC.put(p.key, p.getValue());
            }
        }

        // Every plugin configuration entry is also exposed as a property with a "conf." prefix, so
        // an entry os=linux becomes conf.os=linux.
        Map<String,String> cs = pluginConf.asMap();
        for (String k : cs.keySet()) {
            String v = cs.get(k);
            propsC.put("conf."+k, v);
        }

    }


}
