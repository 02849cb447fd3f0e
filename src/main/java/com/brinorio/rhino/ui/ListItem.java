/*
 * Shows the rows of a query-typed collection as a list, optionally bound to one selected object of
 * the same element type. The constructor requires the collection to be a query of objects and,
 * when bind is given, requires the binding to have that same object type. The list's role follows
 * from its state. Actions make it clickable and force the static layout, and a binding without
 * actions makes it a selection list, which is the only editable case. Columns and actions are held
 * in mutable lists that are returned directly to callers.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.TypeConversionException;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.rhino.FunctionExpression;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.ArrayList;
import java.util.List;

public class ListItem extends ViewItem {
    private String bind;
    private String collection;
    private int listType;
    private FormatString emptyText;
    private ObjectType type;
    private List<Action> actions = new ArrayList<Action>();
    private List<InfoItem> columns = new ArrayList<InfoItem>();
    
    // 1 = dropdown (default), 2 = static
    public static int getListType(String typeName) throws CodeError {
        // Null or "dropdown" keep the default 1 and "static" gives 2; any other name, e.g. "grid",
        // throws.
        int result = 1;

        if (typeName != null && !typeName.equals("dropdown")) {
            if (typeName.equals("static")) {
                result = 2;
            } else {
                throw new UndefinedError(typeName, "is not a valid list type");
            }
        }

        return result;
    }

    public ListItem(View view, FormatString label, String collection, String bind, int listType, FormatString emptyText)
            throws CodeError {
        super(view, label);
        
        this.collection = collection;
        this.emptyText = emptyText;
        this.bind = bind;
        this.listType = listType;
        
        Type collectionType = view.getExpressionType(collection);
        if (collectionType == null) {
            throw new UndefinedError(collection);
        }
        if (!(collectionType instanceof QueryType)) {
            throw new UndefinedError(collection, "must be an array of objects");
        }

        // A non-query collection and a query of non-objects give the same message, so the error
        // alone does not tell the two cases apart.
        Type innerType = ((QueryType) collectionType).getElementType();
        if (!(innerType instanceof ObjectType)) {
            throw new UndefinedError(collection, "must be an array of objects");
        }
        type = (ObjectType) innerType;

        if (bind != null) {
            Type type = view.getExpressionType(bind);
            // An undefined binding, a non-object binding and an object of another type all give
            // the same error naming the element type, e.g. binding a customer when the collection
            // holds orders.
            if (type == null || !(type instanceof ObjectType)) {
                throw new UndefinedError(bind, "is not of type `" + this.type.getName() + "`");
            } else if (!innerType.equals(type)) {
                throw new UndefinedError(bind, "is not of type `" + this.type.getName() + "`");
            }
        }
    }
    
    public void setListType(int listType) {
        this.listType = listType;
    }
    
    public void addAction(Action action) {
        // Adding any action also makes isClickableList true, which turns off selection and editing
        // even when a binding exists.
        actions.add(action);
        // lists with actions are shown as static lists
        listType = 2;
    }
    
    public List<Action> getActions() {
        return actions;
    }
    
    public List<InfoItem> getColumns() {
        return columns;
    }
    
    /**
     * Returns true as soon as any column has a label, so one labelled column among unlabelled ones
     * still produces a header row.
     */
    public boolean hasHeaderRow() {
        for (InfoItem column : columns) {
            if (column.getLabel() != null) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasColumns() {
        return columns.size() > 0;
    }
    
    public Query getQuery(Evaluable scope) {
        return (Query) scope.evaluate(collection);
    }

    public Item getObject(Evaluable scope) {
        return (Item) scope.evaluate(bind);
    }

    public void setObject(Evaluable scope, Item object) throws TypeConversionException {
        scope.evaluate(bind, object);
    }

    public String getEmptyText(Evaluable scope) {
        // Falls back to the fixed text "No data" when no empty text was configured.
        return emptyText == null ? "No data" : emptyText.format(scope);
    }

    public ObjectType getType() {
        return type;
    }

    @Override
    public String getBinding() {
        return bind;
    }

    public int getListType() {
        return listType;
    }

    public boolean isSelectionList() {
        // Selection needs a binding and no actions: a bound list with one action is clickable, not
        // selectable.
        return bind != null && !isClickableList();
    }

    public boolean isClickableList() {
        return actions.size() > 0;
    }

    @Override
    public boolean isEditable() {
        return isSelectionList();
    }
    
    public static class Action {
        private FormatString label;
        private String onPress;
        
        public Action(FormatString label, String onPress) {
            this.label = label;
            this.onPress = onPress;
        }
        
        public FunctionExpression getOnPress() {
            // Builds a new FunctionExpression from the stored handler text on every call.
            return new FunctionExpression(onPress);
        }
        
        public FormatString getLabel() {
            return label;
        }
    }
}
