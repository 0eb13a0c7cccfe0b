package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.core.util.WorkMarker;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

import java.io.File;
import java.util.Map;

public abstract class Action {

    public final Element element;
    public final ElementC elementC;
    
    /**
     * Cached result of checkStatus. It is null until getStatus first fills it and is not refreshed
     * afterwards.
     */
    private ActionStatus status;
    
    private static ActionStatus marker2status(WorkMarker marker) {
        if (marker.isInProgress()) return ActionStatus.dirty;
        if (marker.isComplete()) return ActionStatus.done;
        return ActionStatus.todo;
    }
    
    /**
     * Position printed by formatNumber; it stays -1 unless set from outside.
     */
    public int index = -1;
    
    /**
     * The private constructor lets FetchSource pass a null part; the public one cannot, because it
     * reads c.element.
     */
    private Action(Element element, ElementC elementC) {
        this.element = element;
        this.elementC = elementC;
    }
    
    public Action(ElementC c) {
        this(c.element, c);
    }
    
    public abstract String getDisplayName();
    
    public abstract void run(ILogger log) throws Exception;
    
    public abstract ActionStatus checkStatus() throws Exception;
    
    public ActionStatus getStatus() throws Exception {
        // checkStatus runs only until it returns non-null; a null result is asked for again on the
        // next call.
        if (status == null) status = checkStatus();
        return status;
    }
    
    /**
     * Hook for work after the step. Both overrides shown ignore the skipped flag.
     */
    public void finish(boolean skipped) throws Exception { }
    
    @Override
    public int hashCode() {
        // Sums the hashes of the same two fields that equals compares, so equal actions hash
        // alike.
        return ObjectUtil.hashOf(element) + ObjectUtil.hashOf(elementC);
    }
    
    @Override
    public boolean equals(Object obj) {
        // Only the same concrete subclass matches, so a fetch and a build of the same part stay
        // distinct. The part is compared through ObjectUtil.areEqual because FetchSource leaves it
        // null.
        if (getClass() != obj.getClass()) return false;
        Action b = (Action) obj;
        if (!element.equals(b.element)) return false;
        if (!ObjectUtil.areEqual(elementC, b.elementC)) return false;
        return true;
    }
    
    public String formatNumber(int digits) {
        // Zero-pads the index to the given width; for example, index 7 with 3 digits gives "#007".
        return "#" + StringUtil.lpad(digits, "" + index, '0');
    }
    
    public String format() {
        // Pads the display name to 16 characters so that keys line up, and appends the subkey only
        // when a part exists.
        return StringUtil.rpad(16, getDisplayName()) + " "
            +  element.key.toString()
            + (elementC == null ? "" : (" " + elementC.key.subkey));
    }
    
    @Override
    public String toString() {
        return format();
    }
    
    static class FetchSource extends Action {
        
        /**
         * Present on disk while a fetch is under way; one left behind after a failure makes the
         * status dirty.
         */
        final WorkMarker marker;
        
        public FetchSource(WorkMarker marker, Element element) {
            super(element, null);   
            this.marker = marker;
        }

        @Override
        public ActionStatus checkStatus() throws Exception {
            return marker2status(marker);
        }

        @Override
        public String getDisplayName() {
            return "fetch source";
        }
        
        @Override
        public void run(ILogger logger) throws Exception {
            assert !element.isWorkspace();
            // The marker is created first and removed only after fetchProject returns, so an
            // exception leaves it in place and the next check reports dirty.
            marker.create();
            logger.log(element.key.fullnameAndVersionAndUniverse() + " -> fetching source");
            element.getRepository().asSource().fetchProject(element.PROJECT.dir, element.key);
            marker.remove();
        }
    }
    
    static class FetchArtifacts extends Action {
        
        public FetchArtifacts(ElementC cElement) {
            super(cElement.element, cElement);
        }
        
        private boolean isModule() {
            return elementC.element.key.type == ElementType.module;
        }
        
        @Override
        public String getDisplayName() {
            return "fetch artifacts";
        }
        
        @Override
        public ActionStatus checkStatus() throws Exception {
            Map<String, ElementReleaseArtifact> rs = elementC.getReleases();
            ActionStatus r = null;
            for (ElementReleaseArtifact mr : rs.values()) {
                WorkMarker marker = mr.getWorkMarker();
                ActionStatus status = marker2status(marker);
                if (status == ActionStatus.dirty) return ActionStatus.dirty;
                // The first marker sets the status; a later one that differs makes it dirty.
                if (r == null) {
                    r = status;
                } else {
                    if (r != status) return ActionStatus.dirty;
                }
            }
            // No releases at all leaves nothing to fetch.
            return r == null ? ActionStatus.done : r;
        }
        
        @Override
        public void run(ILogger logger) throws Exception {
            Map<String, ElementReleaseArtifact> rs = elementC.getReleases();
            RepositoryInstance.Release repo = element.getRepository().asBinary();
            for (ElementReleaseArtifact er : rs.values()) {
                WorkMarker marker = er.getWorkMarker();
                // Each release artifact has its own marker, so a failure partway through leaves
                // only the current artifact's marker behind.
                marker.create();
                // Module releases go under "main" in the part's release directory and also need
                // the configuration. Other elements use the element's release directory and are
                // cast to product artifacts.
                if (isModule()) {
                    File dir = new File(((ModuleC)elementC).getReleaseDirectory(), "/main");
                    String filename = ((ModuleReleaseArtifact) er).artifactFile.getName();
                    repo.fetchModuleRelease(dir, element.key, elementC.getConfiguration(), filename);
                }
                else {
                    String filename = ((ProductReleaseArtifact) er).artifactFile.getName();
                    repo.fetchComponentRelease(element.getReleaseDirectory(), element.key, filename);
                }
                marker.remove();
            }
        }
        
        @Override
        public void finish(boolean skipped) throws Exception {
            // Only module parts register a release, and they do so whether or not the step was
            // skipped.
            if (elementC instanceof ModuleC) {
                ModuleC moduleC = (ModuleC)elementC;
                moduleC.registerRelease();
            }
        }
    }
    
    static class EclipseSetup extends Action {        
                
        public EclipseSetup(ElementC cElement) {
            super(cElement);    
        }

        @Override
        public ActionStatus checkStatus() throws Exception {
            WorkspaceElementProject eproject = elementC.createEclipseProject();
            return eproject.isProjectDirty() ? ActionStatus.dirty : ActionStatus.todo;
        }

        @Override
        public String getDisplayName() {
            return "eclipse setup";
        }
    
        @Override
        public void run(ILogger logger) throws Exception {
            WorkspaceElementProject proj = elementC.eclipse;
            // Uses the cached status, so a dirty project is unset before it is set up again.
            if (getStatus() == ActionStatus.dirty) {
                proj.unsetup();
            }
            proj.setup();
        }
    }
    
    static class EclipseUnsetup extends Action {
        
        public EclipseUnsetup(ElementC cElement) {
            super(cElement);    
        }

        @Override
        public ActionStatus checkStatus() throws Exception {
            return ActionStatus.todo;
        }

        @Override
        public String getDisplayName() {
            return "eclipse unsetup";
        }
    
        @Override
        public void run(ILogger logger) throws Exception {
            elementC.eclipse.unsetup();
        }
    }
    
    static class BuildRelease extends Action {
        
        public BuildRelease(ElementC elementC) {
            super(elementC);    
        }

        @Override
        public ActionStatus checkStatus() throws Exception {
            BuildProject bproject = elementC.createBuildProject();
            if (bproject.isDirty(Scope.MAIN)) return ActionStatus.dirty;
            if (bproject.isClean()) return ActionStatus.todo;
            return ActionStatus.done;
        }

        @Override
        public String getDisplayName() {
            return "build release";
        }
        
        @Override
        public void run(ILogger logger) throws Exception {
            BuildProject proj = elementC.build;
            // A dirty build is cleaned first, so the rebuild does not start from stale output.
            if (getStatus() == ActionStatus.dirty) {
                proj.clean();
            }
            proj.build();
        }
        
        @Override
        public void finish(boolean skipped) throws Exception {
            if (elementC instanceof ModuleC) {
                ModuleC moduleC = (ModuleC)elementC;
                moduleC.registerRelease();
            }
        }
    }
    
    static class BuildClean extends Action {
        
        public BuildClean(ElementC cElement) {
            super(cElement);    
        }

        @Override
        public String getDisplayName() {
            return "build clean";
        }
        
        @Override
        public ActionStatus checkStatus() throws Exception {
            // Done only when the element's build is already clean.
            return element.buildIsClean() ? ActionStatus.done : ActionStatus.todo;
        }
            
        @Override
        public void run(ILogger logger) throws Exception {
            element.buildClean();
        }
    }
}
