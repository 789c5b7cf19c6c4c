/*
 * Creates and fills the local SQLite database. onCreate defines six tables and then runs the
 * bundled SQL asset files to insert the line, stop and route data. onUpgrade rebuilds every table
 * except favorite_bus_stops, then removes favourites whose stop no longer exists. Raising
 * VERSION_BBDD is what makes SQLiteOpenHelper call onUpgrade on existing databases, so new
 * reference data reaches installed copies only through that path.
 */
package com.alnoria.android.busalicante.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BusAlicanteDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = BusAlicanteDatabaseHelper.class.getName();
    /**
     * Bumping this value makes existing databases drop and reload all reference data the next time
     * they are opened.
     */
    private static final int VERSION_BBDD = 7;
    /**
     * Assets run in this order, with each table filled before the tables that reference it; for
     * example, type_of_lines comes before bus_lines.
     */
    private static final String[] SQL_FILES =
            new String[]{
                    "type_of_lines.sql",
                    "bus_lines.sql",
                    "bus_stops.sql",
                    "routes.sql",
                    "routes_with_bus_stops.sql"
            };
    /**
     * Kept so the asset manager can be reached when onCreate runs. That happens on the first
     * database open, not in the constructor.
     */
    private Context context;

    public BusAlicanteDatabaseHelper(Context context) {
        super(context, "busalicante.db", null, VERSION_BBDD);
        this.context = context;
    }

    /**
     * Reads each asset line by line and executes each line as one statement, so a file must hold
     * one complete statement per line. Reading a file stops at its first empty line or at end of
     * file, because readLine then returns null and TextUtils.isEmpty treats null as empty. Any
     * exception is only logged and ends the whole loop, so later files stay unloaded while the
     * tables remain created.
     */
    private void executeSqlFiles(SQLiteDatabase db) {
        InputStream inputStream = null;
        try {
            for (int i = 0; i < SQL_FILES.length; i++) {
                inputStream = context.getAssets().open(SQL_FILES[i]);
                if (inputStream != null) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
                    String line;
                    do {
                        line = bufferedReader.readLine();
                        if (!TextUtils.isEmpty(line)) {
                            db.execSQL(line);
                        } else {
                            break;
                        }
                    } while (true);
                    // Each file's stream is closed here. The finally block only sees the last
                    // stream that was opened.
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error al cargar los datos en la BBDD: " + e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error al cerrar el Stream de datos: " + e);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bus_lines (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "line_id INTEGER NOT NULL UNIQUE, line_name TEXT NOT NULL, " +
                "line_number TEXT NOT NULL, order_number INTEGER NOT NULL, " +
                "type_id INTEGER NOT NULL REFERENCES type_of_lines(type_id));");
        db.execSQL("CREATE TABLE bus_stops (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "bus_stop_number INTEGER NOT NULL UNIQUE, bus_stop_name " +
                "TEXT NOT NULL, bus_stop_latitude DOUBLE NOT NULL, " +
                "bus_stop_longitude DOUBLE NOT NULL);");
        // Only this table uses IF NOT EXISTS. onUpgrade keeps this table and calls onCreate again,
        // and a plain CREATE TABLE would fail at that point.
        db.execSQL("CREATE TABLE IF NOT EXISTS favorite_bus_stops (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "favorite_bus_stop INTEGER NOT NULL UNIQUE REFERENCES bus_stops(bus_stop_number));");
        db.execSQL("CREATE TABLE type_of_lines (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "type_id INTEGER NOT NULL UNIQUE, " +
                "type_of_line TEXT NOT NULL);");
        db.execSQL("CREATE TABLE routes (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "route_id INTEGER NOT NULL UNIQUE, " +
                "route_name TEXT NOT NULL, " +
                "line_id INTEGER NOT NULL REFERENCES bus_lines(line_id));");
        db.execSQL("CREATE TABLE routes_with_bus_stops (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "route_id INTEGER NOT NULL REFERENCES routes(route_id)," +
                "bus_stop_number TEXT NOT NULL REFERENCES bus_stops(bus_stop_number));");
        // Data loading runs only after all six tables exist.
        executeSqlFiles(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Actualizando version de BBDD. OldVersion: " + oldVersion + ". NewVersion: " + newVersion);
        // favorite_bus_stops is deliberately left out of these drops, so the user's saved stops
        // survive the reload.
        db.execSQL("DROP TABLE IF EXISTS bus_lines");
        db.execSQL("DROP TABLE IF EXISTS bus_stops");
        db.execSQL("DROP TABLE IF EXISTS type_of_lines");
        db.execSQL("DROP TABLE IF EXISTS routes");
        db.execSQL("DROP TABLE IF EXISTS routes_with_bus_stops");
        onCreate(db);
        // Runs after the reload. If the favourites hold stops 12 and 850 and the new bus_stops
        // data has no stop 850, only 12 remains.
        db.execSQL("DELETE FROM favorite_bus_stops WHERE favorite_bus_stop " +
                "NOT IN (SELECT bus_stop_number FROM bus_stops)");
    }
}
