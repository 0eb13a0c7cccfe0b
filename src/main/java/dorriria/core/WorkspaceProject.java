/*
 * Models one project directory in the workspace and lazily builds its elements, one per element
 * type, from the project's meta directory. The constructor derives a type-less key from the
 * directory name and the working copy's branch. getElement adds the type, asks MetaDir whether
 * that type has a primary file, and caches the result. getModule, getProduct and the has-methods
 * therefore see only elements already requested.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.base.Task;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyE;

import java.io.File;
import java.util.EnumMap;

/**
 * Représente un projet dans le workspace.
 */
public class WorkspaceProject {

    final DorriRia dorriria;
    public final File dir;
    public final RepositoryWorkingCopy workingCopy;
    final MetaDir meta;
    private final KeyE key; // sans le type
    /**
     * Caches both hits and misses: a type with no primary file is stored as null.
     */
    private final EnumMap<ElementType, Element> elements = new EnumMap<>(ElementType.class);

    WorkspaceProject(DorriRia dorriria, File dir, RepositoryWorkingCopy workingCopy) throws DorriRiaException {
        this.dorriria = dorriria;
        this.dir = dir;
        this.workingCopy = workingCopy;
        this.key = KeyE.newWorkingKey(null, dir.getName(), workingCopy.getBranch());
        this.meta = new MetaDir(dorriria, new File(dir, "meta"), key, ElementNature.source,
                DorriRiaMode.workspace);
    }

    public KeyE getKey(ElementType type) {
        return key.withType(type);
    }

    private Element newElement(ElementType type) throws DorriRiaException {
        // No primary file for the type means the project has no such element.
        if (!meta.hasPrimaryFile(type)) {
            return null;
        }
        KeyE elementKey = key.withType(type);
        // Release and build output live in fixed subdirectories of the project directory.
        File releaseDir = new File(dir, "release");
        File buildDir = new File(dir, "build");
        Element element = dorriria.newElement(elementKey, meta.getElementMeta(type), dir, releaseDir, buildDir);
        element.setRepository(workingCopy.getRepository());
        element.setWorkspaceProject(this);
        return element;
    }

    public Element getElement(ElementType type) throws DorriRiaException {
        // Uses containsKey rather than a null check on get, so a cached null is returned without
        // rebuilding.
        if (elements.containsKey(type)) {
            return elements.get(type);
        }
        Element element = newElement(type);
        elements.put(type, element);
        if (element != null) {
            // The element's meta directory is initialised once, only when the element is first
            // created.
            element.META.getMetaDir().init(element.key.type);
        }
        return element;
    }

    public Element expectElement(ElementType type) throws DorriRiaException {
        Element e = getElement(type);
        if (e == null) {
            throw DorriRiaException.newConfProblem("No such element " + type + " for " + key);
        }
        return e;
    }

    /**
     * Find primary element for project.
     */
    public Element getPrimary() throws DorriRiaException {
        ElementType type = DorriRiaUtil.getElementType(dir);
        if (type == null) {
            return null;
        }
        // Task.end runs in finally, so it pairs with Task.start even when getElement throws.
        Task.start("resolve first", dir);
        try {
            return getElement(type);
        } finally {
            Task.end(dir);
        }
    }

    public boolean hasModule() {
        return getModule() != null;
    }

    public Module getModule() {
        // Reads the cache only: null until getElement(ElementType.module) has created the module.
        return (Module) elements.get(ElementType.module);
    }

    public boolean hasProduct() {
        return getProduct() != null;
    }

    public Product getProduct() {
        return (Product) elements.get(ElementType.product);
    }
}
