/*
 * The constructor first splits the whole text into tokens and fails at the first character no
 * token matches. parse then descends from or through and and term to value, with position as the
 * shared cursor into the tokens, and fails if any tokens are left over. Attribute names are looked
 * up on the type as they are read, so an unknown attribute fails during parsing. Each "?" gets the
 * next number from parameters, so the nth placeholder reads argument n-1.
 */
package com.brinorio.query;

import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a filter over one type, in the form the expressions print: "attribute operator value"
 * terms joined by "and" and "or" ("and" binds tighter), with parentheses. Values are "?"
 * placeholders, numbered left to right, or constants (a number, or text in single quotes).
 * Keywords may be in any case.
 */
public class Parser {
    /**
     * A token is a parenthesis or "?", a two-character !=, <= or >=, a single =, < or >, a word, a
     * number with an optional minus and decimals, or quoted text with backslash escapes;
     * whitespace around it is dropped.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*([()?]|[!<>]=|[=<>]|[A-Za-z_]\\w*|-?\\d+(?:\\.\\d+)?|'(?:[^'\\\\]|\\\\.)*')\\s*");
    private static final List<String> OPERATORS = Arrays.asList("=", "!=", ">", "<", ">=", "<=", "contains");

    private final ObjectType type;
    private final String expression;
    private final List<String> tokens = new ArrayList<String>();
    private int position = 0;
    private int parameters = 0;

    private Parser(ObjectType type, String expression) throws UnparsableExpressionException {
        this.type = type;
        this.expression = expression;
        Matcher matcher = TOKEN.matcher(expression);
        // lookingAt anchors each match at the region start, so a stray character throws instead of
        // being skipped. An empty expression gives no tokens and then fails with "an attribute
        // expected".
        for (int at = 0; at < expression.length(); at = matcher.end()) {
            matcher.region(at, expression.length());
            if (!matcher.lookingAt()) {
                throw new UnparsableExpressionException("Cannot read `" + expression.substring(at) + "` in `" + expression + "`");
            }
            tokens.add(matcher.group(1));
        }
    }

    public static Expression parse(ObjectType type, String expression) throws UnparsableExpressionException {
        Parser parser = new Parser(type, expression);
        Expression result = parser.or();
        // For example, "a = 1 )" parses "a = 1" and then fails on the ")".
        if (parser.position < parser.tokens.size()) {
            throw parser.unexpected("the end");
        }
        return result;
    }

    private Expression or() throws UnparsableExpressionException {
        List<Expression> operands = new ArrayList<Expression>();
        operands.add(and());
        while (accept("or")) {
            operands.add(and());
        }
        // A single operand is returned as it is, so one term yields its Operation, not an
        // OrExpression of one.
        return operands.size() == 1 ? operands.get(0) : new OrExpression(operands.toArray(new Expression[operands.size()]));
    }

    private Expression and() throws UnparsableExpressionException {
        List<Expression> operands = new ArrayList<Expression>();
        operands.add(term());
        while (accept("and")) {
            operands.add(term());
        }
        return operands.size() == 1 ? operands.get(0) : new AndExpression(operands.toArray(new Expression[operands.size()]));
    }

    private Expression term() throws UnparsableExpressionException {
        if (accept("(")) {
            Expression expression = or();
            if (!accept(")")) {
                throw unexpected("`)`");
            }
            return expression;
        }
        String name = next("an attribute");
        // Only a token that starts with a letter or underscore is looked up; a number, quote or
        // symbol here is always reported as not an attribute.
        Variable attribute = Character.isLetter(name.charAt(0)) || name.charAt(0) == '_' ? type.getAttribute(name) : null;
        if (attribute == null) {
            throw new UnparsableExpressionException("`" + name + "` is not an attribute of " + type.getName() + " in `" + expression + "`");
        }
        String operator = next("an operator").toLowerCase(Locale.US);
        // "starts with" is two word tokens joined into one operator; lower-casing lets "CONTAINS"
        // pass too.
        if (operator.equals("starts") && accept("with")) {
            operator = "starts with";
        } else if (!OPERATORS.contains(operator)) {
            // Steps back so the error names the rejected token.
            position--;
            throw unexpected("an operator");
        }
        return new Operation(attribute, operator, value());
    }

    private Value value() throws UnparsableExpressionException {
        String token = next("a value");
        char first = token.charAt(0);
        if (token.equals("?")) {
            // Post-increment, so the first "?" reads argument 0.
            return new InterpolationValue(parameters++);
        } else if (first == '\'') {
            // Strips the quotes and removes each escaping backslash; for example, 'it\'s' becomes
            // it's.
            return new Value(token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1"));
        } else if (first == '-' || Character.isDigit(first)) {
            try {
                // No dot gives an Integer, otherwise a Double; "3000000000" overflows Integer and
                // is reported as out of range.
                return new Value(token.indexOf('.') < 0 ? (Object) Integer.valueOf(token) : Double.valueOf(token));
            } catch (NumberFormatException e) {
                throw new UnparsableExpressionException("`" + token + "` is out of range in `" + expression + "`");
            }
        }
        // Steps back so the error names the token that is not a value, such as a word or "(".
        position--;
        throw unexpected("a value");
    }

    private boolean accept(String token) {
        // Keywords match in any case, so "AND" and "Or" are accepted.
        if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(token)) {
            position++;
            return true;
        }
        return false;
    }

    private String next(String expected) throws UnparsableExpressionException {
        if (position >= tokens.size()) {
            throw unexpected(expected);
        }
        return tokens.get(position++);
    }

    private UnparsableExpressionException unexpected(String expected) {
        String found = position < tokens.size() ? "`" + tokens.get(position) + "`" : "the end";
        return new UnparsableExpressionException(expected + " expected, not " + found + " in `" + expression + "`");
    }
}
