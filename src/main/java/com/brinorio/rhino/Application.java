package com.brinorio.rhino;

import com.brinorio.CodeError;
import com.brinorio.Version;
import com.brinorio.rhino.ui.Link;
import com.brinorio.rhino.ui.View;
import com.brinorio.schema.Schema;
import com.brinorio.xml.XmlHelper;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.brinorio.rhino.XmlSchemaParser.attribute;

/**
 * An app definition, and which version of the definition format it is written in.
 * <p>
 * It is read from a folder: app.xml (its root element's attributes name, label, tag, format,
 * launcher-version, android-update-url and main-view), schema.xml, views/&lt;path&gt;.xml with
 * views/&lt;path&gt;.js, and other files such as icons/*.png.
 */
public class Application {
    private boolean v3;
    private boolean v3_1;
    private File folder;
    private String name;
    private String label;
    private String tag;
    private Version launcherVersion;
    private String androidUpdateUrl;
    private String mainViewPath;
    private Schema schema;
    private Map<String, View> views = new LinkedHashMap<String, View>();
    private List<CodeError> errors = new ArrayList<CodeError>();

    public Application(boolean v3, boolean v3_1) {
        this.v3 = v3;
        this.v3_1 = v3_1;
    }

    /**
     * Reads the app definition in the folder. A missing app.xml or schema.xml throws; errors in
     * the definition are kept for getAllErrors.
     */
    public static Application load(File folder) throws IOException {
        Document doc;
        InputStream in = new FileInputStream(new File(folder, "app.xml"));
        try {
            doc = XmlHelper.parse(in, "app.xml");
        } finally {
            in.close();
        }
        Element root = doc.getDocumentElement();
        // The format names the schema format: before 3, 3.0 or 3.1.
        Version format = new Version(root.getAttribute("format"));
        Application application = new Application(format.compareTo(new Version("3")) >= 0, format.compareTo(new Version("3.1")) >= 0);
        application.errors.addAll(XmlHelper.getErrors(doc));
        application.folder = folder;
        application.name = attribute(root, "name");
        application.label = attribute(root, "label");
        application.tag = attribute(root, "tag");
        String launcherVersion = attribute(root, "launcher-version");
        application.launcherVersion = launcherVersion == null ? null : new Version(launcherVersion);
        application.androidUpdateUrl = attribute(root, "android-update-url");
        String mainView = attribute(root, "main-view");
        application.mainViewPath = mainView == null ? "main" : mainView;

        in = new FileInputStream(new File(folder, "schema.xml"));
        try {
            application.schema = XmlSchemaParser.loadSchema(application, in);
        } finally {
            in.close();
        }

        application.loadViews(new XmlViewParser(application), new File(folder, "views"), "");
        if (application.getMainView() == null) {
            application.errors.add(new CodeError("The main view `" + application.mainViewPath + "` is missing"));
        }
        for (View view : application.views.values()) {
            for (Link link : view.getLinks()) {
                if (application.getView(link.getViewPath()) == null) {
                    application.errors.add(new CodeError(view.getPath() + ": link `" + link.getName() + "` opens `" + link.getViewPath() + "`, which is not a view"));
                }
            }
        }
        return application;
    }

    /**
     * Reads every .xml file under the folder as a view whose path is the file's relative path
     * without ".xml".
     */
    private void loadViews(XmlViewParser parser, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String fileName = file.getName();
            if (file.isDirectory()) {
                loadViews(parser, file, prefix + fileName + "/");
            } else if (fileName.endsWith(".xml")) {
                String path = prefix + fileName.substring(0, fileName.length() - 4);
                InputStream in = new FileInputStream(file);
                try {
                    views.put(path, parser.loadView(path, in));
                } finally {
                    in.close();
                }
            }
        }
    }

    public boolean isV3() {
        return v3;
    }

    public boolean isV3_1() {
        return v3_1;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The version of this definition, as the server names it.
     */
    public String getTag() {
        return tag;
    }

    /**
     * True unless the app needs a newer launcher than the one given.
     */
    public boolean isSupportedLauncherVersion(Version version) {
        return launcherVersion == null || version.compareTo(launcherVersion) >= 0;
    }

    public String getAndroidUpdateUrl() {
        return androidUpdateUrl;
    }

    public Schema getSchema() {
        return schema;
    }

    /**
     * The view at the path, or null.
     */
    public View getView(String path) {
        return views.get(path);
    }

    public View getMainView() {
        return getView(mainViewPath);
    }

    /**
     * A script under views/, or null if there is none.
     */
    public Reader getScript(String name) throws IOException {
        File file = new File(folder, "views/" + name);
        return file.isFile() ? new StringReader(FileUtils.readFileToString(file, "UTF-8")) : null;
    }

    /**
     * A file of the app, by its path in the app's folder.
     */
    public File getFile(String relativePath) {
        return new File(folder, relativePath);
    }

    /**
     * Errors in app.xml, the schema and the views.
     */
    public List<CodeError> getAllErrors() {
        List<CodeError> all = new ArrayList<CodeError>(errors);
        all.addAll(schema.getErrors());
        for (View view : views.values()) {
            all.addAll(view.getErrors());
        }
        return all;
    }

    @Override
    public String toString() {
        return "Application[" + name + " " + tag + "]";
    }
}
