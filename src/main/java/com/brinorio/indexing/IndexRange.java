package com.brinorio.indexing;

import java.util.Arrays;

/**
 * The keys of one index that an operator with an encoded value selects: from (inclusive) to
 * (exclusive). The keys compared are only those of the value's own kind, so "< 5" leaves out
 * nulls. As keys may go on with more fields, "=" selects every key that starts with the value.
 */
public class IndexRange {
    private final String type;
    private final long indexVersion;
    private final String indexName;
    private final byte[] from;
    private final byte[] to;

    /**
     * The operator is one of = &lt; &lt;= &gt; &gt;=.
     */
    public IndexRange(String type, long indexVersion, String indexName, String operator, byte[] key) {
        this.type = type;
        this.indexVersion = indexVersion;
        this.indexName = indexName;
        byte[] kind = { key[0] };
        byte[] afterKey = after(key);
        from = operator.equals("=") || operator.equals(">=") ? key : operator.equals(">") ? afterKey : kind;
        to = operator.equals("=") || operator.equals("<=") ? afterKey : operator.equals("<") ? key : after(kind);
    }

    /**
     * The first key past every key that starts with prefix.
     */
    private static byte[] after(byte[] prefix) {
        int length = prefix.length;
        while (prefix[length - 1] == (byte) 0xFF) {
            length--;
        }
        byte[] result = Arrays.copyOf(prefix, length);
        result[length - 1]++;
        return result;
    }

    public String getType() {
        return type;
    }

    public long getIndexVersion() {
        return indexVersion;
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * The condition on a key column, with the bounds written as BLOB literals.
     */
    public String getSqlClause(String column) {
        return column + " >= X'" + hex(from) + "' AND " + column + " < X'" + hex(to) + "'";
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02X", b & 0xFF));
        }
        return result.toString();
    }

    @Override
    public String toString() {
        return type + "." + indexName + " " + getSqlClause("key");
    }
}
