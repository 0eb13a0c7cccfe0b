/*
 * Holds the sets of artifact names a builder reads and writes. bind returns a copy in which each
 * "${name}" placeholder is replaced by that variable's value.
 */
package dorriria.compat;

import dorriria.util.StringUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BuilderSignature {
    
    public final Set<String> inputs;
    public final Set<String> outputs;
    
    public BuilderSignature(Set<String> inputs, Set<String> outputs) {
        this.inputs = inputs;
        this.outputs = outputs;
    }
    
    public BuilderSignature bind(Map<String, String> vars) {
        return new BuilderSignature(bind(vars, inputs), bind(vars, outputs));
    }
    
    /**
     * Each string has the placeholder of every variable replaced in turn, in the map's iteration
     * order. For example, with vars {v=1}, "lib-${v}.jar" becomes "lib-1.jar". A placeholder with
     * no matching variable stays as written. A null set stays null, and strings that bind to the
     * same text merge into one entry.
     */
    private Set<String> bind(Map<String, String> vars, Set<String> set) {
        if (set == null) return null;
        Set<String> r = new HashSet<String>(set.size());
        for (String s : set) {
            for (String vname : vars.keySet()) {
                String vval = vars.get(vname);
                String vstring = "${" + vname + "}";
                s = s.replace(vstring, vval);
            }
            r.add(s);
        }
        return r;
    }
    
    @Override
    public String toString() {
        return "inputs:  " + StringUtil.join(",", inputs) + "\n" 
            + "outputs: " + StringUtil.join(",", outputs);
    }
}
