/*
 * Backs up three preference stores and two database tables into one password-encrypted,
 * gzip-wrapped file, and restores them from it. Export writes one JSON object per line: an info
 * record naming a preference store or table and its fields, then one data record per entry. Import
 * reads the same lines back, clearing each target when its info record arrives and then writing
 * the following data rows into it. Both directions count records in operationCount to post
 * progress to a ProgressListener on the UI thread. Every failure stores a short code in lastError
 * and makes the public method return false.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.HtmlUtils;

public final class BackupManager {

	private Activity activity = null;

	private SQLiteDatabase database = null;

	/**
	 * Short code of the most recent failure, set by setError and reset to null at the start of
	 * each export or import; callers read it after a false result.
	 */
	public String lastError = null;

	/**
	 * Compiled insert for the current table, built by prepareTarget from the header's fields and
	 * reused for every following row until the next header or the end of the import.
	 */
	private SQLiteStatement insertStatement = null;

	/**
	 * Records read or written in the current operation; reportProgress uses it to decide when to
	 * post.
	 */
	private long operationCount;

	private String restoreTopic;
	private String backupTopic;

	ProgressListener listener;

	/**
	 * Takes the database from the activity's database manager once; if it is closed later, export
	 * and import return false without setting lastError.
	 */
	public BackupManager(final BaseActivity activity, final ProgressListener listener) {
		this.activity = activity;
		this.listener = listener;
		database = activity.getDatabaseManager().getDatabase();
		restoreTopic = activity.getString(R.string.topic_restore);
		backupTopic = activity.getString(R.string.topic_backup);
	}

	public static interface ProgressListener {
		public void onProgress(String message);
	}

	/**
	 * Writes the default store, then the two named stores, then tables mailsb and uflags, in that
	 * order. Text passes through the cipher first and the gzip stream second, so importFromFile
	 * must unwrap gzip before decrypting. Returns false on the first failed section, and whatever
	 * was already written stays in the file.
	 */
	public final boolean exportToFile(final String filename,
			final String password) {
		if (activity == null)
			return false;

		if (database == null)
			return false;

		if (!database.isOpen())
			return false;

		// Reset per call so progress numbering and lastError reflect only this export.
		operationCount = 0;
		lastError = null;

		OutputStreamWriter writer = null;

		try {
			writer = 
					new OutputStreamWriter(
					new CipherOutputStream(
					new GZIPOutputStream(
					new FileOutputStream(filename)),
					createCipher(password, true)));

			if (!exportPrefs(getPrefs("default"), "default", writer))
				return false;

			if (!exportPrefs(getPrefs("RomeoLivePrefs"), "RomeoLivePrefs", writer))
				return false;

			if (!exportPrefs(getPrefs("helper"), "helper", writer))
				return false;

			if (!exportTable("mailsb", writer)) {
				// exporting OLDMAILS FAILED!!!
				return false;
			}

			if (!exportTable("uflags", writer)) {
				// EXPORTING UFLAGS FAILED!!!
				return false;
			}

			// Closing here flushes the cipher's final block and the gzip trailer inside the try,
			// so their errors become exportEx; closeQuietly below covers the early-return and
			// exception paths.
			writer.close();
		} catch (Exception e) {
			setError("exportEx", e);
			return false;
		} finally {
			HtmlUtils.closeQuietly(writer);
		}

		return true;
	}

	/**
	 * Runs the whole restore inside one database transaction that is committed only when
	 * importStream returns true; otherwise every table change is rolled back. Preference stores
	 * are written through their own editors, so a store already cleared or filled before a failure
	 * keeps those changes.
	 */
	public final boolean importFromFile(final String filename,
			final String password) {
		if (activity == null)
			return false;

		if (database == null)
			return false;

		if (!database.isOpen())
			return false;

		operationCount = 0;
		lastError = null;
		
		boolean success = false;
		InputStream input = null;

		try {
			database.beginTransaction();
			success = importStream(input =
					new CipherInputStream(
					new GZIPInputStream(
					new FileInputStream(filename)),
					createCipher(password, false)));
		} catch (Exception e) {
			setError("importEx", e);
		}
		HtmlUtils.closeQuietly(input);

		// Still set only when importStream stopped early; it is closed before the transaction
		// ends.
		if (insertStatement != null) {
			HtmlUtils.logDebug(this, "something went wrong, closing cursor");
			insertStatement.close();
			insertStatement = null;
		}

		if (success) {
			HtmlUtils.logInfo(this, "commit database");
			database.setTransactionSuccessful();
		} else {
			HtmlUtils.logWarning(this, "rollback database");
		}

		// Runs on both paths; without setTransactionSuccessful the transaction rolls back.
		database.endTransaction();
		
		return success;
	}

	/*
	 * ============== import =============
	 */

	private boolean importStream(final InputStream stream) {

		// Reads records until the end marker from readRecord. An info record prepares its target
		// and becomes the context for the data records after it. A data record is accepted only
		// when its type pairs with the current info type: prefsrow with prefsinfo, or tablerow
		// with tableinfo. A file with no lines still succeeds: the first read returns the end
		// marker, the loop body finds neither key, and the next read ends the loop.
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		} catch (Exception e) {
			setError("importFromStream", e);
			reader = new BufferedReader(new InputStreamReader(stream));
		}

		// Empty until the first info record, so a data record before any header gets typeInfo ""
		// and fails as unmatchedRe_/prefsrow or unmatchedRe_/tablerow.
		JSONObject info = new JSONObject();
		JSONObject record = readRecord(reader);

		if (null == record) {
			return false;
		}

		while (null != record) {
			if (null != record.opt("info")) {
				info = record.optJSONObject("info");
				if (!prepareTarget(info))
					return false;
			}

			if (null != record.opt("data")) {
				final JSONObject data = record
						.optJSONObject("data");

				final String typeInfo = info.optString("type", "");
				final String typeData = data.optString("type", "");

				boolean ret;

				if (typeInfo.equals("prefsinfo") && typeData.equals("prefsrow")) {

					final String prefsName = info.optString("name", "");

					final JSONArray array = data.optJSONArray("data");

					// Rows hold [key, type name, value] as written by exportPrefs. Only the
					// Boolean, Integer and String type names are restored; any other name ends the
					// import with prefsWrongType.
					final String prefKey = array.optString(0);
					final String prefType = array.optString(1);

					SharedPreferences.Editor editor = getPrefs(prefsName).edit();
					if (prefType.equals("Boolean"))
						editor.putBoolean(prefKey, array.optBoolean(2));
					else if (prefType.equals("Integer"))
						editor.putInt(prefKey, array.optInt(2));
					else if (prefType.equals("String"))
						editor.putString(prefKey, array.optString(2, ""));
					else {
						setError("prefsWrongType", null);
						return false;
					}

					// Each row commits its own editor, so every preference record is written to
					// storage separately.
					ret = editor.commit();

					if (!ret) {
						setError("editorCommit", null);
						return false;
					}
				} else if (typeInfo.equals("tableinfo")
						&& typeData.equals("tablerow")) {
					ret = insertRow(info, data);
				} else {
					setError("unmatchedRe_" + typeInfo + "/" + typeData, null);
					return false;
				}

				if (!ret)
					return false;
			}

			// null here means a read or parse error already recorded by readRecord; the end marker
			// is a non-null object with an end key.
			record = readRecord(reader);
			if (null == record) {
				return false;
			} else {

				// end of data
				if (null != record.optString("end", null))
					record = null;
			}
		}

		if (insertStatement != null) {
			insertStatement.close();
			insertStatement = null;
		}
		
		HtmlUtils.closeQuietly(reader);

		return true;
	}

	/**
	 * "default" maps to the app-wide default store; any other name opens the private store of that
	 * name.
	 */
	private SharedPreferences getPrefs(final String prefName) {
		if (prefName.equals("default"))
			return PreferenceManager.getDefaultSharedPreferences(activity);
		else
			return activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	/**
	 * Clears the target named by an info record before its rows arrive and, for tables with
	 * fields, compiles the insert. Example: {type:tableinfo, name:uflags, fields:[a,b]} deletes
	 * all uflags rows and compiles insert into "uflags"("a","b") values(?,?). A header without
	 * fields, as exportTable writes for an empty table, only empties the table.
	 */
	private boolean prepareTarget(final JSONObject info) {
		final String dataType = info.optString("type", "");
		final String dataTarget = info.optString("name", "");

		// The previous table's statement is released before a new target replaces it.
		if (insertStatement != null) {
			insertStatement.close();
			insertStatement = null;
		}

		// A skip type or name leaves nothing cleared and no insert compiled.
		if (dataType.equals("skip") || dataTarget.equals("skip"))
			return true;

		boolean ret;

		if (dataType.equals("prefsinfo")) {
			// preferences
			// info must contain name, type

			boolean deleted;

			HtmlUtils.logDebug(this, "clearing prefs " + dataTarget);

			SharedPreferences.Editor editor = getPrefs(dataTarget).edit();
			editor.clear();
			deleted = editor.commit();

			if (!deleted) {
				setError("editorCommit", null);
				return false;
			}

			ret = true;

		} else if (dataType.equals("tableinfo")) {
			// table
			// info must contain name, type, optional fields

			HtmlUtils.logDebug(this, "clearing table " + dataTarget);

			try {
				database.execSQL("delete from " + quoteIdentifier(dataTarget));
			} catch (Exception e) {
				setError("delete" + dataTarget, null);
				return false;
			}

			// Restoring a table named mails also empties mailsb.
			if ("mails".equals(dataTarget))
				try {
					database.execSQL("delete from mailsb");
				} catch (Exception e) {
					setError("deleteOLDMAILS", null);
					return false;
				}

			final JSONArray fields = info.optJSONArray("fields");

			if (fields != null) {
				StringBuilder fieldNames = new StringBuilder();
				StringBuilder fieldPlaceholder = new StringBuilder();

				for (int i = 0; i < fields.length(); ++i) {
					if (fieldNames.length() != 0)
						fieldNames.append(',');

					if (fieldPlaceholder.length() != 0)
						fieldPlaceholder.append(',');

					fieldNames.append(quoteIdentifier(fields.optString(i)));
					fieldPlaceholder.append('?');
				}

				final StringBuilder sql = new StringBuilder();
				sql.append("insert into ").append(quoteIdentifier(dataTarget)).append('(')
						.append(fieldNames).append(") values(")
						.append(fieldPlaceholder).append(')');
				try {
					insertStatement = database.compileStatement(sql.toString());
				} catch (Exception e) {
				}

				if (insertStatement == null) {
					setError("noInsertStmt", null);
					return false;
				}
			}

			ret = true;
		} else {
			setError("processInfo", null);
			return false;
		}

		return ret;
	}

	/**
	 * Doubles embedded quotes and wraps the name in double quotes, so a"b becomes "a""b", which
	 * SQL reads back as the identifier a"b.
	 */
	private static String quoteIdentifier(final String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Binds each value as text, or as NULL where the JSON holds null, in header field order; array
	 * index i fills parameter i + 1 because statement parameters start at 1. executeInsert returns
	 * -1 when the row is rejected.
	 */
	private boolean insertRow(final JSONObject info, final JSONObject data) {
		final JSONArray fields = info.optJSONArray("fields");
		final JSONArray dataArray = data.optJSONArray("data");

		for (int i = 0; i < fields.length(); ++i) {
			if (dataArray.isNull(i))
				insertStatement.bindNull(i + 1);
			else
				insertStatement.bindString(i + 1, dataArray.optString(i));
		}

		if (insertStatement.executeInsert() == -1) {
			setError("execInsert", null);
			return false;
		}

		return true;
	}

	/**
	 * Returns the next line as JSON, a made-up {"end":"end"} object once the stream is exhausted,
	 * or null after a read or parse error. Every call, including the one that hits the end, counts
	 * toward progress.
	 */
	private JSONObject readRecord(final BufferedReader reader) {
		++operationCount;

		reportProgress(true);

		String line = null;
		try {
			line = reader.readLine();
		} catch (Exception e) {
			// a damaged or cut file is an error, not the end of the data
			setError("readLine", e);
			return null;
		}

		JSONObject ret = null;

		if (line != null) {
			try {
				ret = new JSONObject(line);
			} catch (Exception e) {
				ret = null;
				// A line that does not parse as JSON stops the import under this code.
				setError("illegalContentOrPassword", null);
			}
		} else {
			try {
				ret = new JSONObject();
				ret.put("end", "end");
			} catch (Exception e) {
				ret = null;
				setError("JSONfakeNull", null);
			}
		}

		return ret;
	}

	/*
	 * ============== export =============
	 */

	private Cipher createCipher(final String password, final boolean encrypt) {
		// Derives an AES key from the password with the named PBE algorithm and initialises the
		// cipher for the requested direction; export and import build it identically, so only the
		// same password restores a file. On any failure it returns null after recording
		// cipherCreate.
		final byte[] salt = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00 };

		Cipher cipher = null;

		try {
			final PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(),
					salt, 10, 32);

			final SecretKey key = SecretKeyFactory.getInstance(
					"PBEWITHSHA-256AND256BITAES-CBC-BC").generateSecret(
					pbeKeySpec);

			final PBEParameterSpec paramSpec = new PBEParameterSpec(salt, 10);

			cipher = Cipher.getInstance("PBEWITHSHA-256AND256BITAES-CBC-BC");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					key, paramSpec);
		} catch (Exception e) {
			setError("cipherCreate", e);
			cipher = null;
		}

		return cipher;
	}

	/**
	 * Wraps data under a single key, for example {"info":{...}} or {"data":{...}}, and writes it
	 * as one line, the unit readRecord reads back.
	 */
	private boolean writeRecord(final OutputStreamWriter stream,
			final String tag, final Object data) {
		JSONObject json;

		++operationCount;
		reportProgress(false);

		try {
			json = new JSONObject();
			json.put(tag, data);
			stream.write(json.toString());
			stream.write(System.getProperty("line.separator"));
		} catch (Exception e) {
			setError("streamWriteEx", e);
			return false;
		}

		return true;
	}

	/**
	 * Writes one info header, then one prefsrow record per key holding key, simple class name and
	 * value; a Boolean true entry named k becomes ["k","Boolean",true].
	 */
	private boolean exportPrefs(final SharedPreferences preferences,
			final String name, final OutputStreamWriter writer) {
		HtmlUtils.logDebug(this, "preparing export of " + name);

		JSONObject info = null;

		try {
			info = new JSONObject();
			info.put("type", "prefsinfo");
			info.put("name", name);

			JSONArray fields = new JSONArray();
			fields.put("key").put("type").put("value");
			info.put("fields", fields);

			if (!writeRecord(writer, "info", info))
				return false;
		} catch (Exception e) {
			setError("JSONwriteEx", e);
			return false;
		}

		final Map<String, ?> keys = preferences.getAll();
		final Set<String> set = keys.keySet();
		final Iterator<String> it = set.iterator();

		while (it.hasNext()) {
			final String key = it.next();

			try {
				final JSONObject record = new JSONObject();
				record.put("type", "prefsrow");
				record.put("name", name);

				JSONArray array = new JSONArray();

				array.put(key);
				array.put(keys.get(key).getClass().getSimpleName());
				array.put(keys.get(key));

				record.put("data", array);

				if (!writeRecord(writer, "data", record))
					return false;
			} catch (Exception e) {
				setError("JSONwriteEx", e);
				return false;
			}
		}

		HtmlUtils.logDebug(this, "exported rows: " + keys.size());

		return true;
	}

	private boolean exportTable(final String tableName,
			final OutputStreamWriter writer) {
		HtmlUtils.logDebug(this, "preparing export of " + tableName);

		// All columns of all rows are read; values leave as strings or null through getString, and
		// import binds them back as text.
		Cursor cursor = database.query(tableName, null, null, null, null, null, null);

		if (cursor == null) {
			setError("nullExportCursor", null);
			return false;
		}

		// table is empty, export only headline
		if (!cursor.moveToFirst() || cursor.getCount() == 0) {
			// The header written below has no fields, which tells prepareTarget to clear the table
			// without compiling an insert.
			cursor.close();
			try {
				JSONObject info = new JSONObject();
				info.put("type", "tableinfo");
				info.put("name", tableName);

				HtmlUtils.logDebug(this, "exported rows: none, table empty");

				return writeRecord(writer, "info", info);

			} catch (Exception e) {
				setError("EmptyTableToStream", e);
				return false;
			}
		}

		// table has entries
		JSONObject info;
		try {
			info = new JSONObject();
			info.put("type", "tableinfo");
			info.put("name", tableName);

			JSONArray fields = new JSONArray();
			for (int i = 0; i < cursor.getColumnCount(); ++i)
				fields.put(cursor.getColumnName(i));

			info.put("fields", fields);

			if (!writeRecord(writer, "info", info))
				return false;
		} catch (Exception e) {
			setError("TableHeadToStream", e);
			return false;
		}

		int rowCount = 0;

		// A do-while is used because moveToFirst already placed the cursor on the first row.
		do {

			try {
				JSONObject data = new JSONObject();
				data.put("type", "tablerow");
				data.put("name", tableName);

				JSONArray array = new JSONArray();

				for (int i = 0; i < cursor.getColumnCount(); ++i) {
					array.put(cursor.getString(i));
				}

				data.put("data", array);

				if (!writeRecord(writer, "data", data))
					return false;
			} catch (Exception e) {
				setError("TableRowToStream", e);
				return false;
			}

			++rowCount;
		} while (cursor.moveToNext());

		HtmlUtils.logDebug(this, "exported rows: " + rowCount + ", cursor rows: "
				+ cursor.getCount());

		try {
			cursor.close();
			cursor = null;
		} catch (Exception ignore) {
			cursor = null;
		}

		return true;
	}

	/**
	 * Posts only when operationCount is a multiple of 11, so the 11th and 22nd steps report and
	 * the message reads topic: 22 at the second. The text is built on the calling thread and
	 * delivered through runOnUiThread.
	 */
	private void reportProgress(final boolean restore) {
		if (listener == null || !(operationCount % 11 == 0))
			return;

		final StringBuilder message = new StringBuilder();

		message.append(restore ? restoreTopic : backupTopic);

		if (operationCount > 0)
			message.append(": ").append(operationCount);

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				listener.onProgress(message.toString());
			}
		});
	}

	/**
	 * Logs the code with its cause and keeps only the latest code in lastError, so a later error
	 * overwrites an earlier one.
	 */
	private void setError(final String error, final Exception cause) {
		HtmlUtils.logError(this, "Error: " + error, cause);
		lastError = error;
	}
}
