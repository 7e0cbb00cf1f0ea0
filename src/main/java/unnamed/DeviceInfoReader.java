/*
 * Reads a set of status values from an NFC device and shows them once the read ends. onPreExecute
 * loads a pairing key for the tag and opens a progress dialog. readDevice then runs on the
 * background thread: it authenticates with that key and sends one command after another, decoding
 * each reply into the info map keyed by DeviceInfoField. Every reply is stored in the shared
 * response field, and any failed reply stops the sequence, so at completion that field tells
 * finishRead and showResult whether the whole read worked. Each successful step publishes
 * progress, which the UI thread turns into one step of the dialog's bar.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import fmt.NFC.ApduUtil;
import fmt.NFC.CardTransport;
import fmt.NFC.DataDevice;
import fmt.evikey.R;
import fmt.evikey.activity.ActivityCallbacks;
import fmt.evikey.activity.MainBisActivity;

import unnamed.AuthState.AuthStep;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs once per instance, like any AsyncTask. The fields below carry state from onPreExecute
 * through readDevice to finishRead.
 */
public class DeviceInfoReader extends AsyncTask<Void, Integer, Void> {
	private DataDevice dataDevice;
	private ActivityCallbacks callbacks;
	private Context context;
	/**
	 * Set in onPreExecute when no usable key was found. readDevice then does nothing and leaves
	 * response null, so the result is the error toast.
	 */
	private boolean cancelled;
	/**
	 * Count of progress steps shown so far. It is raised only on the UI thread.
	 */
	private int progress;
	private static String TAG = "nl";
	/**
	 * response holds the last reply from the device and stays null until the first transmit.
	 * authKey is replaced by the stored key in onPreExecute before any use.
	 */
	private byte[] response,authKey = new byte[4];
	/**
	 * Created only once a stored key exists. readDevice relies on its cancelled check to avoid
	 * touching this map when it is null.
	 */
	private Map<Enum, Object> info;
	private byte[] storedKey;
	/**
	 * Passed with authKey to the authenticating transmit call in readDevice.
	 */
	private byte mode = 2;
	/**
	 * Turns a 6-byte or 4-byte duration into text. With 6 bytes, the first two give a day count
	 * (first byte times 256) and the last four give seconds, weighted 256^3 down to 1. Any other
	 * length reads only data[0] to data[3] as seconds. Each byte goes through toHex with two
	 * digits and then decodeBcd before its weight is applied.
	 */
	private String formatDuration(byte[] data){
		int days=0, hours=0,minutes=0, seconds=0;
		final int SEC_MIN = 60;
		final int SEC_HOUR = SEC_MIN*60;
		final int DAY_MONTH = 30;
		
		if (data.length == 6){
			seconds += ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned(data[2]),2))
								   *256*256*256;
			seconds += ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned(data[3]),2))
					   				*256*256;
			seconds += ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned(data[4]),2))
							*256;
			seconds += ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned(data[5]),2));
			
			days += ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned(data[0]),2))
					*256;
			days += ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned(data[1]),2));
		}
		else{
			seconds += ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned(data[0]),2))
							*256*256*256;
			seconds += ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned(data[1]),2))
							*256*256;
			seconds += ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned(data[2]),2))
							*256;
			seconds += ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned(data[3]),2));
		}
		
		// Days are split into 30-day months, and hours are never folded into days. Example: days
		// 45 and seconds 3725 give m 1, days 15, h 1, mn 2 and s 5, printed as 1 month 15 day 1
		// hour 2 minute 5 second with the unit words taken from resources.
		int m = days/DAY_MONTH;
		days -= m*DAY_MONTH;
		
		int h = seconds/SEC_HOUR;
		seconds -= h*SEC_HOUR;
		int mn = seconds/SEC_MIN;
		int s = seconds - mn*SEC_MIN;
		StringBuilder builder = new StringBuilder();
		if (m != 0)
			builder.append(String.valueOf(m)+" "+
					 context.getResources().getString(R.string.tmMonth)+" ");
		// A unit is printed when it or any larger unit is nonzero, so zeros appear only after the
		// first nonzero unit. When everything is zero, only the seconds remain. The single |
		// evaluates every test, which gives the same result here.
		if (m != 0|days != 0)
			builder.append(String.valueOf(days)+" "+
					context.getResources().getString(R.string.tmDay)+" ");
		if (m != 0|days != 0|h != 0)
			builder.append(String.valueOf(h)+" "+
					context.getResources().getString(R.string.tmHour)+" ");
		if (m != 0|days != 0|h != 0|mn != 0)
			builder.append(String.valueOf(mn)+" "+
					context.getResources().getString(R.string.tmMinute)+" ");
			// This line is not under the if above: the seconds are always appended, and the string
			// always ends with a space.
			builder.append(String.valueOf(s)+" "+
					context.getResources().getString(R.string.tmSecond)+" ");
		return builder.toString();
	}
	
	/**
	 * Reads the outcome from the last reply left in response. readDevice returns early on any
	 * failed reply, so status 0x00 here means every step succeeded. Any other status, 0x01
	 * included, and a null reply all fall through to the error toast.
	 */
	private void showResult(){
		if (response != null){
			if (response[0] == 0x00){
				MessageToaster.success(context, context.getString(R.string.NFCreadCompled), Toast.LENGTH_SHORT)
	            .show();
				// The info dialog is shown only from MainBisActivity. From any other activity, the
				// success toast is all the user sees.
				if (callbacks.getActivity() instanceof MainBisActivity){
					Log.d(TAG,"DisplayListEventsKeyActivity : "+HexUtil.dumpHex(dataDevice.getTag().getId()));
					((MainBisActivity) callbacks.getActivity()).showInformationDialog(this.info);
				}
				return;
			}
			if (response[0] == 0x01){
			}
		}
		MessageToaster.error(context, context.getString(R.string.NFCreadError),
				Toast.LENGTH_SHORT)
    	.show();
	}
	
	/**
	 * Takes the data device and the activity from callbacks once, at construction. That activity
	 * serves as the context for resources and toasts.
	 */
	public DeviceInfoReader(ActivityCallbacks callbacks) {
		this.dataDevice = callbacks.getDataDevice();
		this.callbacks = callbacks;
		this.context = callbacks.getActivity();
	}
	/**
	 * Each step builds a command with buildCommand, sends it and checks for status 0x00 at
	 * response[0]. It then publishes one progress step and decodes fields from fixed offsets. A
	 * null reply or a non-zero status returns at once, leaving in info the values read so far.
	 */
	protected Void readDevice(Void... unused){
		
		if (cancelled)
			return null;
		
		int j = 0;
		// Authentication is sent up to five times and stops at the first reply whose status is
		// 0x00.
		do{
			Log.d(TAG,HexUtil.dumpHex(authKey));
			response = CardTransport.transmit(this.dataDevice.getTag(), mode, authKey, this.dataDevice);
			j++;
		}while (j < 5 && (response == null || response[0] != 0x00));
		// Published whether or not authentication worked. updateProgress ignores the value 10.
		publishProgress(10);
		//Check response.
		if (response == null || response[0] != 0x00){
			return null;
		}
		
		// The serial number is the tag id dumped as hex, not a value read from the device.
		info.put( DeviceInfoField.SN, HexUtil.dumpHex(this.dataDevice.getTag().getId()));
		
		// Evikey version
		byte[] apdu =  ApduUtil.buildCommand("0049", this.dataDevice);
		response = CardTransport.transmit(this.dataDevice.getTag(), apdu, this.dataDevice);
		//Check response code.
		if (response == null || response[0] != 0x00){
			return null;
		}
		
		publishProgress(0);
		// The version is asked for with 004A only when byte 3 of the 0049 reply is 0x03. Otherwise
		// VERSION is stored as null.
		if (response[3] == 0x03){
			apdu =  ApduUtil.buildCommand("004A", this.dataDevice);
			response = CardTransport.transmit(this.dataDevice.getTag(), apdu, this.dataDevice);
			//Check response code.
			if (response == null || response[0] != 0x00){
				return null;
			}
			// Byte 4 picks the major version and, for 0x04, byte 2 picks the minor one. Any other
			// combination puts no VERSION entry at all, which reads back from the map as null,
			// just as the else branch does.
			if (response[3] == 0x00 && response[4] == 0x01){
				info.put( DeviceInfoField.VERSION, "1.0");
			}
			else if (response[3] == 0x00 && response[4] == 0x02){
				info.put( DeviceInfoField.VERSION, "2.0");
			}
			else if (response[3] == 0x00 && response[4] == 0x04){
				if (response[2] == 0x04)
					info.put( DeviceInfoField.VERSION, "4.2");
				else if (response[2] == 0x06)
					info.put( DeviceInfoField.VERSION, "4.4");
				else
					info.put( DeviceInfoField.VERSION, "4.0");
			}
		}
		else{
			info.put( DeviceInfoField.VERSION, null);
		}
		
		// Evikey Name
		apdu =  ApduUtil.buildCommand("0046", this.dataDevice);
		response = CardTransport.transmit(this.dataDevice.getTag(), apdu, (byte) 0x03,this.dataDevice);
		//Check response code.
		if (response == null || response[0] != 0x00){
			return null;
		}
		publishProgress(0);
		// Every byte after the status becomes one character from 0 to 255, so any padding the
		// device sends becomes part of the name.
		String evkName = "";
		for (int i = 1; i < response.length; i++)
			evkName += (char) (response[i] & 0xFF);
		info.put(DeviceInfoField.NAME , evkName);
		
		// LED
		apdu =  ApduUtil.buildCommand("0045", this.dataDevice);
		response = CardTransport.transmit(this.dataDevice.getTag(), apdu, this.dataDevice);
		//Check response code.
		if (response == null || response[0] != 0x00){
			return null;
		}
		// In the 0045 reply, bytes 1 and 2 choose the two LED colours, byte 3 holds the PIN and
		// IEMI flags, and byte 4 holds the security level. Colour codes 1 to 7 map to distinct
		// colours; 0, 8, negative bytes and any other value give Space_Black.
		publishProgress(0);
		//led1
		switch (response[1]){
		//default = SPACE_BLACK
		default: info.put(DeviceInfoField.LED1,context.getResources().getColor(R.color.Space_Black));
				 break;
		case 1:  info.put(DeviceInfoField.LED1,context.getResources().getColor(R.color.Lava_red));
		 		 break;
		case 2:  info.put(DeviceInfoField.LED1,context.getResources().getColor(R.color.green_light));
		 		 break;
		case 3:  info.put(DeviceInfoField.LED1,context.getResources().getColor(R.color.Ocean_blue));		
				 break;
		case 4:  info.put(DeviceInfoField.LED1,context.getResources().getColor(R.color.Yellow));			
				 break;
		case 5:  info.put(DeviceInfoField.LED1,context.getResources().getColor(R.color.pink_light));	
				 break;
		case 6:  info.put(DeviceInfoField.LED1,context.getResources().getColor(R.color.swipe_sky_blue));
				 break;
		case 7:  info.put(DeviceInfoField.LED1,context.getResources().getColor(R.color.Snow_white));	
				 break;
		case 8:  info.put(DeviceInfoField.LED1,context.getResources().getColor(R.color.Space_Black));	
				 break;
		}
				
		//led2
		switch (response[2]){
		//default = SPACE_BLACK
		default: info.put(DeviceInfoField.LED2, context.getResources().getColor(R.color.Space_Black));
				break;
		case 1:  info.put(DeviceInfoField.LED2, context.getResources().getColor(R.color.Lava_red));
				 break;
		case 2:  info.put(DeviceInfoField.LED2, context.getResources().getColor(R.color.green_light));	
				 break;
		case 3:  info.put(DeviceInfoField.LED2, context.getResources().getColor(R.color.Ocean_blue));		
				 break;
		case 4:  info.put(DeviceInfoField.LED2, context.getResources().getColor(R.color.Yellow));			
				 break;
		case 5:  info.put(DeviceInfoField.LED2, context.getResources().getColor(R.color.pink_light));	
				 break;
		case 6:  info.put(DeviceInfoField.LED2, context.getResources().getColor(R.color.swipe_sky_blue));
				 break;
		case 7:  info.put(DeviceInfoField.LED2, context.getResources().getColor(R.color.Snow_white));	
				 break;
		}
		// PIN / IEMI
		switch (response[3]){
		// Byte 3 acts as two flags: 1 marks PIN OK, 2 marks IEMI OK and 3 marks both. Every other
		// value reports both KO.
		default: info.put(DeviceInfoField.PIN_IMEI, "PIN: KO - IEMI: KO");
				 break;
		case 1:  info.put(DeviceInfoField.PIN_IMEI, "PIN: OK - IEMI: KO");
		 		 break;
		case 2:  info.put(DeviceInfoField.PIN_IMEI, "PIN: KO - IEMI: OK");
		 		 break;
		case 3:  info.put(DeviceInfoField.PIN_IMEI, "PIN: OK - IEMI: OK");
				 break;
		}
		// Security check
		switch (response[4]){
		// Levels are not in code order: 0 gives level 1, 1 gives level 3, 2 gives level 2 and 3
		// gives level 4. Any other value gives the error text.
		default: info.put( DeviceInfoField.SECURITY,
				context.getResources().getString(R.string.LevelSecurityError));
				 break;
		case 0:  info.put( DeviceInfoField.SECURITY,
				context.getResources().getString(R.string.Level_1_radBut));
		 		 break;
		case 1:  info.put( DeviceInfoField.SECURITY,
				context.getResources().getString(R.string.Level_3_radBut));
		 		 break;
		case 2:  info.put( DeviceInfoField.SECURITY,
				context.getResources().getString(R.string.Level_2_radBut));
				 break;
		case 3:  info.put( DeviceInfoField.SECURITY,
				context.getResources().getString(R.string.Level_4_radBut));
				 break;
		}
		
		// Sensor
		apdu =  ApduUtil.buildCommand("0040", this.dataDevice);
		response = CardTransport.transmit(this.dataDevice.getTag(), apdu, (byte) 0x05, this.dataDevice);
		//Check response code.
		if (response == null || response[0] != 0x00){
			return null;
		}
		// The 0040 reply holds the temperature in bytes 1 and 2 and VCC in bytes 3 and 4. It also
		// holds the on time in bytes 5 to 10 and the transfer time in bytes 13 to 18, each a
		// 6-byte duration. copyOfRange pads with zeros past the end of a shorter reply.
		publishProgress(0);
		
		// Temperature
		String temp = "";
		// The integer and fraction parts are joined with a comma, and the fraction is not
		// zero-padded: decoded values 23 and 5 give 23,5 °C.
		temp += (ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned
					(response[1]),2))) + ",";
		temp += (ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned
				(response[2]),2)));
		temp += (" \u00b0C");
		info.put(DeviceInfoField.TEMPERATURE, temp);
		
		// VCC
		String vcc = "";
		vcc += (ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned
					(response[3]),2))) + ",";
		vcc += (ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned
				(response[4]),2)));
		vcc += (" V");
		info.put(DeviceInfoField.VCC_MCU, vcc);
		
		//Time on
		
		info.put(DeviceInfoField.TIME, formatDuration(Arrays.copyOfRange(response, 5, 11)));
		
		// Time transfer
		info.put(DeviceInfoField.TRANSFER, formatDuration(Arrays.copyOfRange(response, 13, 19)));
		
		// PIN retry  
		apdu =  ApduUtil.buildCommand("004D", this.dataDevice);
		response = CardTransport.transmit(this.dataDevice.getTag(), apdu, (byte) 0x03, this.dataDevice);
		//Check response code.
		if (response == null || response[0] != 0x00){
			return null;
		}
		publishProgress(0);
		// Only byte 2 of the 004D reply is used, shown as a decimal count.
		info.put(DeviceInfoField.PIN_RETRY, 
				String.valueOf( ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned
		(response[2]),2))));
		
		//PIN delay
		apdu =  ApduUtil.buildCommand("004E", this.dataDevice);
		response = CardTransport.transmit(this.dataDevice.getTag(), apdu, (byte) 0x03, this.dataDevice);
		//Check response code.
		if (response == null || response[0] != 0x00){
			return null;
		}
		publishProgress(0);
		// Bytes 1 to 5 make a 5-byte array. formatDuration takes its 4-byte path for it and reads
		// only the first four bytes as seconds.
		info.put(DeviceInfoField.PIN_DELAY, formatDuration(Arrays.copyOfRange(response, 1, 6)));
		
		// Standby
		apdu =  ApduUtil.buildCommand("004F", this.dataDevice);
		response = CardTransport.transmit(this.dataDevice.getTag(), apdu, (byte) 0x03, this.dataDevice);
		//Check response code.
		if (response == null || response[0] != 0x00){
			return null;
		}
		publishProgress(0);
		
		// Standby here and the overtemp PIN time below both use bytes 1 to 4 as a duration of
		// seconds only.
		info.put(DeviceInfoField.STANDBY, formatDuration(Arrays.copyOfRange(response, 1, 5)));
		
		// Overtemp PIN
		apdu =  ApduUtil.buildCommand("0050", this.dataDevice);
		response = CardTransport.transmit(this.dataDevice.getTag(), apdu, (byte) 0x03, this.dataDevice);
		//Check response code.
		if (response == null || response[0] != 0x00){
			return null;
		}
		publishProgress(0);
		info.put(DeviceInfoField.OVERTEMP_PIN, formatDuration(Arrays.copyOfRange(response, 1, 5)));
		
		// Evi-key message.
		apdu =  ApduUtil.buildCommand("0080", this.dataDevice);
		response = CardTransport.transmit(this.dataDevice.getTag(), apdu, (byte) 0x0A, this.dataDevice);
		//Check response code.
		if (response == null || response[0] != 0x00){
			return null;
		}
		
		publishProgress(0);
		// Byte 2 equal to 0x02 means a message code follows. The code is decoded byte 3 times 256
		// plus decoded byte 4; for example, decoded values 0 and 22 give 22, the lock message.
		if (response[2] != 0x02)
			info.put(DeviceInfoField.EVIKEY_MESSAGE, context.getResources().getString(R.string.NoMsg)+".");
		
		else switch (ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned
				(response[3]),2))*256+ApduUtil.decodeBcd(ApduUtil.toHex(ApduUtil.toUnsigned
						(response[4]),2))){
		
		case 3:
			info.put(DeviceInfoField.EVIKEY_MESSAGE,
					context.getResources().getString(R.string.MsgWrgPWD));
				break;
		case 5:
			info.put(DeviceInfoField.EVIKEY_MESSAGE ,
					context.getResources().getString(R.string.MsgWrgNewPWD));	
				break;
		
		case 6:
			info.put(DeviceInfoField.EVIKEY_MESSAGE, 
					context.getResources().getString(R.string.MsgNewPWDsaved));
				break;
		case 8: 
			info.put(DeviceInfoField.EVIKEY_MESSAGE ,
					context.getResources().getString(R.string.MsgWrgIEMI));	
		break;
		case 9: 
			info.put(DeviceInfoField.EVIKEY_MESSAGE ,
				context.getResources().getString(R.string.MsgNewIEMIsaved));	
			break;
		case 10:
			info.put(DeviceInfoField.EVIKEY_MESSAGE ,
					context.getResources().getString(R.string.MsgError));	
				break;
		case 15: 
			info.put(DeviceInfoField.EVIKEY_MESSAGE, 
					context.getResources().getString(R.string.MsgNewNameSaved));	
				break;
		case 17: 
			info.put(DeviceInfoField.EVIKEY_MESSAGE, 
					context.getResources().getString(R.string.MsgSecurityChange));	
				break;
		case 20: 
			info.put(DeviceInfoField.EVIKEY_MESSAGE, 
					context.getResources().getString(R.string.MsgNewPWDtempoSaved));	
				break;
		case 22: 
			info.put(DeviceInfoField.EVIKEY_MESSAGE, 
					context.getResources().getString(R.string.MsgEvkLock));	
				break;
		case 24: 
			info.put(DeviceInfoField.EVIKEY_MESSAGE, 
					context.getResources().getString(R.string.MsgNoIEMIsaved));	
				break;
		case 25: 
			info.put(DeviceInfoField.EVIKEY_MESSAGE, 
					context.getResources().getString(R.string.MsgNullPIN));	
				break;
		case 27: 
			info.put(DeviceInfoField.EVIKEY_MESSAGE, 
					context.getResources().getString(R.string.MsgStdbyDelay));	
				break;
		// Codes without a case, such as 1 or 4, show the unknown-message text.
		default :
			info.put(DeviceInfoField.EVIKEY_MESSAGE, 
					context.getResources().getString(R.string.MsgUnknow));	
		break;
		}
		// The result travels in fields, not in the return value: info holds the decoded values and
		// response holds the last reply, which showResult reads.
		return null;
	}
	
	/**
	 * Runs on the UI thread after readDevice. The dialog is closed and the auth state reset to
	 * NONE before the outcome is shown, whether or not the read worked.
	 */
	protected void finishRead(Void unused) {
		callbacks.dismissProgressDialog();
		callbacks.onStateChanged(AuthStep.NONE);
		showResult();
	}
	
	/**
	 * The argument is ignored, and each call moves the bar by one step. The value passed is the
	 * count before this call. With the call in onPreExecute this gives 0 to 10, within the maximum
	 * of 11 set there. readDevice publishes its steps, so this runs on the UI thread.
	 */
	protected void updateProgress(Integer... progress) {
		super.onProgressUpdate(progress);
		callbacks.updateProgress(this.progress++);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return readDevice(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		finishRead(result);
	}
	
	@Override
	protected void onPreExecute() {
		// The stored key is used only when it is exactly 4 bytes. Otherwise the read stays
		// cancelled, and this returns before the progress dialog is shown.
		callbacks.dismissProgressDialog();
		// The key is looked up by the tag's id.
		this.storedKey = new PairingKeyStore(callbacks.getActivity()).findPairingKey(dataDevice.getTag().getId()).getKey();
		// cancelled starts true, so each early return below leaves readDevice doing nothing. With
		// a null key, info is never created.
		this.cancelled = true;
		if (this.storedKey == null) {
            return;
        }
		this.info = new HashMap<Enum,Object>();
		if (this.storedKey.length == 4) {
			this.cancelled = false;
			this.authKey = this.storedKey;
		}
		else return;
		
		callbacks.showProgressDialog(true,
				new CancelListener(callbacks, AuthStep.NONE), context.getResources().getString(R.string.progressDialog_title_read_information)
				, context.getResources().getString(R.string.progressDialog_msg_read_information)
				, context.getResources().getString(R.string.progress_reading), 11);
		callbacks.updateProgress(this.progress++);
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		updateProgress(progress);
	}

}
