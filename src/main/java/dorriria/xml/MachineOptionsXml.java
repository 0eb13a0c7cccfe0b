/*
 * Maps a machine options file, a root holding inline module entries that each list named artifacts
 * with a files attribute, and reads it with the shared serializer.
 */
package dorriria.xml;

import java.io.File;
import java.io.FileReader;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

public class MachineOptionsXml {

    @Root
    public static class DorriRiaMachineOptions extends CmnXml {

        @ElementList(empty = false, required = false, inline = true)
        public List<Module> modules;

    }

    /**
     * Module and Artifact do not extend CmnXml, so their toString is Object's default.
     */
    public static class Module {
        @Attribute
        public String org;

        @Attribute
        public String name;

        @Attribute(required = false)
        public String tag;

        @ElementList(empty = false, required = false, inline = true)
        public List<Artifact> artifacts;

    }

    public static class Artifact {
        @Attribute
        public String name;

        @Attribute
        public String files;

    }

    public static DorriRiaMachineOptions deserialize(File f) throws Exception {
        Serializer serializer = CmnXml.getSerializer();
        // Try-with-resources closes the reader even when reading fails; a missing file or bad XML
        // surfaces as the thrown exception.
        try (FileReader reader = new FileReader(f)) {
            return serializer.read(DorriRiaMachineOptions.class, reader);
        }
    }

}
