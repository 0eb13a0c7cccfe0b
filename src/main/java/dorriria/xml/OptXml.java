/*
 * Maps a release options file: a name-keyed map of option values, inline repositories, and selects
 * that may nest sub-selects. A select can be merged with another through clone, which overlays the
 * argument's non-null fields on a copy of the receiver. deserialize reads a file with the shared
 * serializer.
 */
package dorriria.xml;

import dorriria.api.common.ElementType;

import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

public class OptXml {

    @Root
    public static class DorriRiaReleaseOptions extends CmnXml {
        /**
         * Each option element's name attribute becomes the map key.
         */
        @ElementMap(entry = "option", key = "name", attribute = true, inline = true)
        public Map<String, String> options;
        @ElementList(empty = false, required = false, inline = true)
        public List<CmnXml.Repository> repositories;
        @ElementList(empty = false, required = false, inline = true)
        public List<Select> selects;
    }

    /**
     * used in ReleaseOptions
     */
    public static class Select extends CmnXml.BasicSelect {
        @Attribute(required = false)
        public String source;
        @Attribute(required = false)
        public ElementType elementType;
        @Attribute(required = false)
        public String confs;
        @Attribute(required = false)
        public String artifact;

        /**
         * Selects nest recursively through this list.
         */
        @ElementList(empty = false, required = false, inline = true)
        public List<Select> subSelects;

        /**
         * Copies nine fields from this select, then lets every non-null field of arg replace its
         * copy; for example this org a, tag t with arg tag u yields org a, tag u. subSelects are
         * not copied, so the result's list is null, and this and arg are left unchanged.
         */
        public Select clone(Select arg) {
            Select r = new Select();
            r.source = source;
            r.elementType = elementType;
            r.org = org;
            r.name = name;
            r.branch = branch;
            r.revision = revision;
            r.tag = tag;
            r.confs = confs;
            r.artifact = artifact;
            if (arg.source != null) {
                r.source = arg.source;
            }
            if (arg.elementType != null) {
                r.elementType = arg.elementType;
            }
            if (arg.org != null) {
                r.org = arg.org;
            }
            if (arg.name != null) {
                r.name = arg.name;
            }
            if (arg.branch != null) {
                r.branch = arg.branch;
            }
            if (arg.revision != null) {
                r.revision = arg.revision;
            }
            if (arg.tag != null) {
                r.tag = arg.tag;
            }
            if (arg.confs != null) {
                r.confs = arg.confs;
            }
            if (arg.artifact != null) {
                r.artifact = arg.artifact;
            }
            return r;
        }

    }

    public static DorriRiaReleaseOptions deserialize(File f) throws Exception {
        Serializer serializer = CmnXml.getSerializer();
        // The reader closes via try-with-resources on success or failure.
        try (FileReader reader = new FileReader(f)) {
            return serializer.read(DorriRiaReleaseOptions.class, reader);
        }
    }

}
