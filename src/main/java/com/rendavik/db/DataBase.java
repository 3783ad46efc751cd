package com.rendavik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class DataBase<T> {
	protected DBHelper dbhelper;
	/**表名*/
	protected String TABLE_NAME = "user";
	/**数据库对象*/
	protected SQLiteDatabase sqliteDatabase = null;
    
    
	
	public DataBase(Context context) {
		dbhelper = new DBHelper(context);
	}
	
	/**
	 * @Title: deleRecord
	 * @Description: 删除方法 
	 * @param whereValue
	 * @param wherearg
	 * @return int
	 */
	public int deleRecord(String whereValue,String[] wherearg){
		int delete = 0;
		try {
			getSQliteWritableDataBase();
			delete = sqliteDatabase.delete(TABLE_NAME, whereValue, wherearg);
		} catch (Exception e) {
			return delete;
		}
		finally{
			sqliteDatabase.close();
		}
		return delete;
	}
	
	/**
	 * @Title: updateRecord
	 * @Description: 更新方法体 
	 * @param cvalues
	 * @param whereClause
	 * @param whereArgs
	 */
	public void updateRecord(ContentValues cvalues,String whereClause,String[] whereArgs){
		try {
			getSQliteWritableDataBase();
			sqliteDatabase.update(TABLE_NAME, cvalues, whereClause, whereArgs);
		} catch (Exception e) {
			return;
		}
		finally{
			sqliteDatabase.close();
		}
	}
	
	/**
	 * @Title: getSQliteWritableDataBase
	 * @Description: 获取可以对数据库进行读写操作的数据库对象 
	 * @return SQLiteDatabase
	 */
	public SQLiteDatabase getSQliteWritableDataBase(){
		sqliteDatabase = dbhelper.getWritableDatabase();
		return sqliteDatabase;
	}
}
