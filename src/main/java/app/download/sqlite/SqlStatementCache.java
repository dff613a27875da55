package app.download.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Compiled statements of one table, made on first use. The getter names are the callers':
 * getDeleteStatement gives the UPDATE by key and getUpdateStatement the DELETE by key.
 */
public class SqlStatementCache {
    private final SQLiteDatabase db;
    private final String table;
    private final String[] keys;
    private final String[] columns;
    private SQLiteStatement insert;
    private SQLiteStatement update;
    private SQLiteStatement delete;
    private SQLiteStatement replace;

    public SqlStatementCache(SQLiteDatabase db, String table, String[] keys, String[] columns) {
        this.db = db;
        this.table = table;
        this.keys = keys;
        this.columns = columns;
    }

    private String placeholders() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /** "_id = ?" for the first key, which identifies the task. */
    private String where() {
        return " WHERE " + keys[0] + " = ?";
    }

    /** INSERT of every column. */
    public synchronized SQLiteStatement getInsertStatement() {
        if (insert == null) {
            insert = db.compileStatement("INSERT INTO " + table + " (" + String.join(",", columns) + ") VALUES ("
                    + placeholders() + ")");
        }
        return insert;
    }

    /** UPDATE of every column of the row whose keys are the last arguments, in key order. */
    public synchronized SQLiteStatement getDeleteStatement() {
        if (update == null) {
            update = db.compileStatement("UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ?"
                    + " WHERE " + String.join(" = ? AND ", keys) + " = ?");
        }
        return update;
    }

    /** DELETE of the rows of one task. */
    public synchronized SQLiteStatement getUpdateStatement() {
        if (delete == null) {
            delete = db.compileStatement("DELETE FROM " + table + where());
        }
        return delete;
    }

    /** INSERT OR REPLACE of every column. */
    public synchronized SQLiteStatement getQueryStatement() {
        if (replace == null) {
            replace = db.compileStatement("INSERT OR REPLACE INTO " + table + " (" + String.join(",", columns)
                    + ") VALUES (" + placeholders() + ")");
        }
        return replace;
    }
}
