/*
 * Represents one screen of an application as a Type whose attributes are the screen's declared
 * variables, so that Evaluator can resolve expressions such as bindings against it. It owns the
 * root ItemGroup built from the title, a map of links by name, and variables in declaration order
 * with a separate list of parameter names. It also holds collected errors and any script loaded
 * from the application under the view's path plus ".js". It hands out child ids that encode both
 * creation order and item class, and it does not support JSON conversion.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluator;
import com.brinorio.FormatString;
import com.brinorio.rhino.Application;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class View extends Type<ViewInstance> {
    private static final Map<Class<? extends ViewItem>, Integer> CLASS_BASE_IDS = new HashMap<>();
    /**
     * The position of each class in this array is its base id, so reordering or inserting entries
     * changes every id that nextCid produces.
     */
    private static final Class<? extends ViewItem> ITEM_CLASSES[] = new Class[] {
        BarcodeItem.class,
        ButtonItem.class,
        ChecklistItem.class,
        Column.class,
        ColumnGroup.class,
        DateItem.class,
        DateTimeItem.class,
        GpsItem.class,
        HeadingItem.class,
        HtmlItem.class,
        InfoItem.class,
        Link.class,
        ListItem.class,
        MenuItem.class,
        PictureItem.class,
        SingleChoiceDropdownItem.class,
        SingleChoiceRadioItem.class,
        Sidebar.class,
        SignatureItem.class,
        TableItem.class,
        TextInputItem.class,
        ViewItem.class,
        ViewPictureItem.class,
    };
    
    static {
        for (int i = 0; i < ITEM_CLASSES.length; i++) {
            CLASS_BASE_IDS.put(ITEM_CLASSES[i], i);
        }
    }
    
    private static int getClassId(Class<? extends ViewItem> klass) {
        // Classes missing from the table all get the id equal to the table size, which is 23 for
        // the current entries.
        return CLASS_BASE_IDS.containsKey(klass) ? CLASS_BASE_IDS.get(klass) : CLASS_BASE_IDS.size();
    }
    
    private List<CodeError> errors = new ArrayList<CodeError>();
    private String path;
    private Map<String, Variable> variables = new LinkedHashMap<String, Variable>();
    private Map<String, Link> links = new HashMap<String, Link>();
    private int childCounter = 0;
    private Map<String, String> scripts = new LinkedHashMap<>();
    private Application application;
    private ItemGroup<ViewItem> content;
    private String nativeImplementation;
    private List<String> parameters = new ArrayList<>();

    public View(Application application, String path, FormatString title) {
        super(ViewInstance.class);
        this.application = application;
        this.path = path;
        content = new ItemGroup<ViewItem>(this, title);
    }

    public void loadScript() throws IOException {
        String filename = path + ".js";
        Reader file = application.getScript(filename);
        // A view without a script is allowed; the method returns and leaves scripts unchanged.
        if (file == null) {
            return;
        }
        BufferedReader reader = new BufferedReader(file);
        StringBuilder script = new StringBuilder();

        char buffer[] = new char[1024];
        try {
            // Reads in 1024-character chunks until end of stream; the finally block closes the
            // reader even if a read fails.
            for (int len; (len = reader.read(buffer, 0, buffer.length)) != -1; ) {
                script.append(buffer, 0, len);
            }
        } finally {
            reader.close();
        }
        // Keyed by file name, so loading the same view again replaces the earlier text.
        scripts.put(filename, script.toString());
    }

    public List<CodeError> getErrors() {
        return errors;
    }

    public void addLink(Link link) {
        // Links with the same name replace each other, and the last one added wins.
        links.put(link.getName(), link);
    }

    public Link getLink(String name) {
        return links.get(name);
    }

    public Collection<Link> getLinks() {
        return links.values();
    }
    
    public void addChild(ViewItem item) throws CodeError {
        content.add(item);
    }
    
    protected int nextCid(Class<? extends ViewItem> klass) {
        // Multiplies the running counter by the class count and adds the class id. For example,
        // with 23 classes a call for ButtonItem at counter 2 gives 2*23+1 = 47. Ids for listed
        // classes therefore never repeat, and id % 23 recovers the class.
        return childCounter++ * ITEM_CLASSES.length + getClassId(klass);
    }
    
    public ItemGroup<ViewItem> getContent() {
        return content;
    }
    
    public void addVariable(Variable variable) {
        variables.put(variable.getName(), variable);
    }
    
    public void addParameter(Variable parameter) {
        // A parameter is also stored as an ordinary variable; the separate list keeps parameter
        // names in the order they were added.
        addVariable(parameter);
        parameters.add(parameter.getName());
    }
    
    public List<String> getParameters() {
        return parameters;
    }

    public Collection<String> getAllVariableNames() {
        return variables.keySet();
    }

    public Type getVariableType(String name) {
        Variable var = variables.get(name);
        return var == null ? null : var.getType();
    }

    @Override
    protected Object asJSONImplementation(ViewInstance value) {
        // Views cannot be converted to or from JSON, and both conversion hooks throw.
        throw new UnsupportedOperationException();
    }

    @Override
    protected ViewInstance fromJSONImplementation(Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Variable getAttribute(String name) {
        return variables.get(name);
    }

    public Type getExpressionType(String expression) {
        // Returns null when Evaluator cannot resolve the expression; the item constructors in this
        // package reject that case with UndefinedError.
        Variable var = Evaluator.getVariable(this, expression);
        return var == null ? null : var.getType();
    }

    public String getPath() {
        return path;
    }

    public FormatString getTitle() {
        return content.getLabel();
    }

    public Application getApplication() {
        return application;
    }

    public String getNativeImplementation() {
        return nativeImplementation;
    }

    public void setNativeImplementation(String nativeImplementation) {
        this.nativeImplementation = nativeImplementation;
    }

    @Override
    public String toString() {
        return "View[" + path + ']';
    }

    public Map<String, String> getScripts() {
        return scripts;
    }
}
