/*
 * Defines the local SQLite schema: a videos table holding metadata and stream URLs, plus tags and
 * positions tables that point back to a video through video_id, one row per tag.
 */
package ru.belmelia.belmelia.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBase extends SQLiteOpenHelper {
	
	public DataBase(Context context) {
		// Database file name and schema version 1; a null cursor factory makes SQLiteOpenHelper
		// use its default cursors.
		super(context, "SEODB", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table videos (video_id integer, title text, description text, duration text, favorite boolean, thumbnail_sq_url text, thumbnail_hq_url text, video_flash_url text, video_rtsp_url text);");
		db.execSQL("create table tags (video_id integer, tag text);");
		db.execSQL("create table positions (video_id integer, tag text, position text);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
