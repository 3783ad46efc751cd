/*
 * Opens the SQLite file behind the user table through SQLiteOpenHelper, creating the table the
 * first time the file is created and leaving its schema unchanged on upgrade.
 */
package com.rendavik.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper{

	Context mContext;
	public DBHelper(Context context) {
		// The fixed file name and version 2 are what SQLiteOpenHelper checks: a new file triggers
		// onCreate, and a file stored with a lower version triggers onUpgrade.
		this(context, "cjdao.db", null, 2);
		this.mContext = context;
	}
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds nine text columns with no primary key or constraints, so nothing at the table
		// level prevents duplicate rows.
		StringBuilder builder = new StringBuilder();
		builder.append("Create table user(");
		
		builder.append("password");
		builder.append(" varchar(40),");
		
		builder.append("phone");
		builder.append(" varchar(40),");
		
		builder.append("userId");
		builder.append(" varchar(40),");
		
		builder.append("userName");
		builder.append(" varchar(40),");
		
		builder.append("headPic");
		builder.append(" varchar(40),");
		
		builder.append("email");
		builder.append(" varchar(40),");
		
		builder.append("inviteCode");
		builder.append(" varchar(40),");
		
		builder.append("introduce");
		builder.append(" varchar(100),");
		
		builder.append("address");
		builder.append(" varchar(40)");
		
		builder.append(")");
		
		db.execSQL(builder.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs, so a file created at an older version keeps its existing columns.
		Log.i("appdev", "-------- onUpgrade --------");
	}

	
}
