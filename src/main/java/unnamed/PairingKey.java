/*
 * Holds one pairing key record (tag uid, key bytes, type, version, name and an optional date),
 * plus a static hex formatter that InformationDialog also uses for the serial number.
 */
package unnamed;

import android.util.Log;

import java.util.Date;

public class PairingKey
{
	private byte[] uid;
	private byte[] key;
	private int version;
	private int type;
	private String name;
	private Date date;

	public PairingKey(byte[] uid, byte[] key, int type, int version, String name)
	{
		this.uid = uid;
		this.key = key;
		this.type = type;
		this.version = version;
		this.name = name;
		// This constructor leaves the date null; the other one sets it and logs the uid in hex.
		this.date = null;
	}

	public PairingKey(byte[] uid, byte[] key, int type, int version, String name, Date date)
	{
		this.uid = uid;
		this.key = key;
		this.type = type;
		this.version = version;
		this.name = name;
		this.date = date;
		Log.d(getClass().getSimpleName(), "uid : " + toHex(uid));
	}

	public static String toHex(byte[] aData)
	{
		if (aData == null)
		{
			return null;
		}
		StringBuilder aStringBuilder = new StringBuilder();

		for (byte aByte : aData)
		{
			// %02x on a byte prints its unsigned value, so (byte) 0xFF gives "ff" and 0x05 gives
			// "05".
			aStringBuilder.append(String.format("%02x", aByte));
		}

		return aStringBuilder.toString();
	}

	public byte[] getUid()
	{
		return uid;
	}

	public Date getDate()
	{
		return date;
	}

	public byte[] getKey()
	{
		return key;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return type;
	}

	public int getVersion()
	{
		return version;
	}

	@Override
	public String toString()
	{
		try
		{
			return new StringBuilder().append("PairingKeyEviKey{").append("uid='").append(HexUtil.dumpHex(uid)).append('\'').append(", key=").append(new String(key)).append(", ").append(HexUtil.dumpHex(key)).append(", version=").append(version).append(", type=")
					.append(type).append(", name=").append(name).append(", date=").append(date).append('}').toString();
		} catch (Exception e)
		{
			Log.e(getClass().getSimpleName(), "Exception", e);
			// An empty string is returned if building fails, for example when key is null and new
			// String(key) throws.
			return "";
		}
	}
}
