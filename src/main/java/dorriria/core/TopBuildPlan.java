/*
 * Builds several top-level elements as one plan by asking DorriRia for each element's own plan. It
 * resolves those sub-plans and queues their actions in the order the elements are given.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.impl.BuildTaskSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * build plan when are going to build more than one top level element.
 * Delegates to the build plan of each element.
 */
public class TopBuildPlan extends BuildPlan {
    private final Collection<ElementC> elementsC;
    private final List<BuildPlan> subPlans;
    
    public TopBuildPlan(DorriRia dorriria, Collection<ElementC> elementsC) {
        super(dorriria, "release");
        this.elementsC = elementsC;
        subPlans = new ArrayList<BuildPlan>( elementsC.size());
    }

    /**
     * Intentionally empty: each sub-plan resolves its own builders.
     */
    @Override
    protected void resolveBuilders(BuildTaskSet tasks) throws DorriRiaException {
    }

    @Override
    protected void resolveAndConfigureDependencies(BuildTaskSet tasks) throws DorriRiaException {
        // All sub-plans are created and their selected configurations reported before any is
        // resolved. Resolution then follows element order.
        for ( ElementC ce: elementsC) {
            BuildPlan subPlan = dorriria.getBuildPlan( ce);
            subPlans.add( subPlan);
            report.configure( ce.key.ekey, ce.getConfigurationSelected());
        }
        for ( BuildPlan bp: subPlans) {
            bp.resolveAndConfigure( tasks);
        }
    }

    @Override
    protected void buildActionListForPlan( ActionQueue queue, BuildTaskSet tasks) throws Exception {
        // Relies on resolveAndConfigureDependencies having filled subPlans; before that nothing is
        // queued. Actions go into the shared queue in element order.
        for ( BuildPlan subPlan: subPlans) {
            subPlan.buildActionList( queue, tasks);
        }
    }

}
