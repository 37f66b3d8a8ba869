package com.brabetix.billing.midp;

/**
 * All fields are public static and not final, so any code can reassign them at runtime; the values
 * written here are only what each holds before that.
 */
public class MasUrl {
	
	// Trial version expiration date (milliseconds since the epoch)
	public static long MAS_EXPIRATION_DATE = 1054396800000L;


	// Trial version expiration launches
	public static int MAS_EXPIRATION_LAUNCHES = -1;
	
        public static String DISPLAY_MESSAGE = "This trial application has expired. Please download the full version";

	// Check run permit URL
	public static String MAS_PERMITRUN_URL = null;

	// OTA notification URL
        public static String OTA_NOTIFICATION_URL = "http://203.0.113.10/4g/w?d=NOKIA7650&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DInstallNotify%26cat%3D5006%26appID%3D52006";

    // OTA notification record store
        public static String OTA_NOTIFICATION_RECORD_STORE = "MAS8635944";
;
	
	// Payment with subscription method
	public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;

	// Payment with packet method
	public static String MAS_PACKET_BASE_BILLING_URL = null;


}
