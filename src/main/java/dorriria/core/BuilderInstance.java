/*
 * Wraps one configured builder together with its module part, bound signature and property map. It
 * runs the builder's build and Eclipse-settings generation under the builder's own class loader
 * and exposes the signature's inputs and outputs.
 */
package dorriria.core;

import dorriria.api.IBuilderArgument;
import dorriria.api.IGenConfArgument;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IEclipseNature;
import dorriria.api.plugin.IPropertyMap;
import dorriria.compat.BuilderSignature;

import java.util.Set;

public class BuilderInstance  {
    public BuilderInstance(ModuleC moduleC, AbstractBuilder builder, BuilderSignature signature, IPropertyMap props) {
        super();
        this.moduleC = moduleC;
        this.builder = builder;
        this.signature = signature;
        this.props = props;
    }
    final ModuleC moduleC;
    final AbstractBuilder builder;
    final BuilderSignature signature;
    final IPropertyMap props;
    
    public String name() {
        return moduleC.key.ekey.fullnameAndVersion()+" "+moduleC.getConfiguration();
    }
    public AbstractBuilder getBuilder() {
        return builder;
    }

    /**
     * Installs the builder class's loader as the thread context class loader for the duration of
     * the call. The finally block restores the previous loader even when the build throws.
     */
    public void build(IBuilderArgument argument) throws BuildPluginException {
        Thread t=Thread.currentThread();
        ClassLoader old=t.getContextClassLoader();
        t.setContextClassLoader(getBuilder().getClass().getClassLoader());
        try {
            // The logger is primed inside the try, so the loader has already been switched when
            // this runs.
            argument.getLogger().prime();
            getBuilder().build(argument);
        } finally {
            t.setContextClassLoader(old);
        }
    }

    /**
     * Uses the same loader swap as build. It calls getEclipseNature() without checking it, so
     * callers should check hasEclipseNature() first.
     */
    public void generateEclipseProjectSettings(IGenConfArgument argument) throws BuildPluginException {
        Thread t=Thread.currentThread();
        ClassLoader old=t.getContextClassLoader();
        t.setContextClassLoader(getBuilder().getClass().getClassLoader());
        try {
            getEclipseNature().generateEclipseProjectSettings(argument);
        } finally {
            t.setContextClassLoader(old);
        }
    }
    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append(name()+" ");
        for(String k:props.listKeys()) {
            // Concatenating with "" turns a null property value into the text "null" instead of
            // failing.
            String v=props.get(k)+"";
            // Longer values are cut to their first 30 characters plus "... ". A 45-character value
            // becomes 30 characters followed by the marker.
            if(v.length()>30) {
                v=v.substring(0,30)+"... ";
            }
            sb.append(k+"="+v);
        }
        return sb.toString();
    }
    public Set<String> getInputs() {
        return signature.inputs;
    }
    public Set<String> getOutputs() {
        return signature.outputs;
    }
    public boolean hasEclipseNature() {
        // True when the builder returns a non-null Eclipse nature. BuilderChain uses this to
        // decide which list a builder goes into.
        return getEclipseNature()!=null;
    }
    public IEclipseNature getEclipseNature() {
        return builder.getEclipseNature();
    }
}
