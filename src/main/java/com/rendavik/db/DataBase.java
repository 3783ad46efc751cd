package com.rendavik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class DataBase<T> {
	protected DBHelper dbhelper;
	/**表名*/
	protected String TABLE_NAME = "user";
	/**数据库对象*/
	protected SQLiteDatabase sqlitedabase = null;
    
    
	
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
			delete = sqlitedabase.delete(TABLE_NAME, whereValue, wherearg);
		} catch (Exception e) {
			return delete;
		}
		finally{
			sqlitedabase.close();
		}
		return delete;
	}
	
	/**
	 * @Title: updateRecord
	 * @Description: 更新方法体 
	 * @param cvalues
	 * @param whreClause
	 * @param whereArgs
	 */
	public void updateRecord(ContentValues cvalues,String whreClause,String[] whereArgs){
		try {
			getSQliteWritableDataBase();
			sqlitedabase.update(TABLE_NAME, cvalues, whreClause, whereArgs);
		} catch (Exception e) {
			return;
		}
		finally{
			sqlitedabase.close();
		}
	}
	
	/**
	 * @Title: getSQliteWritableDataBase
	 * @Description: 获取可以对数据库进行读写操作的数据库对象 
	 * @return SQLiteDatabase
	 */
	public SQLiteDatabase getSQliteWritableDataBase(){
		sqlitedabase = dbhelper.getWritableDatabase();
		return sqlitedabase;
	}
}
