/*
 * Opens messages.db at schema version 1 and creates its two tables the first time it is opened.
 */
package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: mailsb holds the thread messages, uflags the flags set per user.
 */
public final class DatabaseManager extends SQLiteOpenHelper {

  public DatabaseManager(Context context) {
    super(context, "messages.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("create table mailsb (_id integer primary key autoincrement, msgid integer, partner integer,"
               + " outgoing integer, text text, time integer, locked integer default 0,"
               + " read integer default 0, modified integer default 0)");
    // The composite primary key allows one value per user and flag, so a replacing insert
    // overwrites the earlier value.
    db.execSQL("create table uflags (userid integer, flag integer, value integer, primary key (userid, flag))");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public SQLiteDatabase getDatabase() {
    // Opens the database on first use, running onCreate if the file is new.
    return getWritableDatabase();
  }
}
