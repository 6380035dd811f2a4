package com.symerel.snowcap.snowcapserver;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A single shared instance wraps the snowcap_cache and thumbnail_cache tables. Each public call
 * locks the instance, opens the database if needed, and closes it only if that call opened it.
 * This way nested calls reuse one connection, and calls from other threads cannot close it in
 * between.
 */
public class SnowcapCacheDB
{
	public static final int DB_VERSION         = 20;
	public static final String DB_NAME  = "CacheDB.db";
	protected static final String CREATE_TABLE_SQL = "create table if not exists snowcap_cache "+
			  			 					"( url text, data_id text, file text, "+
			  			 					"disasm_dir text, delay int, create_time text );";
	protected static final String CREATE_INDEX_SQL = "create index if not exists data_id_index on snowcap_cache(data_id); "+
													 "create index if not exists data_id_index on snowcap_cache(data_id);";
	
	protected static final String CREATE_THUMBNAIL_TABLE_SQL = "create table if not exists thumbnail_cache (data_id text, thumbnail text);";
	protected static final String CREATE_THUMBNAIL_INDEX_SQL = "create index if not exists data_id_index on thumbnail_cache(data_id);";
	
	protected static final String DROP_TABLE_SQL  = "drop table if exists snowcap_cache;";
	protected static final String DROP_THUMBNAIL_TABLE_SQL = "drop table if exists thumbnail_cache;";
	
	private static CacheRowComparator mCacheRowComparator = null;
	/**
	 * This is created during class initialisation, so the constructor has already set the
	 * comparator before getCacheRowComparator can be called.
	 */
	protected static SnowcapCacheDB mSnowcapCacheDB = new SnowcapCacheDB();
	
	protected SQLiteDatabase mCacheDB = null;
	
	private void closeCacheDB()
	{
		if (mCacheDB != null && mCacheDB.isOpen()) 
		{
			mCacheDB.close();
		}
		// The field is cleared even when the handle was already closed, so the next openCacheDB
		// opens a fresh one.
		mCacheDB = null;
	}
	
	private void createTable()
	{
		synchronized (this)
		{
			boolean doClose = openCacheDB();
						
			if (mCacheDB != null) 
			{
				createTable(mCacheDB);
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}
		
	}
	
	private void createTable(SQLiteDatabase aCacheDB)
	{
		if (aCacheDB != null) 
		{
			aCacheDB.execSQL(CREATE_TABLE_SQL);
			aCacheDB.execSQL(CREATE_INDEX_SQL);
			
			aCacheDB.execSQL(CREATE_THUMBNAIL_TABLE_SQL);
			aCacheDB.execSQL(CREATE_THUMBNAIL_INDEX_SQL);
		}
	}
	
	private void deleteRow(String aUrl)
	{
		String queryString = "delete from snowcap_cache "+
				 			  "where url="+DatabaseUtils.sqlEscapeString(aUrl)+";";	
		mCacheDB.execSQL(queryString);
	}
	
	private void deleteThumbnail(String aDataId)
	{
		String queryString = "delete from thumbnail_cache "+
				 			  "where data_id="+DatabaseUtils.sqlEscapeString(String.valueOf(aDataId))+";";	
		mCacheDB.execSQL(queryString);
	}
	
	private void dropTable()
	{
		synchronized (this)
		{
			boolean doClose = openCacheDB();
						
			if (mCacheDB != null) 
			{
				dropTable(mCacheDB);
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}
	}
	
	private void dropTable(SQLiteDatabase aCacheDB)
	{
		if (aCacheDB != null) 
		{
			aCacheDB.execSQL(DROP_TABLE_SQL);
			aCacheDB.execSQL(DROP_THUMBNAIL_TABLE_SQL);			
		}
	}
	
	private Cursor fetchRow(String aUrl)
	{
		return fetchRowByColumn("url", aUrl);
	}
	
	private Cursor fetchRowByColumn(String aColumn, String aKey)
	{
		String queryString = "select * "+
				 			  "from snowcap_cache "+
				 			  "where "+aColumn+"="+DatabaseUtils.sqlEscapeString(String.valueOf(aKey))+";";		
		return mCacheDB.rawQuery(queryString, null);
	}
	
	private Cursor fetchThumbnail(String aDataId)
	{
		String queryString = "select * "+
				 			  "from thumbnail_cache "+
				 			  "where data_id="+DatabaseUtils.sqlEscapeString(String.valueOf(aDataId))+";";		
		return mCacheDB.rawQuery(queryString, null);
	}
	
	public static CacheRowComparator getCacheRowComparator()
	{
		return mCacheRowComparator;
	}
	
	public static SnowcapCacheDB getInstance()
	{		
		return mSnowcapCacheDB;
	}
	
	private void insertRow(String aUrl, String aDataId, File aFile, File aDisasmDir, int aDelay, String aCreateTime)
	{
		String queryString = "insert into snowcap_cache "+
				 			  "( url, data_id, file, disasm_dir, delay, create_time) "+ 
				 			  "values ("+DatabaseUtils.sqlEscapeString(String.valueOf(aUrl))+","+
				 			  	DatabaseUtils.sqlEscapeString((aDataId == null) ? "" : aDataId)+
				 			  	","+DatabaseUtils.sqlEscapeString((aFile != null) ? aFile.getAbsolutePath() : "")+","+
				 			  		DatabaseUtils.sqlEscapeString((aDisasmDir != null) ? aDisasmDir.getAbsolutePath() : "")+","+aDelay+","+
				 			  			DatabaseUtils.sqlEscapeString((aCreateTime == null) ? "" : aCreateTime);
		queryString += " );";
		mCacheDB.execSQL(queryString);		
	}
	
	private void insertThumbnail(String aDataId, File aFile)
	{
		String queryString = "insert into thumbnail_cache "+
				 			  "( data_id, thumbnail) "+ 
				 			  "values ("+
				 			  	DatabaseUtils.sqlEscapeString((aDataId == null) ? "" : aDataId)+
				 			  	","+DatabaseUtils.sqlEscapeString((aFile != null) ? aFile.getAbsolutePath() : "");
		queryString += " );";
		mCacheDB.execSQL(queryString);		
	}
	
	/*
	 * Opens the database when it is not open yet.
	 * Returns true only if this call opened it, so the caller
	 * knows it has to close it again.
	 */
	private boolean openCacheDB()
	{
		boolean isOpenOK = false;
		
		if (mCacheDB == null)
		{					
			SnowcapDownloadCacheDBOpenHelper dbHelper = SnowcapDownloadCacheDBOpenHelper.getHelper();
			if (dbHelper != null) 
			{
				mCacheDB = dbHelper.getWritableDatabase();				
								
				if (mCacheDB != null) 
				{					
					isOpenOK = true;
				}
			}
		}
		
		return isOpenOK;
	}
	
	private void updateRow(String aUrl, String aDataId, File aFile, File aDisasmDir, int aDelay, String aCreateTime)
	{
		String queryString = "update snowcap_cache set "+
							  ((aDataId != null) ? ("data_id ="+DatabaseUtils.sqlEscapeString(aDataId)+",") : ("")) +
							  ((aFile != null) ? ("file ="+DatabaseUtils.sqlEscapeString(aFile.getAbsolutePath())+",") : ("")) +
							  ((aDisasmDir != null) ? ("disasm_dir ="+DatabaseUtils.sqlEscapeString(aDisasmDir.getAbsolutePath())+",") : ("")) +
							  ((aCreateTime != null) ? ("create_time ="+DatabaseUtils.sqlEscapeString(aCreateTime)+",") : ("")) +
				 			  "delay="+aDelay + 
				 			  "  where url="+DatabaseUtils.sqlEscapeString(String.valueOf(aUrl))+";";
		mCacheDB.execSQL(queryString);		
	}
	
	private void updateThumbnail(String aDataId, File aFile)
	{
		String queryString = "update thumbnail_cache set "+
							  ((aDataId != null) ? ("data_id ="+DatabaseUtils.sqlEscapeString(aDataId)+",") : ("")) +
							  ((aFile != null) ? ("thumbnail ="+DatabaseUtils.sqlEscapeString(aFile.getAbsolutePath())+" ") : ("")) +
				 			  " where data_id="+DatabaseUtils.sqlEscapeString(String.valueOf(aDataId))+";";
		mCacheDB.execSQL(queryString);		
	}

	/**
	 * Clear the cache DB.
	 */
	public void clearCache()
	{
		// Drop and create each open and close the database on their own. The lock is held over
		// both, so no other call finds the tables missing in between.
		synchronized (this)
		{
			dropTable();
			createTable();
		}
	}
	
	/**
	 * Delete the url about download file and disassemble files
	 * @param aUrl
	 */
	public void deleteCache(String aUrl)
	{
		// Both paths are read before the row is deleted at the end. getRowFile itself deletes the
		// row when the stored file no longer exists, so in that case the next lookup finds no row
		// and returns null.
		File vDownloadFile = getRowFile(aUrl);
		File vDisamDir = getRowDisasmDir(aUrl);
		
		if (vDownloadFile != null && vDownloadFile.exists()) 
		{
			vDownloadFile.delete();
		}
		
		if (vDisamDir != null && vDisamDir.exists() && vDisamDir.isDirectory()) 
		{
			SnowcapDownloadCache.deleteDir(vDisamDir);
		}
		deleteCacheRows(" url="+DatabaseUtils.sqlEscapeString(String.valueOf(aUrl)));
	}
	
	/**
	 * Delete the data from cache DB
	 * @param aWhere where String to the query.
	 */
	public void deleteCacheRows(String aWhere)
	{
		synchronized (this)
		{
			boolean doClose = openCacheDB();
						
			if (mCacheDB != null)
			{				
				try
				{
					String queryString =  "delete from snowcap_cache "+
							 (aWhere != null ? (" where "+aWhere) : "")+";";					
					
					mCacheDB.execSQL(queryString);					
				}
				catch(Exception ex)
				{
					// ERROR					
				}
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}		
	}	
	
	/**
	 * Delete thumbnail file and database from source data_id.
	 * @param aDataId source data_id from thumbnail.
	 * @return if operate succeed will return true
	 */
	public boolean deleteThumbnailFile(String aDataId)
	{
		boolean retSuccess = true;
		
		synchronized (this)
		{
			boolean doClose = openCacheDB();
						
			if (mCacheDB != null)
			{				
				try
				{
					String vFilePath = null;
					
					Cursor cur = fetchThumbnail(aDataId);	
					
					vFilePath = cur != null && cur.moveToFirst() ? cur.getString(cur.getColumnIndex("thumbnail")) : null;
					
					cur.close();					
					
					// The row is deleted before the file, so the row is gone even if the file
					// delete fails. Any exception makes the result false.
					deleteThumbnail(aDataId);
					
					// A data id without a stored thumbnail has no file to delete.
					File vFile = (vFilePath != null) ? new File(vFilePath) : null;
					
					if (vFile != null && vFile.exists()) 
					{
						vFile.delete();
					}
				}
				catch(Exception ex)
				{
					retSuccess = false;					
				}
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}		
		
		return retSuccess;
	}
	
	/**
	 * Get the data rows from cache DB.
	 * @param aWhere where String to the query.
	 * @return ArrayList of the CacheRow object 
	 */
	public ArrayList getCacheRows(String aWhere)
	{
		ArrayList vRetList = new ArrayList();
		
		synchronized (this)
		{
			boolean doClose = openCacheDB();
						
			if (mCacheDB != null)
			{				
				try
				{
					String queryString =  "select * from snowcap_cache "+
							 (aWhere != null ? (" where "+aWhere) : "")+";";
								
					Cursor cur = mCacheDB.rawQuery(queryString, null);
					
					if (cur != null) 
					{
						CacheRow anRow;
					
						if (cur.moveToFirst()) 
						{
							do
							{
								anRow = new CacheRow();
								
								anRow.url        = cur.getString(cur.getColumnIndex("url")); 
								anRow.data_id    = cur.getString(cur.getColumnIndex("data_id")); 
								anRow.file       = cur.getString(cur.getColumnIndex("file")); 
								anRow.disasm_dir = cur.getString(cur.getColumnIndex("disasm_dir"));
								anRow.create_time= cur.getString(cur.getColumnIndex("create_time"));
								anRow.delay      = cur.getInt(cur.getColumnIndex("delay")); 
								
								vRetList.add(anRow);
							}
							while(cur.moveToNext());
						}
							
						cur.close();
					}
				}
				catch(Exception ex)
				{
					// ERROR					
				}
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}
		
		return vRetList;
	}
		
	/**
	 * Get the delay frames.
	 * @param aUrl original url of the src file.
	 * @return delay frames
	 */
	public int getRowDelay(String aUrl)
	{
		// Returns 0 when there is no row or the database could not be opened.
		int retValue = 0;		
				
		synchronized (this)
		{
			boolean doClose = openCacheDB();
						
			if (mCacheDB != null)
			{
				Cursor cur = fetchRow(aUrl);
				
				if (cur != null) 
				{
					if (cur.getCount() > 0) 
					{
						cur.moveToFirst();
						
						retValue = cur.getInt(cur.getColumnIndex("delay"));
					}
					
					cur.close();
				}				
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}
		
		return retValue;
	}	
		
	/**
	 * Get the disassemble directory location from database
	 * @param aUrl original url of the src file.
	 * @return disassemble directory
	 */
	public File getRowDisasmDir(String aUrl)
	{
		File retFile = null;		
				
		synchronized (this)
		{
			boolean doClose = openCacheDB();
						
			if (mCacheDB != null)
			{
				Cursor cur = fetchRow(aUrl);
				
				if (cur != null) 
				{
					if (cur.getCount() > 0) 
					{
						cur.moveToFirst();
						
						String vFilePath = cur.getString(cur.getColumnIndex("disasm_dir"));
						
						// An empty stored path means no directory and gives null.
						if (vFilePath != null && vFilePath.length() > 0) 
						{
							retFile = new File(vFilePath);
						}
					}
					
					cur.close();
				}				
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}
		
		return retFile;
	}
	
	/**
	 * Get the all disassemble files location from database
	 * @param aUrl original url of the download file.
	 * @return arrays of the disassemble files.
	 */
	public File[] getRowDisasmFiles(String aUrl)
	{
		File[] retFileList = null;	
		
		synchronized (this)
		{
			boolean doClose = openCacheDB();
			
			if (mCacheDB != null)
			{
				// The database is already open here, so getRowDisasmDir's own openCacheDB returns
				// false and it leaves the connection open; only this outer call closes it at the
				// end.
				File vFilePath = getRowDisasmDir(aUrl);
				
				if (vFilePath != null && vFilePath.exists() && vFilePath.isDirectory()) 
				{					
					String[] vFileNameList = vFilePath.list();
					
					if (vFileNameList != null && vFileNameList.length > 0) 
					{
						// The names sort as strings, so "10" comes before "2". The result is null
						// when the directory is missing, not a directory, or empty.
						Arrays.sort(vFileNameList);
						retFileList = new File[vFileNameList.length];
						
						for (int i = 0; i < vFileNameList.length; i++) 
						{
							retFileList[i] = new File(vFilePath.getAbsolutePath()+"/"+vFileNameList[i]);
						}
					}
				}
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}
		
		return retFileList;
	}
	
	/**
	 * Get the original src file location from database
	 * @param aUrl original url of the src file.
	 * @return original src file
	 */
	public File getRowFile(String aUrl)
	{
		return getRowFileByColumn("url", aUrl);		
	}
	
	/**
	 * Get the original src file location from database with search field.
	 * @param aColumn column string.
	 * @param aKey value string.
	 * @return original src file
	 */
	public File getRowFileByColumn(String aColumn, String aKey)
	{
		File retFile = null;		

		synchronized (this)
		{
			boolean doClose = openCacheDB();
			
			if (mCacheDB != null && 
				aColumn != null &&
				aKey    != null &&
				aColumn.length() > 0 &&
				aKey.length() > 0
			   )
			{
				Cursor cur = fetchRowByColumn(aColumn,aKey);
				
				if (cur != null) 
				{
					if (cur.getCount() > 0) 
					{
						cur.moveToFirst();
						
						String vFilePath = cur.getString(cur.getColumnIndex("file"));
						
						if (vFilePath != null && vFilePath.length() > 0) 
						{
							File vFile = new File(vFilePath);
							
							// Stale rows are removed only for url lookups, because deleteRow
							// matches on url. A data_id lookup returns the File even when it does
							// not exist.
							if(!vFile.exists() && aColumn.equals("url"))
							{
								deleteRow(aKey);
							}
							else
							{
								retFile = vFile;
							}
						}
					}
					
					cur.close();
				}				
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}
		
		return retFile;
	}
	
	/**
	 * Get the original src file location from database
	 * @param aDataId data_id of the download file.
	 * @return original src file
	 */
	public File getRowFileByDataId(String aDataId)
	{
		return getRowFileByColumn("data_id", aDataId);
	}	
	
	/**
	 * get thumbnail File trough CacheDB.
	 * @param aDataId is common key in Download table and thumbnail table.
	 * @return if have a thumbnail, it return thumbnail file else it return null
	 */
	public File getThumbnail(String aDataId)
	{
		File retFile = null;		
				
		synchronized (this)
		{
			boolean doClose = openCacheDB();
						
			if (mCacheDB != null)
			{
				Cursor cur = fetchThumbnail(aDataId);
				
				if (cur != null) 
				{
					if (cur.getCount() > 0) 
					{
						cur.moveToFirst();
						
						String vFilePath = cur.getString(cur.getColumnIndex("thumbnail"));
						
						if (vFilePath != null && vFilePath.length() > 0) 
						{
							retFile = new File(vFilePath);
							
							if(!retFile.exists())
							{
								// A row whose thumbnail file is gone is deleted, and the caller
								// gets null, the same as for no row.
								deleteThumbnail(aDataId);
								retFile = null;
							}						
						}
					}
					
					cur.close();
				}				
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}
		
		return retFile;
	}
	
	private SnowcapCacheDB()
	{
		super();
		mCacheRowComparator = new CacheRowComparator();
	}
		
	public void init()
	{
		// Opens the database and closes it again. A database that is already open is left open.
		// The lock keeps another thread's open handle from being closed under it.
		synchronized (this)
		{
			if (openCacheDB()) 
			{
				closeCacheDB();
			}
		}
	}
	
	/**
	 * Call when OpenHelper call the onCreate event.
	 * @param aCacheDB if event called, it will have a database not null variable
	 * 				   not use the member variable mCacheDB, because the timing
	 * 				   is different.
	 */
	public void onCreateDB(SQLiteDatabase aCacheDB)
	{
		synchronized (this)
		{
			if (aCacheDB.isOpen())
			{				
				// The tables are always dropped and recreated, so a new or upgraded database
				// starts empty.
				dropTable(aCacheDB);
				createTable(aCacheDB);
			}
		}		
	}
	
	/**
	 * Call when OpenHelper call the onUpgrade event.
	 * @param aCacheDB if event called, it will have a database not null variable
	 * 				   not use the member variable mCacheDB, because the timing
	 * 				   is different. 
	 */
	public void onUpgradDB(SQLiteDatabase aCacheDB)
	{
		synchronized (this)
		{
			if (aCacheDB.isOpen())
			{				
				// An upgrade keeps no cached rows or thumbnails; both tables are dropped and
				// recreated.
				dropTable(aCacheDB);
				createTable(aCacheDB);
			}
		}		
	}
	
	/**
	 * Insert or update the data row of the url in database
	 * @param aUrl url string, original url to current data row.
	 * @param aDataId download Id of the file
	 * @param aFile original src file location
	 * @param aDisasmDir disassemble files location.
	 * @param aDelay loading delay
	 * @param aCreateTime date of create the file
	 * @return if success will return true
	 */
	public boolean putRow(String aUrl, String aDataId, File aFile, File aDisasmDir, int aDelay, String aCreateTime)
	{
		// The result is false only when an exception is thrown. It stays true when the database
		// could not be opened.
		boolean retSuccess = true;
		
		synchronized (this)
		{
			boolean doClose = openCacheDB();
						
			if (mCacheDB != null)
			{				
				// Declared outside the try, so the catch can close it when a statement throws.
				Cursor cur = null;
				try
				{
					cur = fetchRow(aUrl);
					
					if (cur != null) 
					{
						if (cur.getCount() > 0)
						{
							// Insert or update is keyed on url alone; an existing row is updated
							// in place.
							updateRow(aUrl, aDataId, aFile, aDisasmDir, aDelay, aCreateTime);						
						}
						else
						{
							insertRow(aUrl, aDataId, aFile, aDisasmDir, aDelay, aCreateTime);						
						}
						
						cur.close();
					}
					
				}
				catch(Exception ex)
				{
					// ERROR
					retSuccess = false;
					if (cur != null)
					{
						cur.close();
					}
				}
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}	
				
		return retSuccess;
	}	
	
	/**
	 * put a thumbnail to thumbnail's database.
	 * @param aDataId is common key in Download table and thumbnail table.
	 * @param aFile is a thumbnail image
	 * @return if success will return true
	 */
	public boolean putThumbnail(String aDataId, File aFile)
	{
		boolean retSuccess = true;
		
		synchronized (this)
		{
			boolean doClose = openCacheDB();
						
			if (mCacheDB != null)
			{				
				try
				{
					Cursor cur = fetchThumbnail(aDataId);
					
					if (cur != null) 
					{
						if (cur.getCount() > 0)
						{
							updateThumbnail(aDataId, aFile);						
						}
						else
						{
							insertThumbnail(aDataId, aFile);						
						}
					}
					
					cur.close();
					
				}
				catch(Exception ex)
				{					
					retSuccess = false;					
				}
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}	
		
		return retSuccess;
	}
	
	/**
	 * Setting the Delay length to row from url.
	 * @param aUrl original url to data row.
	 * @param aDelay delay of this file.
	 * @return if success will return true
	 */
	public boolean setRowDelay(String aUrl, int aDelay)
	{
		boolean retSuccess = true;
		
		synchronized (this)
		{
			boolean doClose = openCacheDB();
						
			if (mCacheDB != null)
			{				
				try
				{					
					// A url with no row changes nothing and still returns true.
					String queryString = "update snowcap_cache set "+
										  "delay ="+aDelay+
							 			  "  where url="+DatabaseUtils.sqlEscapeString(String.valueOf(aUrl))+";";
					mCacheDB.execSQL(queryString);		
					
				}
				catch(Exception ex)
				{					
					retSuccess = false;					
				}
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}	
		
		return retSuccess;
	}
	
	/**
	 * Setting the disamDir file location to data row to url.
	 * @param aUrl original url to data row.
	 * @param aDisasmDir the directory of the disassembled files.
	 * @return if success will return true
	 */
	public boolean setRowDisasmDir(String aUrl, File aDisasmDir)
	{
		boolean retSuccess = true;
		
		synchronized (this)
		{
			boolean doClose = openCacheDB();
						
			if (mCacheDB != null && aDisasmDir != null)
			{				
				try
				{
					// Nothing is written unless the directory exists, and the result is still true
					// in that case.
					if (aDisasmDir.exists() && aDisasmDir.isDirectory()) 
					{
						String queryString = "update snowcap_cache set "+
								  ((aDisasmDir != null) ? ("disasm_dir ="+DatabaseUtils.sqlEscapeString(aDisasmDir.getAbsolutePath())+" ") : ("")) +
					 			  " where url="+DatabaseUtils.sqlEscapeString(String.valueOf(aUrl))+";";
						mCacheDB.execSQL(queryString);		
					}					
				}
				catch(Exception ex)
				{					
					retSuccess = false;					
				}
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}	
		
		return retSuccess;
	}
	
	/**
	 * Setting the file location to data row to url.
	 * @param aUrl original url to data row.
	 * @param aFile the file's location.
	 * @return if success will return true
	 */
	public boolean setRowFile(String aUrl, File aFile)
	{
		boolean retSuccess = true;
		
		synchronized (this)
		{
			boolean doClose = openCacheDB();
						
			if (mCacheDB != null && aFile != null)
			{				
				try
				{
					// Nothing is written unless aFile is an existing regular file, and the result
					// is still true in that case.
					if (aFile.exists() && aFile.isFile()) 
					{
						String queryString = "update snowcap_cache set "+
											  ((aFile != null) ? ("file ="+DatabaseUtils.sqlEscapeString(aFile.getAbsolutePath())+" ") : ("")) +
								 			  " where url="+DatabaseUtils.sqlEscapeString(String.valueOf(aUrl))+";";
						mCacheDB.execSQL(queryString);							
					}
				}
				catch(Exception ex)
				{					
					retSuccess = false;					
				}
			}
			
			if (doClose) 
			{
				closeCacheDB();
			}			
		}	
		
		return retSuccess;
	}
	
	/**
	 * The fields are package-private and are filled only by getCacheRows.
	 */
	public class CacheRow 
	{
		String url;
		String data_id;
		String file;
		String disasm_dir;
		String create_time;
		int    delay;
		
		public CacheRow() 
		{		
			super();
		}	
	}
	
	/**
	 * Orders rows by create_time, newest first.
	 */
	public class CacheRowComparator implements Comparator<CacheRow>
	{
		public CacheRowComparator(){
			super();
		}

		@Override
		public int compare(CacheRow aRow1, CacheRow aRow2) 
		{
			int retValue = 0;
			
			if (aRow1 != null && aRow2  != null && 
			    aRow1 instanceof CacheRow && aRow2 instanceof CacheRow &&
			    aRow1.create_time != null && aRow2.create_time != null  			
			) 
			{
				int vCompare = aRow1.create_time.compareTo(aRow2.create_time);
				
				// The result is negated so that later create_time values sort first. For example,
				// if compareTo gives -3, the result is 3 and aRow1 goes after aRow2. Times compare
				// as plain text, so this holds only if create_time text sorts in time order. Rows
				// with a null create_time compare equal to everything.
				retValue = (-1) * vCompare;
			}
					
			return retValue;
		}
	}
	
	public class ThumbnailCacheRow {

		String data_id;	
		String thumbnail;	
		
		public ThumbnailCacheRow() {
			super();
		}
	}
}
