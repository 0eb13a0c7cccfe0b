/*
 * Builds a static HTML report of dependency resolution from the report database. `generateInner()`
 * removes any earlier report directory, copies a stylesheet to its top, and writes one page per
 * database entry. Each page shows a title and tables of outgoing and incoming dependencies,
 * linking to other entries' pages. `Page` works out how many `..` steps lead from a page back to
 * the report directory, so links and the stylesheet are relative and the report can be opened from
 * any location. `path` maps entry keys to page file names.
 */
package dorriria.htmlreport;

import dorriria.api.log.ILogger;
import dorriria.base.DorriRiaException;
import dorriria.core.BuildResolutionReport;
import dorriria.core.DorriRia;
import dorriria.core.impl.DependencyType;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;
import dorriria.util.StringUtil;

import java.io.File;
import java.io.IOException;

public class HtmlReport {
  final DorriRia dorriria;
  final ILogger logger;
  final BuildResolutionReport.Database database;
  /**
   * Report root under the home directory; each run deletes and rebuilds it.
   */
  final File dir;

  public HtmlReport(DorriRia dorriria) {
    this.dorriria = dorriria;
    this.logger = dorriria.logger;
    this.database = dorriria.reportDatabase;
    this.dir = dorriria.HOME.getFile("report");
  }

  public void generate() {
    try {
      generateInner();
    } catch (IOException e) {
      // run() cannot pass a checked exception on, so the failure ends the run as an Error.
      throw new Error(DorriRiaException.newInternalError("IOException generating report", e));
    }
  }

  class Page {
    final File file;
    final String path2top;

    Page(File file) {
      this.file = file;
      String path = ".";
      // The file must lie below `dir`, because the loop climbs parents until it meets `dir`. For
      // `dir/a/b/x.html` it passes `b` and then `a`, giving `../..`; a file directly in `dir`
      // keeps `.`.
      for (File f = file.getParentFile(); !f.equals(dir); f = f.getParentFile()) {
        // The first level replaces the initial "." literal with ".."; later levels append "/..".
        if (path == ".") {
          path = "..";
        } else {
          path = path + "/..";
        }
      }

      this.path2top = path;
    }

    /**
     * Turns a path relative to the report root into one relative to this page, for example
     * "../style.css" from one level down.
     */
    String ref(String path) {
      return path2top + "/" + path;
    }

    private String anchor(String path, String label) {
      return "<a href='" + ref(path) + "'>" + label + "</a>";
    }

    public void write(String string) throws IOException {
      IOUtil.stringToFile(string, file);
    }
  }

  public String path(KeyE key) {
    // `*` characters in the library path become `_` in the page file name.
    String path = key.asLibraryFilePath();
    path = path.replace("*", "_");
    return path + ".html";
  }
  
  /**
   * Any key that is not a `KeyE` must be a `String`; it is used as the page name directly.
   */
  public String path(Object key) {
    if (key instanceof KeyE)
      return path((KeyE)key);
    return ((String)key) + ".html";
  }

  public String colour(KeyE key) {
    // Working-copy versions get one colour and other versions another; non-`KeyE` keys get a
    // third.
    if (key.version.isWorking())
      return "#FF9966";

    return "#00CCFF";
  }

  public String colour(Object key) {
    if (key instanceof KeyE)
      return colour((KeyE)key);

    return "#FFFF99"; // Yellow
  }

  public Page newPage(BuildResolutionReport.Database.Entry entry) {
    return newPage(path(entry.key));
  }

  public Page newPage(String path) {
    File f = new File(dir, path);
    // Parent directories are created, since key paths can be nested.
    FileUtil.mkdirOrError(f.getParentFile());
    return new Page(f);
  }

  private static String versionType(Version version) {
    if (version.isWorking())
      return "workspace";

    return "library";
  }

  private static void appendln(StringBuilder sb, String s) {
    sb.append(s);
    sb.append("\n");
  }

  public void generateInner() throws IOException {
    logger.log("Generating Build Report: " + dorriria.formatAsDisplayPath(dir));

    // The old report is removed first, so pages for entries no longer in the database do not
    // remain.
    if (dir.exists()) {
      logger.log("Deleting previous report");
      FileUtil.deleteDirOrError(dir);
    }

    // The stylesheet sits at the report root, so every page reaches it through `ref("style.css")`.
    Page css = newPage("style.css");
    css.write(IOUtil.resourceToString(HtmlReport.class, "style.css"));

    for (BuildResolutionReport.Database.Entry entry : database.entries.values()) {
      Page page = newPage(entry);
      StringBuilder sb = new StringBuilder();

      appendln(sb, "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">");
      appendln(sb, "<meta>");
      appendln(sb, "<link rel='stylesheet' href='" + page.ref("style.css") + "' type='text/css'/>");
      appendln(sb, "</meta>");
      appendln(sb, "<body>");

      String title;
      // Entries whose key is not a `KeyE` get a plain "Root" title with no version or task list.
      if (entry.key instanceof KeyE) {
        String tasks = StringUtil.join("<br/>", entry.getTasks().asList());
        KeyE key = (KeyE)entry.key;
        String prodtype = key.type.toString();
        String versionType = versionType(key.version);

        title = 
            "<div class=\"title " + prodtype + "\">" + key.fullname() + "</div>"
           + "<div class=\"title " + versionType + "\">" + key.version + "</div>"
           + "<div class=\"tasks\">" + tasks + "</div>"
           + "<div class=\"clear\"/>";
      } else {
        title =
            "<div class=\"title top\">Root</div>"
            + "<div class=\"clear\"/>"
            ;
      }
      appendln(sb, title);
      appendln(sb, "");

      appendln(sb, "<h2>outgoing</h2>");
      appendln(sb, "<table>");
      appendln(sb, "<thead>");
      appendln(sb, "<tr>");
      appendln(sb, "<th>Type</th>");
      appendln(sb, "<th>Name</th>");
      appendln(sb, "<th>Version</th>");
      appendln(sb, "</tr>");
      appendln(sb, "</thead>");
      appendln(sb, "<tbody>");
      for (BuildResolutionReport.Database.ResolvedKey rkey : entry.outgoing) {
        KeyE otherKey = rkey.resolved;
        String otherType = otherKey.type.toString();
        String otherName = otherKey.fullname();
        String versionPath = path(otherKey);
        String versionType = versionType(otherKey.version);
        // The label shows the selected version, but the link goes to the resolved key's page. For
        // example, selected 1.0 and resolved 1.2 give "1.0 ( -> 1.2)".
        String versionLabel = rkey.selected.version.toString();

        if (rkey.isDifferent()) {
          versionLabel += " ( -> " + rkey.resolved.version + ")";
        }

        appendln(sb, "<tr>");
        appendln(sb, "<td>" + rkey.depType.name + "</td>");
        appendln(sb, "<td class=\"" + otherType + "\">" + otherName + "</td>");
        appendln(sb, "<td class=\"" + versionType + "\">" + page.anchor(versionPath, versionLabel) + "</td>");
        appendln(sb, "</tr>");
      }
      appendln(sb, "</tbody>");
      appendln(sb, "</table>");

      appendln(sb, "<h2>incoming</h2>");
      appendln(sb, "<table>");
      appendln(sb, "<thead>");
      appendln(sb, "<tr>");
      appendln(sb, "<th>Type</th>");
      appendln(sb, "<th>Name</th>");
      appendln(sb, "<th>Version</th>");
      appendln(sb, "</tr>");
      appendln(sb, "</thead>");
      appendln(sb, "<tbody>");
      for (Object from : entry.incoming.keySet()) {
        BuildResolutionReport.Database.ResolvedKey rkey = entry.incoming.get(from);

        // A `TOP` dependency has no `KeyE` source, so the row only links to `Root.html` at the
        // report root.
        if (rkey.depType == DependencyType.TOP) {
          appendln(sb, "<tr><td class=\"top\" colspan=\"3\">" + page.anchor("Root.html", "Root") + "</td></tr>");
          continue;
        }

        // Every other dependency type is expected to come from a `KeyE` key; the cast relies on
        // that.
        KeyE otherKey = (KeyE)from;
        String otherType = otherKey.type.toString();
        String otherName = otherKey.fullname();
        String versionPath = path(otherKey);
        String versionType = versionType(otherKey.version);
        String versionLabel = otherKey.version.toString();

        if (rkey.isDifferent()) {
          // Here the label is the dependent's own version, with the requested and resolved
          // versions added. For example, "2.0 (1.0 -> 1.2)".
          versionLabel += " (" + rkey.selected.version + " -> " + rkey.resolved.version + ")";
        }

        appendln(sb, "<tr>");
        appendln(sb, "<td>" + rkey.depType.name + "</td>");
        appendln(sb, "<td class=\"" + otherType + "\">" + otherName + "</td>");
        appendln(sb, "<td class=\"" + versionType + "\">" + page.anchor(versionPath, versionLabel) + "</td>");
        appendln(sb, "</tr>");
      }
      appendln(sb, "</tbody>");
      appendln(sb, "</table>");

      appendln(sb, "</body>");
      appendln(sb, "</html>");

      // Writing one file per entry makes every outgoing link point to a page that exists whenever
      // its resolved key is also a database entry.
      page.write(sb.toString());
    }
  }
}
