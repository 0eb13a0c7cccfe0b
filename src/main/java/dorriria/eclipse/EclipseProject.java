/*
 * Writes the Eclipse project files for one workspace module: the `.project` file from a string
 * template and key/value preference files under `.settings/`. Callers record natures, build
 * commands and settings on an instance, then call `commit()` to write everything to disk. `init()`
 * records the timestamp of `.project`, and `commit()` compares against it. Settings files are
 * loaded lazily into an in-memory cache, and only files changed through `set` or `suggest` are
 * written back.
 */
package dorriria.eclipse;

import dorriria.api.eclipse.IEclipseProject;
import dorriria.core.ModuleWorkspaceProject;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.language.DefaultTemplateLexer;

public class EclipseProject implements IEclipseProject {
  
  private final ModuleWorkspaceProject workspaceProject;
  private final List<String> natures = new ArrayList<>(2);
  private final List<String> buildCommands = new ArrayList<>(2);
  private final Settings settings = new Settings();
  /**
   * Last-modified time of `.project` as read by `init()`; zero if the file did not exist then.
   */
  private long projectModified;

  public EclipseProject(ModuleWorkspaceProject workspaceProject) {
    this.workspaceProject = workspaceProject;
  }

  public void init() {
    // Call this before `commit()`. If it is skipped, the field stays 0, which matches only a
    // missing `.project`, so an existing file would never be regenerated.
    projectModified = workspaceProject.getProjectFile(".project").lastModified();
  }

  public void commit() throws IOException {
    // `.project` is regenerated only when its timestamp equals the one read in `init()`, so edits
    // made to it in between are kept; a file missing at both times reads 0 both times and is
    // generated.
    if (projectModified == workspaceProject.getProjectFile(".project").lastModified()) {
      generateDotProject();
    }
    // Settings are written whether or not `.project` was regenerated.
    settings.commit();
  }

  public void addNature(String nature) {
    natures.add(nature);
  }

  public void addBuildCommand(String builder) {
    buildCommands.add(builder);
  }

  public void suggestSetting(String file, String key, String value) throws IOException {
    settings.suggest(file, key, value);
  }

  public void setSetting(String file, String key, String value) throws IOException {
    settings.set(file, key, value);
  }

  public String getSetting(String file, String key) throws IOException {
    return settings.get(file, key);
  }

  /**
   * Natures and build commands go to the template in the order they were added, and duplicates are
   * kept.
   */
  public void generateDotProject() throws IOException {
    StringTemplate template = getTemplate("project");
    template.setAttribute("name", workspaceProject.module.getName());
    template.setAttribute("natures", natures);
    template.setAttribute("buildCommands", buildCommands);
    writeFile(".project", template.toString());
  }

  private static StringTemplateGroup getTemplateGroup(String name) throws IOException {
    // The resource name is resolved relative to this class's package.
    URL url = EclipseProject.class.getResource(name);
    try (InputStream is = url.openStream()) {
      return new StringTemplateGroup(new InputStreamReader(is), DefaultTemplateLexer.class);
    }
  }

  private static StringTemplate getTemplate(String name) throws IOException {
    // For example, "project" loads `project.stg` and takes the template named "project" from that
    // group.
    return getTemplateGroup(name + ".stg").getInstanceOf(name);
  }

  private void writeFile(String path, String contents) throws IOException {
    IOUtil.stringToFile(contents, workspaceProject.getProjectFile(path));
  }

  private class Settings {
    /**
     * Cache of parsed settings files keyed by file name under `.settings/`; each file is read at
     * most once per instance.
     */
    private final Map<String, Properties> settings = new LinkedHashMap<>();
    /**
     * Names of files changed through `set`; only these are written by `commit()`.
     */
    private final Set<String> updated = new HashSet<>();

    private File getSettingsFile(String file) {
      return workspaceProject.getProjectFile(".settings/" + file);
    }

    private Properties load(String file) throws IOException {
      File f = getSettingsFile(file);
      Properties props = new Properties();
      if (!f.exists()) {
        // A settings file that does not exist yet starts with this single key, so `suggest` treats
        // that key as already present.
        props.put("eclipse.preferences.version", "1");
        return props;
      }
      try (FileInputStream in = new FileInputStream(f)) {
        props.load(in);
      }
      return props;
    }

    private void store(String file, Properties props) throws IOException {
      File f = getSettingsFile(file);
      // Creates `.settings/` before writing, for a project that has none yet.
      FileUtil.mkdirOrFail(f.getParentFile());
      try (FileOutputStream out = new FileOutputStream(f)) {
        props.store(out, "");
      }
    }

    private Properties getSettings(String file) throws IOException {
      Properties r = settings.get(file);
      // Loads the file on first access, then returns the same cached object, so `get` sees values
      // set earlier but not yet stored.
      if (r == null) {
        r = load(file);
        settings.put(file, r);
      }
      return r;
    }

    public void suggest(String file, String key, String value) throws IOException {
      Properties props = getSettings(file);
      // Fills only absent keys: suggesting key K=2 when the file already holds K=1 leaves 1 and
      // does not mark the file for writing.
      if (!props.containsKey(key)) {
        set(file, key, value);
      }
    }

    public void set(String file, String key, String value) throws IOException {
      getSettings(file).setProperty(key, value);
      // The file is marked for writing even when the new value equals the old one.
      updated.add(file);
    }

    public String get(String file, String key) throws IOException {
      return getSettings(file).getProperty(key);
    }

    void commit() throws IOException {
      // `HashSet` iteration means files are stored in no defined order.
      for (String file : updated) {
        store(file, settings.get(file));
      }
    }
  }
}
