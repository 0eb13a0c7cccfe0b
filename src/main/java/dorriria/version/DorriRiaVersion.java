/*
 * Enumerates the known format versions, each carrying its dotted text, and at class load builds a
 * lookup table from that text, plus one alias, to the constant.
 */
package dorriria.version;

import java.util.HashMap;
import java.util.Map;

public enum DorriRiaVersion {

    _0_7("0.7"),

    _0_8("0.8");


    DorriRiaVersion(String string) {
        this.string = string;
    }

    public final String string;

    @Override
    public String toString() {
        return string;
    }


    static final String VALID_VERSIONS = "0.7,0.8";
    //pre-1.0 is stored as _0_7
    public static Map<String, DorriRiaVersion> map = new HashMap<String, DorriRiaVersion>(DorriRiaVersion.values().length + 1);

    static {
        for (String s : VALID_VERSIONS.split(",")) {
            // Turns a listed version into a constant name, for example 0.8 becomes _0_8; valueOf
            // throws for a name with no constant, which fails class initialisation.
            String k = "_" + s.replace('.', '_');
            DorriRiaVersion v = DorriRiaVersion.valueOf(k);
            if (v == null) {
                throw new Error("Invalid version: " + s);
            }
            map.put(s, v);
        }
        map.put("pre-1.0", _0_7);
    }

    public static DorriRiaVersion getLatest() {
        return _0_8;
    }

}
