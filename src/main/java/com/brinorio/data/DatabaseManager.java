/*
 * Builds and migrates the SQLite schema for the object store: onCreate lays down the current
 * layout in one pass, while onUpgrade replays version-gated steps so that an older database
 * reaches the same tables and indexes. Objects are stored as serialized data in objects, their
 * index entries in object_indexes and serialized index blocks in index_blobs, and stf holds typed
 * blobs under an autoincrement id. All SQL goes through a DatabaseWrapper, and the Logger receives
 * any SQLException that an upgrade step or the stf seeding catches.
 */
package com.brinorio.data;

import android.content.ContentValues;
import android.database.SQLException;

import com.brinorio.log.Logger;

/**
 * Manages creating and upgrading the database schema.
 */
public class DatabaseManager {

	private final Logger log;
    
	public DatabaseManager(Logger log) {
		this.log = log;
	}
    
    /**
     * Must stay in step with the combined effect of onUpgrade's steps: a fresh install gets all
     * four tables and six indexes at once, with index_version already present on both objects and
     * object_indexes.
     */
    public void onCreate(DatabaseWrapper db) {
    	
        db.execSQL("CREATE TABLE objects (" 
        		+ "id TEXT PRIMARY KEY, "
        		+ "type TEXT, " // containing object type
        		+ "uid INTEGER, " // numeric unique id
        		+ "hash INTEGER, " // hash of the object -- zero if dirty
        		+ "data TEXT, " // the object data itself
        		+ "index_version INTEGER)");
        
        db.execSQL("CREATE TABLE stf (" +
        		"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        		"type INTEGER, " +
            	"data BLOB)");
        
        
        db.execSQL("CREATE TABLE object_indexes (" +
        		"id TEXT, " + // containing object id
        		"type TEXT, " + // containing object type
        		"index_name TEXT, " + // index name
        		"key BLOB, " + // the value to index on 
        		"index_version INTEGER)");
        
        db.execSQL("CREATE TABLE index_blobs (" +
        		"key TEXT PRIMARY KEY, " + // index key
        		"data TEXT)"); // the serialized index block
        
        // indexes on the objects table
        db.execSQL("CREATE INDEX objects_type ON objects(type);");
        db.execSQL("CREATE INDEX objects_uid ON objects(uid);");
        db.execSQL("CREATE INDEX objects_by_index_version ON objects(type, index_version)");
        
        // indexes on the object_indexes table
        db.execSQL("CREATE INDEX indexes_by_object ON object_indexes(type, id)");
        db.execSQL("CREATE INDEX indexes_by_key ON object_indexes(type, index_name, key)");
        db.execSQL("CREATE INDEX indexes_by_index_version ON object_indexes(type, index_version, id)");
    
        
        initializeStfIds(db); // starts the stf autoincrement sequence at a time-based value
    }
   
    
    /**
     * Seeds the stf sequence by inserting one row and then deleting it. With AUTOINCREMENT, SQLite
     * remembers the largest id ever used, so later rows get ids above it even after the delete.
     * The shift by 16 multiplies the millisecond clock by 65,536; for example, 1,000 ms gives id
     * 65,536,000, which leaves the low 16 bits at zero for the rows that follow. A failure is
     * logged rather than thrown, so onCreate still completes.
     */
    private void initializeStfIds(DatabaseWrapper db) {
    	
    	ContentValues values = new ContentValues(1);
    	long id = System.currentTimeMillis()<<16;
    	values.put("id", id);
    	
    	
    	try {
	    	db.insert("stf", null, values);
	    	db.delete("stf", "id = ?", new String[] { Long.toString(id) } );
    	} catch (SQLException e) {
    		log.error(e);
    	}
    }
    
   
    
    
    /**
     * Each block applies to every version below its threshold, so a database at version 1 runs all
     * of them in order. A failing statement is logged and the rest of that block is skipped, but
     * later blocks still run.
     */
    public void onUpgrade(DatabaseWrapper db, int oldVersion, int newVersion) {
    	
    	if (oldVersion < 2) {
    		try {
	    		db.execSQL("CREATE TABLE stf (" +
	            		"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	            		"type INTEGER, " +
	                	"data BLOB)");
    		} catch (SQLException e) {
                log.error(e);
            }
    	}
    	
    	if (oldVersion < 3) {
    		try {
    			db.execSQL("CREATE INDEX objects_type ON objects(type);");
    			db.execSQL("CREATE INDEX objects_uid ON objects(uid);");
    		} catch (SQLException e) {
                log.error(e);
            }
    	}
    	
    	if (oldVersion < 6) {
    		try {
    			db.execSQL("DROP TABLE IF EXISTS stf_track;");
    		} catch (SQLException e) {
                log.error(e);
            }
    	}
    	
    	if (oldVersion < 8) {
    		try {
    			db.execSQL("DROP INDEX IF EXISTS relationships_right");
    			db.execSQL("CREATE INDEX relationships_right_id ON relationships(right_id,name);");
    		} catch (SQLException e) {
                log.error(e);
            }
    	}
    	
    	// Drops and rebuilds objects, discarding the stored rows. The rebuilt table has no
    	// index_version column; the version 12 block adds it with ALTER TABLE.
    	if (oldVersion < 10) {
    		try {
    			db.execSQL("DROP TABLE IF EXISTS relationships;");
    			db.execSQL("DROP TABLE IF EXISTS cache;");
    			db.execSQL("DROP TABLE IF EXISTS objects;");
    			
		    	db.execSQL("CREATE TABLE objects (id TEXT PRIMARY KEY, type TEXT, uid INTEGER, hash INTEGER, data TEXT)");
		    	db.execSQL("CREATE INDEX objects_type ON objects(type);");
		    	db.execSQL("CREATE INDEX objects_uid ON objects(uid);");
    		} catch (SQLException e) {
                log.error(e);
            }
    	}
    	if (oldVersion < 12) {
    		try {
    			
    			db.execSQL("DROP TABLE IF EXISTS object_indexes;");
    		
    			db.execSQL("CREATE TABLE object_indexes (id TEXT, type TEXT, index_name TEXT, key BLOB, index_version INTEGER)");
    			db.execSQL("CREATE INDEX indexes_by_object ON object_indexes(type, id)");
    	        db.execSQL("CREATE INDEX indexes_by_key ON object_indexes(type, index_name, key)");
    	        
    	        // new column in objects
    	        db.execSQL("ALTER TABLE objects ADD COLUMN index_version INTEGER");
    	        db.execSQL("CREATE INDEX IF NOT EXISTS objects_by_index_version ON objects(type, index_version)");
    	        
    		} catch (SQLException e) {
    			log.error(e);
    		}
    	}
    	
    	if (oldVersion < 14) {
    		try {
    	        db.execSQL("DROP TABLE IF EXISTS index_blobs;");
	    		db.execSQL("CREATE TABLE index_blobs (key TEXT PRIMARY KEY, data TEXT)");
    		} catch (SQLException e) {
    			log.error(e);
    		}
    	}
    	
    	if (oldVersion < 17) {
    		try {
	    		// Dropping first lets the CREATE succeed whether or not an index of this name
	    		// already exists.
	    		db.execSQL("DROP INDEX IF EXISTS indexes_by_index_version");
	    		db.execSQL("CREATE INDEX indexes_by_index_version ON object_indexes(type, index_version, id)");
    		} catch (SQLException e) {
    			log.error(e);
    		}
    	}
    }
}
