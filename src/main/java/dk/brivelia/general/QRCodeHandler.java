/*
 * Reads the text of a scanned QR code, decides from its prefix what kind of content it is, and
 * opens a matching Android screen for it. newInstance stores the Context and the content. handle
 * classifies the content with getQRCodeType and then builds a view, dial or send-to intent from
 * the text that follows the prefix. Every launch casts the context to Activity. Malformed content
 * and launch failures are caught and only printed, and SMS and phone content are acted on only
 * when the device reports telephony.
 */
package dk.brivelia.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Locale;

/**
 * Class can be extended to take care of the different
 * QR code types.
 */
public class QRCodeHandler
{
  // Bar code types
  public static final int NONE = 0;
  public static final int PARTIAL = 1;
  public static final int EAN8 = 8;
  public static final int EAN13 = 13;
  public static final int UPCA = 12;
  public static final int UPCE = 9;
  public static final int ISBN10 = 10;
  public static final int ISBN13 = 14;
  public static final int I25 = 25;
  public static final int DATABAR = 34;
  public static final int DATABAR_EXP = 35;
  public static final int CODABAR = 38;
  public static final int CODE39 = 39;
  public static final int PDF417 = 57;
  public static final int QRCODE = 64;
  public static final int CODE93 = 93;
  public static final int CODE128 = 128;
  
	// QR Code Types
	public static final int QR_CODE_TYPE_PLAIN = 0;
	public static final int QR_CODE_TYPE_URL = 1;
	public static final int QR_CODE_TYPE_SMS = 2;
	public static final int QR_CODE_TYPE_PHONE = 3;
	public static final int QR_CODE_TYPE_EMAIL = 4;
	public static final int QR_CODE_TYPE_EMAIL_MSG = 5;
	public static final int QR_CODE_TYPE_GEO_LOACTION = 6;
	public static final int QR_CODE_TYPE_CALENDAR = 7;
	
	// QR Code content types
	public static final String QR_CODE_HTTP = "HTTP://";
	/**
	 * These prefixes are upper case because getQRCodeType compares them with content upper-cased
	 * using Locale.ROOT, so 'mailto:' and 'MAILTO:' both match.
	 */
	public static final String QR_CODE_HTTPS = "HTTPS://";
	public static final String QR_CODE_SMSTO = "SMSTO";
	public static final String QR_CODE_TEL = "TEL";
	public static final String QR_CODE_MAILTO = "MAILTO";
	public static final String QR_CODE_MAILTO_MATMSG = "MATMSG:TO";
	
	public static final String QR_CODE_MAILTO_SUBJECT = "SUB";
	public static final String QR_CODE_MAILTO_BODY = "BODY";

	private Context context;
	private String content;
	
	public static QRCodeHandler newInstance(Context context, String content)
	{
		QRCodeHandler qrcodeHandler = new QRCodeHandler();
		qrcodeHandler.content = content;
		qrcodeHandler.context = context;
		return qrcodeHandler;
	}
	
	/**
	 * Tests the prefixes in a fixed order and returns the first match, or PLAIN if none match; a
	 * null content throws NullPointerException. For example, 'smsto:5551234:Hi' becomes
	 * 'SMSTO:5551234:HI' and gives SMS.
	 */
	public static int getQRCodeType(String content)
	{
		String qrCodeContentUpperCase = content.toUpperCase(Locale.ROOT);
		if(qrCodeContentUpperCase.startsWith(QR_CODE_HTTP) || qrCodeContentUpperCase.startsWith(QR_CODE_HTTPS))
			return QR_CODE_TYPE_URL;
		else if(qrCodeContentUpperCase.startsWith(QR_CODE_SMSTO))
			return QR_CODE_TYPE_SMS;
		else if(qrCodeContentUpperCase.startsWith(QR_CODE_MAILTO))
			return QR_CODE_TYPE_EMAIL;
		else if(qrCodeContentUpperCase.startsWith(QR_CODE_MAILTO_MATMSG))
			return QR_CODE_TYPE_EMAIL_MSG;
		else if(qrCodeContentUpperCase.startsWith(QR_CODE_TEL))
			return QR_CODE_TYPE_PHONE;
		else
			return QR_CODE_TYPE_PLAIN;
	}
	
	public void handle()
	{
		try
		{
			// From here on, every exception is caught below, including one caused by a null
			// context or content on an instance not built by newInstance.
			int qrCodeType = getQRCodeType(content);
			PackageManager packageManager = context.getPackageManager();
			boolean hasTelephoneFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			
    	String[] parts;
			Intent intent;
			Uri actionUri;
			
			// PLAIN, and any type without a case, falls through the switch and launches nothing.
			switch(qrCodeType)
			{
				case QR_CODE_TYPE_URL:
					actionUri =  Uri.parse(content);
					intent = new Intent(Intent.ACTION_VIEW, actionUri);
					((Activity) context).startActivity(intent);
					break;
				case QR_CODE_TYPE_SMS:
	        if(hasTelephoneFeature)
	        {
		        // 'SMSTO:5551234:Hello' splits into SMSTO, 5551234 and Hello, giving the URI
		        // sms:5551234 with Hello as sms_body; content with no message part throws at
		        // parts[2] before anything starts.
		        parts = content.split(":"); 
		        actionUri =  Uri.parse("sms:" + parts[1]);
		        intent = new Intent(Intent.ACTION_VIEW, actionUri);
						intent.putExtra("sms_body", parts[2]);
		        ((Activity) context).startActivity(intent);
	        }
	        break;
	        // Phone call
				case QR_CODE_TYPE_PHONE: 
	        if(hasTelephoneFeature)
	        {
	        	String number = content;
						// Removes every 'TEL:' regardless of case, so 'tel:+4512345678' dials
						// +4512345678; ACTION_DIAL only opens the dialer and does not place the
						// call.
						number = number.replaceAll("(?i)TEL:", "");
		        intent = new Intent (Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		        ((Activity) context).startActivity(intent);
	        }
	        break;
				case QR_CODE_TYPE_EMAIL:
					String emailAddress = content.split(":")[1];
					
					// Create the intent
					Uri uri = Uri.fromParts("mailto", emailAddress, null);
					intent = new Intent(Intent.ACTION_SENDTO, uri);
					
					((Activity) context).startActivity(Intent.createChooser(intent, "Send email..."));
					break;
					
				case QR_CODE_TYPE_EMAIL_MSG:
					String[] messageParts = content.split(";");
			
					String to = messageParts[0].replaceAll("(?i)MATMSG:TO:", "");
					String subject = messageParts[1].replaceAll("(?i)SUB:", "");
					String body = messageParts[2].replaceAll("(?i)BODY:", "");
					
					intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, body);
					((Activity) context).startActivity(Intent.createChooser(intent, "Send email..."));
					
					break;	
					
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			// All three catches only print the stack trace, so the user sees no result when a
			// launch fails.
			ex.printStackTrace();
		}
		catch (StringIndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
