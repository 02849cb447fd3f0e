package com.brinorio.rhino;

import com.brinorio.UUID;
import com.brinorio.data.Day;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Expression;
import com.brinorio.query.Parser;
import com.brinorio.query.UnparsableExpressionException;
import com.brinorio.schema.AttachmentType;
import com.brinorio.schema.DateTimeType;
import com.brinorio.schema.DateType;
import com.brinorio.schema.DecimalType;
import com.brinorio.schema.IntegerType;
import com.brinorio.schema.MultipleChoiceIntegerType;
import com.brinorio.schema.MultipleChoiceStringType;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Primitive;
import com.brinorio.schema.SingleChoiceIntegerType;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Helpers shared by the script adapters: property definitions, and the conversion of values
 * between Java and scripts.
 */
public class Environment {

    /**
     * A toString for adapters: it gives the Java toString of the object it is called on.
     */
    public static final BaseFunction TOSTRING = new StandardFunction("toString") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            return String.valueOf(thisObj);
        }
    };

    /**
     * A read-only property left out of enumeration. It is defined through a descriptor, as put
     * would refuse it on a StrictSealedObject.
     */
    public static void defineHiddenConstant(Context cx, ScriptableObject object, String name, Object value) {
        ScriptableObject descriptor = new NativeObject();
        descriptor.defineProperty("value", value, 0);
        descriptor.defineProperty("writable", false, 0);
        descriptor.defineProperty("enumerable", false, 0);
        descriptor.defineProperty("configurable", false, 0);
        object.defineOwnProperty(cx, name, descriptor);
    }

    /**
     * An accessor property; without a setter it is read-only.
     */
    public static void defineProperty(Context cx, ScriptableObject object, String name, Function getter, Function setter,
                                      boolean configurable, boolean enumerable) {
        ScriptableObject descriptor = new NativeObject();
        descriptor.defineProperty("get", getter, 0);
        if (setter != null) {
            descriptor.defineProperty("set", setter, 0);
        }
        descriptor.defineProperty("configurable", configurable, 0);
        descriptor.defineProperty("enumerable", enumerable, 0);
        object.defineOwnProperty(cx, name, descriptor);
    }

    /**
     * The script value of a Java value: objects and queries get adapters, days and dates a JS
     * Date, sets an array and attachment ids their text. The value's class decides, so the type
     * may be null.
     */
    public static Object javaToJs(Scriptable scope, Type type, Object value) {
        if (value instanceof Item) {
            return ItemAdapter.from(scope, (Item) value);
        } else if (value instanceof Query) {
            return wrapQuery(scope, (Query) value);
        } else if (value instanceof Day || value instanceof Date) {
            Date date = value instanceof Day ? ((Day) value).getDate() : (Date) value;
            return Context.getCurrentContext().newObject(scope, "Date", new Object[] {(double) date.getTime()});
        } else if (value instanceof Set) {
            return Context.getCurrentContext().newArray(scope, ((Set<?>) value).toArray());
        } else if (value instanceof UUID) {
            return value.toString();
        }
        return Context.javaToJS(value, scope);
    }

    /**
     * The Java value of a script value, in the exact class the type checks for: Integer, Double,
     * Day, Date, Set, UUID, Item or Query. With a null type only adapters, wrappers and text are
     * unwrapped.
     */
    public static Object jsToJava(Type type, Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        } else if (value instanceof ItemAdapter) {
            return ((ItemAdapter) value).getItem();
        } else if (value instanceof QueryAdapter) {
            return ((QueryAdapter) value).getQuery();
        } else if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        } else if (value instanceof CharSequence) {
            // Rhino joins strings into a ConsString, which is not a String.
            value = value.toString();
        }

        if ((type instanceof IntegerType || type instanceof SingleChoiceIntegerType) && value instanceof Number) {
            return ((Number) value).intValue();
        } else if (type instanceof DecimalType && value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if ((type instanceof DateType || type instanceof DateTimeType) && value instanceof Scriptable) {
            Date date = (Date) Context.jsToJava(value, Date.class);
            return type instanceof DateType ? new Day(date) : date;
        } else if ((type instanceof MultipleChoiceIntegerType || type instanceof MultipleChoiceStringType) && value instanceof NativeArray) {
            Type elementType = type instanceof MultipleChoiceIntegerType ? Primitive.INT : Primitive.STRING;
            Set<Object> set = new TreeSet<Object>();
            for (Object element : (NativeArray) value) {
                set.add(jsToJava(elementType, element));
            }
            return set;
        } else if (type instanceof AttachmentType && value instanceof String) {
            return UUID.from((String) value);
        }
        return value;
    }

    public static QueryAdapter wrapQuery(Scriptable scope, Query query) {
        return query == null ? null : new QueryAdapter(scope, query);
    }

    /**
     * The filter given by a script's arguments: a query text (see query.Parser) and a value for
     * each "?" in it, converted to its attribute's type. An object stands for its id, as
     * relationships are matched on ids. No arguments give no filter.
     */
    public static BoundExpression expressionFromArgs(ObjectType type, Object[] args) throws UnparsableExpressionException {
        if (args.length == 0) {
            return null;
        }
        Expression expression = Parser.parse(type, Context.toString(args[0]));
        Variable[] attributes = expression.getAttributes();
        Object[] values = new Object[args.length - 1];
        for (int i = 0; i < values.length; i++) {
            Object value = jsToJava(i < attributes.length ? attributes[i].getType() : null, args[i + 1]);
            values[i] = value instanceof Item ? ((Item) value).getId().toString() : value;
        }
        return new BoundExpression(expression, values);
    }
}
