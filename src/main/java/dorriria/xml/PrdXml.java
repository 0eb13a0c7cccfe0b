/*
 * Maps product descriptors and product assembly files. A product lists artifacts with optional
 * prefix, suffix and pattern; an assembly lists named targets. Targets, if branches and assembler
 * inputs all share the AssemblyGroup contents: a ref, further refs, assemblers, products, module
 * selections and conditionals, so groups nest through if elements and through assemblers' inputs.
 */
package dorriria.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class PrdXml {

    @Root
    public static class DorririaProduct extends CmnXml.DorriRiaElement {
        @ElementList(required = false, inline = true, empty = false)
        public List<Artifact> artifacts;

    }

    public static class Artifact extends CmnXml {
        @Attribute
        public String name;

        @Attribute(required = false)
        public String prefix;
        @Attribute(required = false)
        public String suffix;
        @Attribute(required = false)
        public String pattern;
    }

    @Root
    public static class DorririaProductAssembly extends CmnXml.DorriRiaRoot {

        @ElementList(required = false, inline = true, empty = false)
        public List<Target> targets;
    }


    public static class AssemblyGroup extends CmnXml {

        @Attribute(required = false)
        public String ref;

        /**
         * Starts as an empty list rather than null, unlike the other lists in this group.
         */
        @ElementList(empty = false, required = false, inline = true)
        public List<Ref> refs = new ArrayList<Ref>(0);

        @ElementList(empty = false, required = false, inline = true)
        public List<Assembler> assemblers;

        @ElementList(empty = false, required = false, inline = true, entry = "product")
        public List<Product> products;

        @ElementList(empty = false, required = false, inline = true)
        public List<ModuleSelection> moduleSelections;

        @ElementList(empty = false, required = false, inline = true, entry = "if")
        public List<If> ifs;

        /**
         * Counts members: one for ref if set, plus each list's size; for example ref set, two refs
         * and one entry in each other list gives 1 + 2 + 1 + 1 + 1 + 1 = 7.
         */
        public int count() {
            return (ref == null ? 0 : 1) + refs.size() + assemblers.size() + products.size() + moduleSelections.size() + ifs.size();
        }
    }

    public static class Target extends AssemblyGroup {

        @Attribute
        public String name;
        @Attribute(required = false)
        public String artifact;

    }

    public static class ModuleSelection extends CmnXml {

        @Attribute
        public String artifact;

        @Attribute(required = false)
        public String confMapping;

        @Element(required = false)
        public OurModule ourModule;

        @ElementList(entry = "Include", required = false, empty = false, inline = true)
        public List<Include> includes;

        @ElementList(entry = "Exclude", required = false, empty = false, inline = true)
        public List<CmnXml.SelectWithSource> excludes;

    }

    /**
     * Product selections are not modules, overriding the inherited default.
     */
    public static class Product extends CmnXml.SelectWithConf {
        @Override
        public boolean isModule() {
            return false;
        }

        @Attribute(required = false)
        public String artifact;
    }


    public static class OurModule extends CmnXml {
        @Attribute(required = false)
        public String conf;

        @Attribute(required = false)
        public String confMapping;

        /**
         * Defaults to true when the attribute is absent; Include has its own flag with the same
         * default.
         */
        @Attribute(required = false)
        public boolean dependencies = true;
    }


    public static class Include extends CmnXml.SelectWithConf {

        @Attribute(required = false)
        public boolean dependencies = true;

    }


    public static class Ref extends CmnXml {
        @Attribute
        public String name;
    }

    public static class If extends CmnXml {
        @Attribute
        public String cond;
        /**
         * then is required; else may be omitted. Both are full groups, so conditionals can nest.
         */
        @Element(name = "then")
        public AssemblyGroup then;
        @Element(required = false, name = "else")
        public AssemblyGroup else_;
    }

    public static class Assembler extends CmnXml.SelectBuildPlugin {
        /**
         * Each input is itself an assembly group, so an assembler's inputs carry their own refs,
         * products and nested items.
         */
        @ElementList(empty = false, required = false, inline = true)
        public List<Input> inputList;
    }


    public static class Input extends AssemblyGroup {
        @Attribute(required = false)
        public String name;

        /**
         * Appends a hyphen and the input name, or input when unnamed: path out with name docs
         * gives out-docs, without a name out-input.
         */
        public String appendToPath(String path) {
            return path + "-" + ((name != null) ? name : "input");
        }
    }


}
