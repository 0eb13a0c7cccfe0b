/*
 * Maps module descriptors, module build files and build plugin descriptors onto classes derived
 * from the common XML base. A module lists artifacts and a required dependencies element whose
 * inline lists hold dependencies, products and two deprecated forms; a module build lists
 * builders. A build plugin declares a builder, assembler, repository provider and compatability
 * class, each optional. Dependency types reuse the shared selection chain, adding scope, load
 * group and excludes.
 */
package dorriria.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class ModXml {

    @Root
    public static class DorririaModule extends CmnXml.DorriRiaElement {
        @ElementList(empty = false, required = false, inline = true)
        public List<Artifact> artifacts;

        /**
         * Required: reading a module without a dependencies element fails.
         */
        @Element
        public Dependencies dependencies;
    }

    public static class Artifact extends CmnXml {
        @Attribute
        public String name;
    }

    public static class Dependencies extends CmnXml {
        @ElementList(empty = false, required = false, inline = true)
        public List<Dependency> list;
        /**
         * Deprecated but still mapped, so documents containing checked-in or system elements still
         * read.
         */
        @Deprecated
        @ElementList(empty = false, required = false, inline = true)
        public List<CheckedIn> checkedIns;
        @Deprecated
        @ElementList(empty = false, required = false, inline = true)
        public List<System> systems;
        @ElementList(empty = false, required = false, inline = true)
        public List<Product> products;
    }

    /**
     * Adds nothing to SelectBuildPlugin; it only types the builders list.
     */
    public static class Builder extends CmnXml.SelectBuildPlugin {
    }

    public static class ScopedDependency extends CmnXml.SelectWithConf {
        @Attribute(required = false)
        public String scope;
    }

    public static class Dependency extends ScopedDependency {
        @Attribute(required = false)
        public String loadgroup = null;
        @Attribute(required = false)
        public boolean subsumed = false;
        /**
         * Each exclude child becomes a plain source selection.
         */
        @ElementList(entry = "exclude", required = false, empty = false, inline = true)
        public List<CmnXml.SelectWithSource> excludes;
    }

    public static class CheckedIn extends CmnXml {
        @Attribute
        public String type;
        @Attribute(required = false)
        public String scope;
        @Attribute(required = false)
        public String conf;
        @Attribute
        public String name;
    }

    /**
     * Inside ModXml this nested System hides java.lang.System, so code here must write
     * java.lang.System in full to reach the platform class.
     */
    public static class System extends CmnXml {
        @Attribute(required = false)
        public String scope;
        @Attribute(required = false)
        public String conf;
        @Attribute(required = false)
        public String tag;
        @Attribute
        public String name;
    }

    public static class Product extends ScopedDependency {
        @Attribute
        public String role;
        /**
         * A product dependency is not a module, unlike the inherited default.
         */
        @Override
        public boolean isModule() {
            return false;
        }
        @Attribute(required = false)
        public String artifact;
    }

    @Root
    public static class DorririaModuleBuild extends CmnXml.DorriRiaRoot {
        @ElementList(empty = false, required = false)
        public List<Builder> builders;
    }

    @Root
    public static class DorririaBuildPlugin extends CmnXml.DorriRiaRoot {
        /**
         * Each declaration is optional and independent; the isX methods below test only for its
         * presence, so one plugin may report several roles.
         */
        @Element(required = false)
        public DeclareBuilder declareBuilder;

        /**
         * Three fields share the Declare type, so their element names are fixed explicitly.
         */
        @Element(required = false, name = "declare-assembler")
        public Declare declareAssembler;

        @Element(required = false, name = "declare-repository-provider")
        public Declare declareRepositoryProvider;

        @Element(required = false, name = "declare-compatability")
        public Declare declareCompatability;


        public boolean isBuilder() {
            return declareBuilder != null;
        }

        public boolean isAssembler() {
            return declareAssembler != null;
        }

        public boolean isRepositoryProvider() {
            return declareRepositoryProvider != null;
        }

        public boolean isCompatability() {
            return declareCompatability != null;
        }

    }

    public static class Declare extends CmnXml {
        /**
         * Renamed because class is a Java keyword; the XML attribute is still class.
         */
        @Attribute(name = "class")
        public String class_;
    }

    /**
     * A builder declaration adds inline input and output artifacts to the class name.
     */
    public static class DeclareBuilder extends Declare {
        @ElementList(empty = false, required = false, inline = true)
        public List<Input> inputs;

        @ElementList(empty = false, required = false, inline = true)
        public List<Output> outputs;
    }

    public static class Input extends CmnXml {
        @Attribute
        public String artifact;
    }


    public static class Output extends CmnXml {
        @Attribute
        public String artifact;
    }


}
