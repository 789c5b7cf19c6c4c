/*
 * Set up by chained calls, then used by query, update or delete, which pass the table, the
 * AND-joined selection and its args, and for query the projection rewritten through the column
 * map. Clauses and args only accumulate; nothing here clears them.
 */
package app.common.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the table, the WHERE clause and the projection of a query step by step. Each where()
 * clause is kept in parentheses and AND-ed with the others; values always go as selection args.
 */
public class SelectionBuilder {

    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();
    private final Map<String, String> projectionMap = new HashMap<>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * An empty selection adds nothing.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // Example: where("a = ?", "1") then where("b = ?", "2") gives "(a = ?) AND (b = ?)" with
        // args ["1", "2"]; the parentheses keep an OR inside one clause from binding to the
        // others.
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    /**
     * The projection column becomes "expression AS column".
     */
    public SelectionBuilder map(String column, String expression) {
        // A later call for the same column replaces the earlier one, whether it came from map or
        // mapToTable.
        projectionMap.put(column, expression + " AS " + column);
        return this;
    }

    /**
     * The projection column becomes "table.column".
     */
    public SelectionBuilder mapToTable(String column, String table) {
        projectionMap.put(column, table + "." + column);
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return query(db, columns, null, null, orderBy, null);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having,
                        String orderBy, String limit) {
        return db.query(table, mapColumns(columns), getSelection(), getSelectionArgs(),
                groupBy, having, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }

    /**
     * Unmapped columns pass through, e.g. after map("n", "COUNT(*)") the columns ["_id", "n"]
     * become ["_id", "COUNT(*) AS n"]; a null projection stays null and selects every column.
     */
    private String[] mapColumns(String[] columns) {
        if (columns == null) {
            return null;
        }
        String[] mapped = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String target = projectionMap.get(columns[i]);
            mapped[i] = target != null ? target : columns[i];
        }
        return mapped;
    }

    /**
     * Null when nothing was added, so the query has no WHERE clause and update or delete touch
     * every row of the table.
     */
    private String getSelection() {
        return selection.length() > 0 ? selection.toString() : null;
    }

    private String[] getSelectionArgs() {
        return selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]);
    }
}
