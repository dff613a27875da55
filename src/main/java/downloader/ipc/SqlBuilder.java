/*
 * Builds SQLite statement strings that use ? placeholders for values. Table and column names are
 * placed between double quotes exactly as given, and each WHERE test is a table-qualified column=?
 * joined with AND. The public append helpers write into the caller's StringBuilder and return it,
 * so the build methods chain them.
 */
package downloader.ipc;

public class SqlBuilder {

    /**
     * The placeholder count comes from columns.length; for table t and columns {a, b} the result
     * is INSERT OR REPLACE INTO "t" ("a","b") VALUES (?,?).
     */
    public static String buildInsertOrReplace(String tableName, String[] columns, String[] placeholders) {
        StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO ");

        sql.append("\"" + tableName + "\"");
        sql.append(" (");
        // 添加列名
        SqlBuilder.appendColumns(sql, columns).append(") VALUES (");
        // 添加占位符
        SqlBuilder.appendPlaceholders(sql, columns.length).append(')');
        return sql.toString();
    }

    /**
     * The prefix is followed directly by the quoted name, so it must end with its own space, as in
     * "INSERT INTO ".
     */
    public static String buildInsert(String prefix, String tableName, String[] columns) {
        StringBuilder sql = new StringBuilder(prefix);
        SqlBuilder.appendQuoted(sql, tableName).append(" (");
        // 添加列名
        SqlBuilder.appendColumns(sql, columns).append(") VALUES (");
        // 添加占位符
        SqlBuilder.appendPlaceholders(sql, columns.length).append(')');
        return sql.toString();
    }

    /**
     * With null or empty selections no WHERE clause is added, so the statement matches every row;
     * with {id} it yields DELETE FROM "t" WHERE "t"."id"=?.
     */
    public static String buildDelete(String tableName, String[] selections) {
        String quotedName = "\"" + tableName + "\"";
        StringBuilder sql = new StringBuilder("DELETE FROM ");
        sql.append(quotedName);
        if (selections != null && selections.length > 0) {
            sql.append(" WHERE ");
            SqlBuilder.appendQualifiedAssignments(sql, quotedName, selections);
        }
        return sql.toString();
    }

    /**
     * For columns {a, b} and selections {id, x} this gives UPDATE "t" SET "a"=?,"b"=? WHERE
     * "t"."id"=? AND "t"."x"=?; bind the SET values before the WHERE values.
     */
    public static String buildUpdate(String tableName, String[] columns, String[] selections) {
        String quotedName = "\"" + tableName + "\"";
        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(quotedName).append(" SET ");
        SqlBuilder.appendColumnAssignments(sql, columns);
        if (selections != null && selections.length > 0) {
            sql.append(" WHERE ");
            SqlBuilder.appendQualifiedAssignments(sql, quotedName, selections);
        }
        return sql.toString();
    }


    /**
     * A count of 3 appends ?,?,? and a count of 0 or less appends nothing.
     */
    public static StringBuilder appendPlaceholders(StringBuilder sb, int count) {
        for (int i = 0; i < count; i++) {
            if (i < count - 1) {
                sb.append("?,");
            } else {
                sb.append('?');
            }
        }
        return sb;
    }

    /**
     * The table argument is written unchanged, so callers pass it already quoted, as the build
     * methods do.
     */
    public static StringBuilder appendQualifiedColumn(StringBuilder sb, String table, String column) {
        sb.append(table);
        sb.append(".\"");
        sb.append(column);
        sb.append('"');
        return sb;
    }

    public static StringBuilder appendQuoted(StringBuilder builder, String column) {
        return builder.append('\"').append(column).append('\"');
    }

    public static StringBuilder appendQualifiedAssignments(StringBuilder builder, String name, String[] assignments) {
        for (int i = 0; i < assignments.length; i++) {
            appendQualifiedColumn(builder, name, assignments[i]).append("=?");
            if (i < assignments.length - 1) {
                builder.append(" AND ");
            }
        }
        return builder;
    }


    public static StringBuilder appendColumns(StringBuilder sb, String[] columns) {
        int n = columns.length;
        for (int i = 0; i < n; i++) {
            sb.append('\"');
            sb.append(columns[i]);
            sb.append('\"');
            if (i < n - 1) {
                sb.append(',');
            }
        }
        return sb;
    }

    public static StringBuilder appendColumnAssignments(StringBuilder builder, String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            appendQuoted(builder, columns[i]).append("=?");
            if (i < columns.length - 1) {
                builder.append(',');
            }
        }
        return builder;
    }
}
