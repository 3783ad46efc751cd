/*
 * Reads and writes rows of the user table as user objects. Each call opens a writable database
 * from the shared DBHelper and keeps it in the inherited sqliteDatabase field. insertRecord first
 * loads every row through getRecordList and inserts only when no stored phone equals the new one.
 * Because getRecordList closes the database it opened, insertRecord opens a fresh one before
 * inserting.
 */
package com.rendavik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rendavik.model.user;
import com.rendavik.util.MyUtils;

import java.util.ArrayList;
import java.util.List;

public class UserDao extends DataBase<user>{
	
	public UserDao(Context context) {
		super(context);
		this.TABLE_NAME = "user";
	}	
	
    /**
     * Unlike the base version, this has no try/finally, so an exception from delete reaches the
     * caller.
     */
    @Override
    public int deleRecord(String whereValue,String[] wherearg){
		sqliteDatabase = dbhelper.getWritableDatabase();
		int delete = sqliteDatabase.delete(TABLE_NAME, whereValue, wherearg);
		sqliteDatabase.close();
		return delete;
	}
    
    @Override
    public void updateRecord(ContentValues cvalues,String whereClause,String[] whereArgs){
    	try {
    		sqliteDatabase = dbhelper.getWritableDatabase();
			sqliteDatabase.update(TABLE_NAME, cvalues, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			sqliteDatabase.close();
		}
	}
    
    /**
     * @Title: insertRecord
     * @Description: 插入记录，已存在相同手机号的记录时不插入
     * @param onerecord    
     */
    public void insertRecord(user onerecord){
    	try {
			ContentValues c = new ContentValues();
			// Each field goes through MyUtils.EncString before it is stored, and the duplicate
			// check below compares against this encoded phone. The address column is not put, so
			// it stays null in inserted rows.
			String userId = MyUtils.EncString(onerecord.getUserId());
			String password = MyUtils.EncString(onerecord.getPassword());
			String phone = MyUtils.EncString(onerecord.getPhone());
			String userName = MyUtils.EncString(onerecord.getUserName());
			String headPic = MyUtils.EncString(onerecord.getHeadPic());
			String email =  MyUtils.EncString(onerecord.getEmail());
			String introduce =  MyUtils.EncString(onerecord.getIntroduce());
			String inviteCode =  MyUtils.EncString(onerecord.getInviteCode());
			c.put("userId", userId);
			c.put("password", password);
			c.put("phone",phone);
			c.put("userName",userName);
			c.put("headPic", headPic);
			c.put("email",email);
			c.put("introduce",introduce);
			c.put("inviteCode",inviteCode);
			// With all arguments null, this fetches every row, unsorted and unlimited.
			List<user> list = getRecordList(null,null  , null, null, null, null);
			if(list == null || list.size() == 0){
				sqliteDatabase = dbhelper.getWritableDatabase();
				sqliteDatabase.insert(TABLE_NAME, null, c);
			}else{
				boolean iscontain = false;
				String mobilePhoneStr = null;
				// The loop keeps scanning after a match; iscontain only records whether any stored
				// phone equals the new one.
				for(int i = 0;i < list.size();i++){
					mobilePhoneStr = (list.get(i)).getPhone();
					if(mobilePhoneStr.equals(phone)){
						iscontain = true;
					}
				}
				if(!iscontain){
					sqliteDatabase = dbhelper.getWritableDatabase();
					sqliteDatabase.insert(TABLE_NAME, null, c);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			sqliteDatabase.close();
		}
    }
    
   
    
    /**
     * Null columns select every column, and each cursor row becomes a user through its Cursor
     * constructor. An empty table yields an empty list, not null.
     */
    public List<user> getRecordList(String selection, String[] selectionArgs,
	         String groupBy, String having, String orderBy,String limit) throws Exception{
		sqliteDatabase = dbhelper.getWritableDatabase();
		List<user> list = new ArrayList<user>();
		Cursor c = sqliteDatabase.query(TABLE_NAME, null, selection, selectionArgs, groupBy, having, orderBy, limit);
			while(c.moveToNext()){
				list.add(new user(c));
			}
		c.close();
		sqliteDatabase.close();
		return list;
	}
    
    /**
     * Returns the first matching row as a user, or null when the query finds none.
     */
    public user  getRecord(String selection, String[] selectionArgs,
	         String groupBy, String having, String orderBy) throws Exception{
    	sqliteDatabase = dbhelper.getWritableDatabase();
    	Cursor c = sqliteDatabase.query(TABLE_NAME, null, selection,
				selectionArgs, groupBy, having, orderBy);
    	user u = null;
	   if (c.moveToNext()) {
		   u = new user(c);
	   }
	   c.close();
	   return u;
    }	

}
