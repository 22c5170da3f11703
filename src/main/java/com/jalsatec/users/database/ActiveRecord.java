/*
 * Gives generic create, read, update and delete access to one SQLite table through the shared
 * DataBase helper, describing each query with Hashtables instead of SQL text. The two-argument
 * constructor reads the table's columns, declared types and primary-key columns from the schema,
 * and getById depends on that key list. Each operation gets a database from the helper, runs one
 * statement and closes it. Read results come back as a Vector of Hashtables that map column names
 * to string values, and insert returns the new row by selecting it again by rowid. Only query()
 * works without a table name, so it is the only method that suits the one-argument constructor.
 */
package com.jalsatec.users.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ActiveRecord {

    /**
     * Column names in table_info order. Only the two-argument constructor fills them, so they stay
     * empty after the one-argument constructor.
     */
    protected Vector<String> fields = new Vector<String>(1,0);
    /**
     * Columns whose table_info pk value is exactly "1". With a composite key only the first key
     * column is recorded, and getById uses entry 0.
     */
    protected Vector<String> pks = new Vector<String>(1,0);
    protected Vector<String> serials = new Vector<String>(1,0);
    /**
     * Maps each column name to the type text declared in its CREATE statement, which may be empty
     * for untyped columns.
     */
    protected Hashtable<String,String> types = new Hashtable<String, String>();

    private String table;
    /**
     * Shared helper singleton, so every ActiveRecord opens the same database file.
     */
    private DataBase dbConn;


    public ActiveRecord(Context context) {
        dbConn=DataBase.getInstance(context);
    }


    /**
     * Loads the schema metadata for the table. Any failure is logged and swallowed rather than
     * thrown, so callers get an object whose vectors hold whatever was read before the failure.
     */
    public ActiveRecord(Context context,String table) {

        dbConn=DataBase.getInstance(context);
        this.table=table;
        SQLiteDatabase db = null;
        Cursor dbCursor = null;
        Cursor dbCursor2 = null;

        try {

            db = dbConn.getReadableDatabase();
            dbCursor = db.rawQuery("PRAGMA table_info("+this.table+")",null);

            int nameColumn = dbCursor.getColumnIndexOrThrow("name");
            int typeColumn = dbCursor.getColumnIndexOrThrow("type");
            int pkColumn = dbCursor.getColumnIndexOrThrow("pk");


            String sql = "SELECT * FROM sqlite_master " +
                    "WHERE name = ?";
            dbCursor2 = db.rawQuery(sql, new String[]{this.table});

            int sqlColumn = dbCursor2.getColumnIndex("sql");
            // Moves to the single row for this name. If the table does not exist there is no row,
            // and getString throws before the column loop, so fields and pks stay empty.
            dbCursor2.moveToNext();

            String sqlTable;
            sqlTable = dbCursor2.getString(sqlColumn);
            sqlTable.indexOf("WITHOUT ROWID");

            //Retrieve data from database
            while(dbCursor.moveToNext ()) {

                String name = dbCursor.getString(nameColumn);
                String type = dbCursor.getString(typeColumn);
                String pk   = dbCursor.getString(pkColumn);

                fields.addElement(name);
                types.put(name,type);

                if (pk.equals("1"))  {
                    pks.addElement(name);
                }

            } //Endwhile

            // Both checks throw a message-less Exception that the catch logs as "null". For
            // example, a one-column table keeps its single field in fields, and that column is
            // also in pks if it is the key.
            if ( fields.size() < 2 )  {
                Log.v ("TABLE ERROR","La tabla " + this.table + " tiene menos de dos campos");
                throw new Exception();
            }
            if (pks.isEmpty())  {
                Log.v("TABLE ERROR","La tabla " + this.table + " no tiene claves primarias");
                throw new Exception();
            }

        } catch (Exception e) {

            Log.v("GENERIC ERROR",String.valueOf(e.getMessage()));

        } finally {

            // Runs on success and on failure, closing whatever was opened before the error.
            if(dbCursor != null)  dbCursor.close();
            if(dbCursor2 != null)  dbCursor2.close();
            if (db != null && db.isOpen() )  db.close();

        }
    }


    /**
     * Inserts objVals and returns the stored row as a one-element Vector from select, or an empty
     * Vector when the insert fails.
     */
    public Vector insert(ContentValues objVals ) {

        SQLiteDatabase db   = null;
        Long idCol = null;


        Vector vTarea = new Vector();

        try {

            db    = dbConn.getWritableDatabase();
            idCol = db.insert(table, null, objVals);
            db.close();

            // SQLiteDatabase.insert reports failure as -1 instead of throwing. Only this
            // java.sql.SQLException is caught below, so runtime errors from opening the database
            // reach the caller.
            if( idCol == -1 )  {
                throw new SQLException();
            }

            Hashtable<String, Hashtable<String,String>> hTarea = new Hashtable();

            Hashtable hCam = new Hashtable();
            // Uses SQLite's implicit rowid as the filter. For example, an insert returning 7
            // becomes WHERE rowid=? with {"7"}.
            hCam.put("rowid", idCol.toString());

            hTarea.put("where", hCam);

            vTarea = select(hTarea);



        }
        catch (SQLException s) {

        }

        return vTarea;
    }


    /**
     * Each key of hTarea is a column and its value the required value, joined with AND. Values
     * must be Strings, otherwise toArray throws and the method returns false.
     */
    public boolean delete(Hashtable hTarea )
    {
        SQLiteDatabase db    = null;
        int idRows           = -1;

        try
        {

            //Verifica clausula WHERE

            String where       = "";
            String[] vWhere;

            // With entries {"id":"5","tipo":"A"}, the loop builds "id=? AND tipo=? AND ", and
            // substring drops the trailing five characters " AND ".
            if (!hTarea.equals(null) && !hTarea.isEmpty()) {

                Iterator iter = hTarea.keySet().iterator();
                while (iter.hasNext()) {

                    String key = (String) iter.next();
                    where = where + key + "=? AND ";
                }

                where = where.substring(0, where.length() - 5);

                vWhere = new String[hTarea.size()];
                // The arguments line up with the placeholders only because keySet() and values()
                // walk the Hashtable in the same order.
                hTarea.values().toArray(vWhere);

            }
            else {
                where = "1";
                // The where clause "1" matches every row, so an empty map deletes the whole table.
                vWhere = null;
            }

            db = dbConn.getWritableDatabase();
            idRows = db.delete(table, where, vWhere );
            db.close();

            // Returns true only if at least one row was removed. Any exception also yields false.
            if(idRows > 0) return true;
            else return false;

        }catch(Exception e){

            return false;

        }
    }


    /**
     * Recognised keys are "select" (String[] of columns), "where" (Hashtable of column to value),
     * and "groupby", "orderby" and "limit" (Strings). Keys of the wrong type are ignored, and
     * empty values count as absent.
     */
    public Vector select(Hashtable hTarea) {

        SQLiteDatabase db   = null;
        Cursor cur = null;

        Vector vFila = new Vector();

        try {

            String orderby       = null;
            String groupby       = null;
            String where         = null;
            String [] vWhere     = null;
            String   limit       = null;
            String [] fieldsname = null;

            if (!hTarea.isEmpty()) {

                if (hTarea.containsKey("select")  && hTarea.get("select")  instanceof String[]) {
                    fieldsname = (String[]) hTarea.get("select");
                    if( fieldsname.length <= 0 )
                        fieldsname = null;
                }

                if (hTarea.containsKey("where") && hTarea.get("where") instanceof Hashtable) {

                    Hashtable h = (Hashtable) hTarea.get("where");


                    if(!h.isEmpty())
                    {

                        where = "";
                        Iterator iter = h.keySet().iterator();
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            where = where + key + "=? AND ";
                        }

                        where = where.substring(0, where.length() - 5);

                        // Builds the placeholder arguments the same way as delete, relying on
                        // keySet() and values() iterating in the same order.
                        vWhere = new String[h.size()];
                        h.values().toArray(vWhere);

                    }
                }

                if (hTarea.containsKey("groupby") && hTarea.get("groupby") instanceof String) {
                    groupby = (String) hTarea.get("groupby");
                    if( groupby.equals("") )
                        groupby = null;
                }

                if (hTarea.containsKey("orderby") && hTarea.get("orderby") instanceof String) {
                    orderby = (String) hTarea.get("orderby");
                    if( orderby.equals("") )
                        orderby = null;
                }

                if (hTarea.containsKey("limit") && hTarea.get("limit") instanceof String) {
                    limit = (String) hTarea.get("limit");
                    if( limit.equals("") )
                        limit = null;
                }


            }

            db  = dbConn.getReadableDatabase();

            // A null fieldsname selects all columns, and a null where returns every row.
            cur = db.query(table,fieldsname,where,vWhere,groupby,null,orderby,limit);

            int nCount = cur.getColumnCount();


            if(cur.moveToFirst()) {
                do {
                    Hashtable hs = new Hashtable();
                    for(int i=0;i< nCount;i++){
                        // Every value is read with getString, so numbers come back as their text
                        // form.
                        hs.put(cur.getColumnName(i), cur.getString(i));
                    }

                    vFila.add(hs);
                }while(cur.moveToNext());

            }

            db.close();

            return vFila;

        } catch (Exception e) {
            Log.v("ERROR SELECT", e.getMessage() );
            return vFila;
        }

    }


    /**
     * Needs a ContentValues under "values", otherwise it returns false without touching the
     * database. A missing or empty "where" map passes a null clause, which updates every row.
     */
    public boolean update(Hashtable hTarea)
    {

        ContentValues updateValues;
        SQLiteDatabase db    = null;
        int idRows           = -1;

        try {

            String where       = null;
            String[] vWhere;

            if (!hTarea.equals(null) && !hTarea.isEmpty() && hTarea.containsKey("values") && hTarea.get("values") instanceof ContentValues ) {

                updateValues = (ContentValues) hTarea.get("values");

                if (hTarea.containsKey("where") && hTarea.get("where") instanceof Hashtable) {

                    Hashtable h = (Hashtable) hTarea.get("where");


                    if(!h.isEmpty())
                    {
                        where = "";
                        Iterator iter = h.keySet().iterator();
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            where = where + key + "=? AND ";
                        }

                        where = where.substring(0, where.length() - 5);

                        vWhere = new String[h.size()];
                        h.values().toArray(vWhere);
                    }
                    else
                        vWhere = null;

                } else {
                    vWhere = null;
                }

                db = dbConn.getWritableDatabase();
                // Returns true only when at least one row changed.
                idRows = db.update(table, updateValues, where, vWhere);
                db.close();

                if(idRows > 0)
                    return true;
                else
                    return false;
            }
            else
                return  false;

        }catch(Exception e){

            return false;

        }
    }

    /**
     * Runs arbitrary SQL with bound params and returns rows in the same Vector-of-Hashtable shape
     * as select. It never uses table.
     */
    public Vector query(String sql, String[] params) {

        SQLiteDatabase db   = null;
        Cursor cur = null;
        Vector vFila = new Vector();

        try {

            db  = dbConn.getReadableDatabase();

            cur = db.rawQuery(sql, params);
            int nCount = cur.getColumnCount();


            if(cur.moveToFirst()) {
                do {
                    Hashtable hs = new Hashtable();
                    for(int i=0;i< nCount;i++){
                        hs.put(cur.getColumnName(i), cur.getString(i));
                    }

                    vFila.add(hs);
                }while(cur.moveToNext());

            }

            db.close();

            return vFila;

        } catch (Exception e) {
            e.printStackTrace();
            return vFila;
        }

    }


    /**
     * Reads the count as a string and parses it. Returns 0 on any failure, including a missing
     * table.
     */
    public Integer count() {

        String sql = "SELECT count(*) as cantidad FROM " + table;
        SQLiteDatabase db   = null;
        Cursor cur = null;

        try {

            db  = dbConn.getReadableDatabase();

            cur = db.rawQuery(sql, null);


            if(cur.moveToFirst()) {

                int count = Integer.valueOf(cur.getString(0));
                db.close();
                return count;

            }

            db.close();

            return 0;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }


    /**
     * Looks up by the first recorded primary-key column. Returns an empty Hashtable when no row
     * matches or the table has no primary key.
     */
    public Hashtable<?,?> getById(Integer id) {

        Hashtable hCam = new Hashtable();
        try {

            // Throws when pks is empty, and the catch then returns the empty Hashtable.
            String pk = pks.elementAt(0);

            Hashtable hCon = new Hashtable();
            // The id is bound as text because select passes all where values as String arguments.
            hCon.put(pk,id.toString() );


            Hashtable hQuery = new Hashtable();
            hQuery.put("where",hCon);
            Vector vFila = select(hQuery);

            if (vFila.size() > 0)  {
                hCam = (Hashtable) vFila.elementAt(0);
            }

            return hCam;

        } catch (Exception e) {
            e.printStackTrace();
            return hCam;
        }

    }



}
