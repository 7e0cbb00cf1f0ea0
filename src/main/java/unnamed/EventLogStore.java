/*
 * Keeps a rolling log of events in the eventslog table, capped at 100 rows. Each event's uid is
 * stored only as a Base64 HMAC-SHA1 keyed with the device id, so deleteEvent hashes the given uid
 * the same way to match rows. Each of insertEvent, deleteEvent, loadEvents and size calls
 * ensureOpen before use and closes the database in finally, so these calls stand alone and may run
 * in any order.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EventLogStore extends DatabaseHelper
{
	private Context context;
	/**
	 * Row cap; once size() reaches it, insertEvent overwrites the oldest row instead of adding
	 * one.
	 */
	private static final int maxLength = 100;

	public EventLogStore(Context context)
	{
		super(context);
		this.context = context;

		database = openDatabase();
	}

	/**
	 * Returns an empty string if the MAC cannot be built, so a failed hash is stored or matched as
	 * that empty string.
	 */
	private String computeHmacBase64(byte[] aData)
	{
		String aDeviceId = DeviceId.getDeviceId(context);
		try
		{
			SecretKeySpec aSecretKeySpec = new SecretKeySpec(aDeviceId.getBytes(), "HmacSHA1");

			Mac aMac = Mac.getInstance("HmacSHA1");
			aMac.init(aSecretKeySpec);
			return Base64.encodeToString(aMac.doFinal(aData), Config.base64Flags);
		} catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	public void insertEvent(EventEntry event)
	{
		try
		{
			SQLiteStatement aStatement;
			ensureOpen();
			if(this.size() >= maxLength)
			{
				//si la table est pleine, écraser l'entrée la plus ancienne
				//size() ferme la base : la rouvrir
				ensureOpen();
				// The row with the smallest date is overwritten; if several rows share that date,
				// all of them are.
				aStatement = database.compileStatement("UPDATE eventslog SET uid=? ,type=? ,date=? ,long=? ,lat=? WHERE date = ( SELECT MIN(date) FROM eventslog );");
				aStatement.clearBindings();
				aStatement.bindString(1, computeHmacBase64(event.getUid()));
				aStatement.bindLong(2, event.getType());
				// The stored date is the insertion time, not a time taken from the event.
				aStatement.bindLong(3, System.currentTimeMillis());
				aStatement.bindDouble(4, event.getLongitude());
				aStatement.bindDouble(5, event.getLatitude());
			}
			else
			{
				ensureOpen();
				aStatement = database.compileStatement("INSERT INTO eventslog VALUES (null, ?, ?, ?, ?, ?)");
				aStatement.clearBindings();
				aStatement.bindString(1, computeHmacBase64(event.getUid()));
				aStatement.bindLong(2, event.getType());
				aStatement.bindLong(3, System.currentTimeMillis());
				aStatement.bindDouble(4, event.getLongitude());
				aStatement.bindDouble(5, event.getLatitude());
			}
			aStatement.executeInsert();
		}
		catch (Exception e)
		{
			Log.e(getClass().getSimpleName(), "Exception", e);
		}
		finally
		{
			database.close();
		}
	}

	public void deleteEvent(byte[] uid)
	{
		try
		{
			ensureOpen();
			database.delete("eventslog", "uid = ?", new String[] { computeHmacBase64(uid) });
		}
		catch (Exception e)
		{
			Log.e(getClass().getSimpleName(), "Exception", e);
		}
		finally
		{
			database.close();
		}
	}

	public ArrayList<EventEntry> loadEvents()
	{
		Cursor aCursor;
		ArrayList<EventEntry> aEvents = null;
		try
		{
			ensureOpen();
			aCursor = database.rawQuery("SELECT * FROM eventslog ORDER BY date DESC ;", new String[] {});

			if (aCursor.getCount() > 0)
			{
				aEvents = new ArrayList<>(aCursor.getCount());
				while (aCursor.moveToNext())
				{
					// Column 1 holds the Base64 HMAC, so aUid is the 20-byte digest rather than
					// the uid first inserted.
					byte[] aUid = Base64.decode(aCursor.getString(1), Config.base64Flags);
					// Columns are 0 row id, 1 uid hash, 2 type, 3 date, 4 longitude, 5 latitude;
					// rows arrive newest first.
					aEvents.add(new EventEntry(aUid, aCursor.getInt(2), aCursor.getDouble(4), aCursor.getDouble(5), new Date(aCursor.getLong(3))));
				}
			}
			aCursor.close();
		}
		catch (Exception e)
		{
			Log.e(getClass().getSimpleName(), "Exception", e);

		}
		finally
		{
			database.close();
		}
		// Null, not an empty list, when the table is empty or the query fails.
		return aEvents;
	}

	public int size()
	{
		Cursor aCursor = null;
		int aNumberElement = 0;
		try
		{
			ensureOpen();
			aCursor = database.rawQuery("SELECT * FROM eventslog", null);
			aNumberElement = aCursor.getCount();
			aCursor.close();
		}
		catch (Exception e)
		{
			Log.e(getClass().getSimpleName(), "Exception", e);
		}
		finally
		{
			if (null != aCursor)
			{
				aCursor.close();
			}
			database.close();
		}
		// Returns 0 if the query fails, which sends insertEvent down its plain insert branch.
		return aNumberElement;
	}
}
