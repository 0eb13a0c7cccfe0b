/*
 * Maps each metadata type to its XML root class and reads the stream with the shared Simple XML
 * serializer, turning any failure into a configuration DorriRiaException. getPlugin parses a
 * build-plugin file once and closes it straight away. It returns an IBuildPlugin whose methods
 * read the kind, class name and builder inputs and outputs from that parsed object. Instantiation
 * builds a class loader for the plugin's kind and closes that loader again if creating the class
 * fails.
 */
package dorriria.compat_0_8;

import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.base.PathJanitor;
import dorriria.base.PluginUtil;
import dorriria.compat.AbstractCompatability;
import dorriria.compat.BuilderSignature;
import dorriria.compat.IBuildPlugin;
import dorriria.xml.CmnXml;
import dorriria.xml.ModXml;
import dorriria.xml.PrdXml;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Serializer;

public class Compatability extends AbstractCompatability {
    
    /**
     * Any type outside the five listed throws Error rather than a DorriRiaException.
     */
    private static Class<? extends CmnXml> getRootClass(MetaType type) {
        switch(type) {
        case MODULE:
            return ModXml.DorririaModule.class;
        case MODULE_BUILD:
            return ModXml.DorririaModuleBuild.class;
        case PRODUCT:
            return PrdXml.DorririaProduct.class;
        case PRODUCT_ASSEMBLY:
            return PrdXml.DorririaProductAssembly.class;
        case BUILD_PLUGIN:
            return ModXml.DorririaBuildPlugin.class;
        default:
            throw new Error("!" + type);
        }
    }
    
    public CmnXml.DorriRiaRoot doParseXml(Class<? extends CmnXml> c, InputStream in) throws Exception {
        Serializer serializer = CmnXml.getSerializer();
        // The reader is not closed here, so closing the stream is left to the caller. If the
        // object read is not a DorriRiaRoot, the cast throws ClassCastException.
        return (CmnXml.DorriRiaRoot) serializer.read(c, new InputStreamReader(in));
    }
    
    public CmnXml.DorriRiaRoot doParseXml(MetaType type, InputStream in) throws DorriRiaException {
        // This is called before the try, so the Error for an unmapped type reaches the caller
        // unwrapped.
        Class<? extends CmnXml> c = getRootClass(type);
        try {
            return doParseXml(c, in);
        }
        catch(Exception e) {
            // Every Exception, including a failed cast, is wrapped, and the original is kept as
            // the cause.
            throw DorriRiaException.newConfProblem("Unable to parse " + type.name + ": " + e, e);
        }
    }
    
    @Override
    public CmnXml.DorriRiaRoot parseXml(MetaType t, InputStream in, boolean verbose) throws DorriRiaException {
        // The verbose flag is not used in this implementation.
        return doParseXml(t, in);
    }
    
    @Override
    public IBuildPlugin getPlugin(File file) throws Exception {
        final ModXml.DorririaBuildPlugin xml;
        // Try-with-resources closes the file once it is parsed; the returned plugin keeps only the
        // parsed object.
        try (FileInputStream in = new FileInputStream(file)) {
            xml = (ModXml.DorririaBuildPlugin)doParseXml(ModXml.DorririaBuildPlugin.class, in);
        }
        return new IBuildPlugin() {
            @Override
            public BuildPluginType getType() {
                // Flags are checked in a fixed order, so a declaration with several set resolves
                // to the first: assembler, then builder, repository provider and compatibility.
                // With none set, the result is null.
                if (xml.isAssembler()) {
                    return BuildPluginType.ASSEMBLER;
                }
                if (xml.isBuilder()) {
                    return BuildPluginType.BUILDER;
                }
                if (xml.isRepositoryProvider()) {
                    return BuildPluginType.REPO;
                }
                if (xml.isCompatability()) {
                    return BuildPluginType.COMPAT;
                }
                return null;
            }

            @Override
            public String getPluginClass() {
                BuildPluginType type = getType();
                // A null kind from getType makes this switch throw NullPointerException. Each case
                // reads the class name from the declare element matching the kind.
                switch(type) {
                case BUILDER:
                    return xml.declareBuilder.class_;
                case ASSEMBLER:
                    return xml.declareAssembler.class_;
                case REPO:
                    return xml.declareRepositoryProvider.class_;
                case COMPAT:
                    return xml.declareCompatability.class_;
                default:
                    throw new Error("!");
                }
            }

            @Override
            public Object instantiate(PathJanitor janitor, ClassLoader apiClassLoader, Collection<String> classPath) throws DorriRiaException {
                // A new loader is made on every call, so each instantiation gets its own.
                ClassLoader moduleCl = PluginUtil.createPluginClassLoader(getType(), apiClassLoader, classPath);
                try {
                    return PluginUtil.instantiate(janitor, moduleCl, getPluginClass());
                } catch (DorriRiaException e) {
                    // A plugin that cannot be made keeps none of its jars open.
                    try { ((Closeable) moduleCl).close(); } catch (IOException ce) { }
                    throw e;
                }
            }
            
            @Override
            public BuilderSignature getBuilderDef() {
                // Only the builder declaration is read. Duplicate artifact names collapse: inputs
                // a.jar and a.jar with output b.jar give inputs {a.jar} and outputs {b.jar}.
                List<ModXml.Input> inputsXml = xml.declareBuilder.inputs;
                List<ModXml.Output> outputsXml = xml.declareBuilder.outputs;
                Set<String> inputs = new HashSet<String>(inputsXml.size());
                Set<String> outputs = new HashSet<String>(outputsXml.size());
                for (ModXml.Input i : inputsXml) inputs.add(i.artifact);
                for (ModXml.Output o : outputsXml) outputs.add(o.artifact);
                return new BuilderSignature(inputs, outputs);
            }
        };
    }
}
