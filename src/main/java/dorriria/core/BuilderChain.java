/*
 * Splits a list of builder instances into the builders an Eclipse setup runs itself and those a
 * separate generation step must still run. The split matches each builder's outputs against the
 * inputs of Eclipse-nature builders.
 */
package dorriria.core;

import dorriria.util.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BuilderChain {
    public BuilderChain(List<BuilderInstance> plugins) {
        super();
        this.builders = plugins;
    }

    final List<BuilderInstance> builders;

    public Collection<BuilderInstance> getBuilders() {
        return builders;
    }

    /**
     * Returns (builders to run outside Eclipse, Eclipse-nature builders). A builder can land in
     * both lists. For example, with Eclipse builder A reading {x}, plain builder B, and Eclipse
     * builder C writing {x}: eclipse = {A, C}, gen = {B, C}.
     */
    public Pair<Collection<BuilderInstance>,Collection<BuilderInstance>> getBuildersForEclipse() {
        List<BuilderInstance> eclipse=new ArrayList<BuilderInstance>(builders.size());
        Set<String> requiredInputs=new HashSet<String>();
        for(BuilderInstance bi : builders) {
            if(bi.hasEclipseNature()) {
                eclipse.add(bi);
                requiredInputs.addAll(bi.getInputs());
            }
        }
        List<BuilderInstance> gen=new ArrayList<BuilderInstance>(builders.size());
        // This second pass needs the first pass to have filled requiredInputs from every Eclipse
        // builder, so it cannot be merged into the first loop.
        for(BuilderInstance bi : builders) {
        	// Eclipse builders are left out unless they produce inputs needed by another Eclipse builder.
        	if(!Collections.disjoint(requiredInputs, bi.getOutputs()) || !bi.hasEclipseNature()) {
            	gen.add(bi);
            }
        }
        return new Pair<Collection<BuilderInstance>, Collection<BuilderInstance>>(gen,eclipse);
    }
}
