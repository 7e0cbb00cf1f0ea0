/*
 * Stores pairing keys in the pkeys table, one row per insert. Rows are found by a Base64 HMAC-SHA1
 * of the uid keyed with the device id, and the key itself is stored encrypted by an AesCipher
 * built from the uid, so decrypting it in findPairingKey needs the raw uid. Each query method
 * calls ensureOpen before use and closes the database in finally, so calls are independent.
 * Failures are logged and turned into null, false, 0 or no effect rather than thrown.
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

public class PairingKeyStore extends DatabaseHelper {
    private Context context;

    public PairingKeyStore(Context context) {
        super(context);
        this.context = context;

        database = openDatabase();
    }

    /**
     * Same HMAC as computeHmacBase64 but returned as raw 20 bytes, or null on failure, and
     * callable without an instance.
     */
    public static byte[] computeHmac(Context context, byte[] aData) {
        String aDeviceId = DeviceId.getDeviceId(context);
        try {
            SecretKeySpec aSecretKeySpec = new SecretKeySpec(aDeviceId.getBytes(), "HmacSHA1");

            Mac aMac = Mac.getInstance("HmacSHA1");
            aMac.init(aSecretKeySpec);
            return aMac.doFinal(aData);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the cipher with iv as its second argument, the same place findPairingKey passes the
     * uid; returns null if decryption throws.
     */
    public static byte[] decryptKey(byte[] iv, byte[] aData) {
        try {
            AesCipher aAesCipher = new AesCipher(KeySize.AES256, iv, true);
            return aAesCipher.decrypt(aData);

        } catch (Exception e) {
            Log.e(PairingKeyStore.class.getSimpleName(), "Exception", e);
        }
        return null;
    }

    /**
     * Returns an empty string if the MAC fails, so lookups then match only rows whose hash also
     * failed.
     */
    private String computeHmacBase64(byte[] aData) {
        String aDeviceId = DeviceId.getDeviceId(context);
        try {
            SecretKeySpec aSecretKeySpec = new SecretKeySpec(aDeviceId.getBytes(), "HmacSHA1");

            Mac aMac = Mac.getInstance("HmacSHA1");
            aMac.init(aSecretKeySpec);
            return Base64.encodeToString(aMac.doFinal(aData), Config.base64Flags);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public PairingKey findPairingKey(byte[] uid) {
        Cursor aCursor = null;
        PairingKey aPairingKey = null;
        try {
            ensureOpen();
            // Table columns are 0 row id, 1 uid hash, 2 encrypted key, 3 type, 4 version, 5 date,
            // 6 pname.
            aCursor = database.rawQuery("SELECT * FROM pkeys WHERE uid = ?", new String[]{
                    computeHmacBase64(uid)});
            if (aCursor.getCount() > 0) {
                // Only the first matching row is read; further rows for the same uid are ignored.
                aCursor.moveToFirst();
                byte[] key = aCursor.getBlob(2);
                // The cipher is built exactly as in insertKey, with the raw uid, so the blob
                // written there can be reversed here.
                AesCipher aAesCipher = new AesCipher(KeySize.AES256, uid, true);
                byte[] pin = aAesCipher.decrypt(key);
                aPairingKey = new PairingKey(uid, pin, aCursor.getInt(3), aCursor.getInt(4), aCursor.getString(6), new Date(aCursor.getLong(5)));
            }
            aCursor.close();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        } finally {
            if (aCursor != null) {
                aCursor.close();
            }
            database.close();
        }
        // Null when the uid has no row or when reading or decryption throws.
        return aPairingKey;
    }

    public void insertKey(PairingKey pairingKey) {
        try {
            // Does not check hasKey first, so a uid already present gets a second row unless the
            // schema forbids it.
            ensureOpen();
            AesCipher aAesCipher = new AesCipher(KeySize.AES256, pairingKey.getUid(), true);
            byte[] aWrappedKey = aAesCipher.encrypt(pairingKey.getKey());

            SQLiteStatement aStatement = database.compileStatement("INSERT INTO pkeys VALUES (null, ?, ?, ?, ?, ?,?)");
            aStatement.clearBindings();
            aStatement.bindString(1, computeHmacBase64(pairingKey.getUid()));
            aStatement.bindBlob(2, aWrappedKey);
            aStatement.bindLong(3, pairingKey.getType());
            aStatement.bindLong(4,pairingKey.getVersion());
            // The stored date is the insertion time, read back later as the PairingKey date.
            aStatement.bindLong(5, System.currentTimeMillis());
            aStatement.bindString(6, pairingKey.getName());

            aStatement.executeInsert();
            aStatement.close();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        } finally {
            database.close();
        }
    }

    public void renameKey(byte[] uid, String newName)
    {
        try
        {
            ensureOpen();
            SQLiteStatement aStatement = database.compileStatement("UPDATE pkeys SET pname=? WHERE uid=?");
            aStatement.clearBindings();
            aStatement.bindString(1, newName);
            aStatement.bindString(2,computeHmacBase64(uid));
            // Renames every row whose uid hash matches; no row changes if the uid is unknown.
            aStatement.executeUpdateDelete();
            aStatement.close();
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

    public boolean hasKey(byte[] uid) {
        // A null uid short-circuits to false without touching the database.
        if (uid == null) {
            return false;
        }
        Cursor aCursor = null;
        boolean aPairingStatus = false;
        try {
            ensureOpen();
            aCursor = database.rawQuery("SELECT * FROM pkeys WHERE uid = ?", new String[]{
                    computeHmacBase64(uid)});
            if (aCursor.getCount() > 0) {
                aPairingStatus = true;
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        } finally {
            if (aCursor != null) {
                aCursor.close();
            }
            database.close();
        }
        return aPairingStatus;
    }

    public void deleteKey(byte[] uid) {
        try {
            ensureOpen();
            // Removes every row stored for this uid.
            database.delete("pkeys", "uid = ?", new String[]{
                    computeHmacBase64(uid)});
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        } finally {
            database.close();
        }
    }

    public ArrayList<PairingKey> loadKeys() {
        Cursor aCursor;
        ArrayList<PairingKey> aPairingKeys = null;
        try {
            ensureOpen();
            aCursor = database.rawQuery("SELECT * FROM pkeys ;", new String[]{});

            if (aCursor.getCount() > 0) {
                aPairingKeys = new ArrayList<>(aCursor.getCount());
                while (aCursor.moveToNext()) {
                    // Unlike findPairingKey, this passes the stored values through: aUid is the
                    // decoded 20-byte hash and the key stays encrypted.
                    byte[] aUid = Base64.decode(aCursor.getString(1), Config.base64Flags);
                    aPairingKeys.add(new PairingKey(aUid, aCursor.getBlob(2), aCursor.getInt(3),aCursor.getInt(4),aCursor.getString(6), new Date(aCursor.getLong(5))));

                    Log.d("test", "*********************** : " + aCursor.getLong(5));
                    Log.d("test", "*********************** : " + (new Date(aCursor.getLong(5))).toString());

                }
            }
            aCursor.close();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        } finally {
            database.close();
        }
        // Null, not an empty list, when the table is empty or the query fails.
        return aPairingKeys;
    }

    public int size() {
        Cursor aCursor = null;
        int aNumberElement = 0;
        try {
            ensureOpen();
            aCursor = database.rawQuery("SELECT * FROM pkeys", null);
            aNumberElement = aCursor.getCount();
            aCursor.close();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        } finally {
            if (null != aCursor) {
                aCursor.close();
            }
            database.close();
        }
        // Counts all rows by loading them into a cursor; returns 0 if the query fails.
        return aNumberElement;
    }
}
