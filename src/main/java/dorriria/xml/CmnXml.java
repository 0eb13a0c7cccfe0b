/*
 * Defines the shared base and building blocks for XML documents read and written with the Simple
 * XML library: repository, configuration, property and selection elements, and abstract roots that
 * carry a version attribute plus repository and using lists. Every mapped class here extends the
 * outer class, whose toString serialises the object through one lazily built serializer. That
 * serializer uses a hyphen style, so camel-case field names map to hyphenated XML names, and a
 * tree strategy for recording concrete classes. The selection classes form a chain from
 * BasicSelect through SelectWithSource and SelectWithConf to SelectBuildPlugin, each adding
 * attributes, with subclasses overriding isRefId, getId and isModule.
 */
package dorriria.xml;

import dorriria.version.DorriRiaVersion;

import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;
import org.simpleframework.xml.strategy.TreeStrategy;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.HyphenStyle;
import org.simpleframework.xml.stream.Style;

public class CmnXml {

    /**
     * Common view of branch, revision and tag, implemented by both repository and selection
     * elements.
     */
    public static interface Version {
        String getBranch();

        String getRevision();

        String getTag();

    }

    public static class Repository extends CmnXml implements Version {

        @Attribute
        public String name;

        @Attribute(required = false)
        public String ref;

        @Attribute(required = false)
        public String type;

        @Attribute(required = false)
        public String url;

        @Attribute(required = false)
        public String org;

        @Attribute(required = false)
        public String branch;

        @Attribute(required = false)
        public String revision;

        @Attribute(required = false)
        public String tag;

        @Override
        public String getBranch() {
            return branch;
        }

        @Override
        public String getRevision() {
            return revision;
        }

        @Override
        public String getTag() {
            return tag;
        }

        /**
         * @return error message or null
         */
        public String validate() {
            // Type and url go together: type set with url absent returns the first message; ref
            // plus type and url returns the second; ref alone or nothing set returns null.
            if ((type == null) != (url == null)) {
                return "Both type and url must be specified";
            }
            if (ref != null && type != null) {
                return "If ref is specified type and url should be omitted";
            }
            return null;
        }

    }

    public static class Value extends CmnXml {
        @Attribute(required = false)
        private String value;//TODO, in principle we should disallow getValue()==null vs &value=""

        @Text(required = false)
        private String text;

        /**
         * The attribute wins whenever present, even as an empty string: value="" with text x
         * yields "".
         */
        public Object getValue() {
            return (value != null) ? value : text;
        }
    }

    public static class Configuration extends CmnXml {

        @Attribute
        public String name;

        /**
         * When the attribute is absent the initialiser keeps false.
         */
        @Attribute(required = false)
        public boolean alias = false;//aliased

        @Attribute(required = false)
        public String includes;

        @Attribute(required = false)
        public String excludes;

    }

    public static class Property extends Value {

        @Attribute
        public String key;

        @Attribute(required = false)
        public String conf;

    }

    public abstract static class DorriRiaRoot extends CmnXml {

        @Attribute
        public String dorririaVersion;
        /**
         * Not serialised; set by callers through setDorriRiaVersion, so it stays null until then,
         * whatever the dorririaVersion attribute holds.
         */
        private DorriRiaVersion dorririaVersion_;

        public DorriRiaVersion getDorriRiaVersion() {
            return dorririaVersion_;
        }

        public void setDorriRiaVersion(DorriRiaVersion entry) {
            dorririaVersion_ = entry;
        }

        @ElementList(empty = false, required = false)
        public List<Repository> repositories;

        /**
         * Inline, so each using element sits directly under the root rather than inside a wrapping
         * list element, unlike repositories.
         */
        @ElementList(empty = false, required = false, inline = true)
        public List<Using> usings;

    }

    public abstract static class DorriRiaElement extends DorriRiaRoot {
        @ElementList(required = false, empty = false)
        public List<Configuration> configurations;
    }

    public static class Using extends SelectWithSource {
        enum Context {
            main, build;
        }

        /**
         * Absent context means main; isBuild is true only for build.
         */
        @Attribute(required = false)
        public Context context = Context.main;

        public boolean isBuild() {
            return context == Context.build;
        }

    }

    /**
     * Created on the first getSerializer call and then shared by every serialise, toString and
     * deserialize path in these XML classes.
     */
    private static Serializer serializer;

    public static Serializer getSerializer() {
        if (serializer == null) {
            // Hyphen style maps a field such as confMapping to the XML name conf-mapping.
            Style style = new HyphenStyle();
            Format format = new Format(style);
            // Names of the attributes the strategy writes to record an object's concrete class and
            // an array's length.
            Strategy strategy = new TreeStrategy("__class__", "__length__");
            serializer = new Persister(strategy, format);
        }
        return serializer;
    }

    /**
     * Writes the root element to the caller's writer; exceptions from the serializer propagate.
     */
    public static void serialize(final Writer w, DorriRiaRoot r) throws Exception {
        Serializer serializer = getSerializer();
        serializer.write(r, w);
    }

    @Override
    public String toString() {
        try {
            return writeString(getSerializer(), this);
        } catch (Exception e) {
            // Keeps toString free of checked exceptions; a failure returns a question mark
            // followed by the message, or ?null when the message is null.
            return "?" + e.getMessage();
        }
    }

    public static String writeString(Serializer s, Object o) throws Exception {
        // Collects output in memory so the XML comes back as a single string.
        StringWriter sw = new StringWriter();
        s.write(o, sw);
        return sw.toString();
    }

    public static class SelectWithSource extends BasicSelect {
        @Attribute(required = false)
        public String source;

        @Override
        public String getTag() {
            return tag;
        }

        /**
         * Defaults: not a reference, no id, and a module; SelectBuildPlugin and the product
         * subclasses in ModXml and PrdXml override these.
         */
        public boolean isRefId() {
            return false;
        }

        public String getId() {
            return null;
        }

        public boolean isModule() {
            return true;
        }

    }

    public static class BasicSelect extends CmnXml implements Version {
        @Attribute(required = false)
        public String org;

        @Attribute(required = false)
        public String name;

        @Attribute(required = false)
        public String branch;

        @Attribute(required = false)
        public String revision;

        @Attribute(required = false)
        public String tag;

        public boolean hasRevision() {
            return revision != null;
        }

        /**
         * Goes through getTag, so an overridden getTag also changes this result, whereas
         * hasRevision reads the field directly.
         */
        public boolean hasTag() {
            return getTag() != null;
        }

        @Override
        public String getBranch() {
            return branch;
        }

        @Override
        public String getRevision() {
            return revision;
        }

        @Override
        public String getTag() {
            return tag;
        }

    }

    public static class SelectWithConf extends SelectWithSource {

        @Attribute(required = false)
        public String conf;

        @Attribute(required = false)
        public String confMapping;

    }

    /**
     * Adds an id and a refid; isRefId is driven by refid alone, and getId returns id whether or
     * not refid is set.
     */
    public static class SelectBuildPlugin extends SelectWithConf {
        @Attribute(required = false)
        public String id;

        @Attribute(required = false)
        public String refid;

        @ElementList(empty = false, required = false, inline = true)
        public List<Property> propertiesList;

        @Override
        public boolean isRefId() {
            return refid != null;
        }

        @Override
        public String getId() {
            return id;
        }

    }

}
