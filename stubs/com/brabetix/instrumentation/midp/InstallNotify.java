package com.brabetix.instrumentation.midp;

import com.brabetix.billing.midp.MasUrl;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the store's install notification, which no registry serves. Once per install it
 * sends one HTTP GET to the notification URL and, on an answer of 200, creates the record store
 * MasUrl.OTA_NOTIFICATION_RECORD_STORE so that later starts send nothing. The system property
 * ota.notification.url replaces the address written in MasUrl.
 */
public class InstallNotify {

    public static void sendNotification() {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(MasUrl.OTA_NOTIFICATION_RECORD_STORE)) {
                return;
            }
        }
        String setting = System.getProperty("ota.notification.url");
        final String url = setting != null ? setting : MasUrl.OTA_NOTIFICATION_URL;
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpConnection connection = (HttpConnection) Connector.open(url);
                    connection.setRequestMethod(HttpConnection.GET);
                    int status = connection.getResponseCode();
                    connection.close();
                    if (status == HttpConnection.HTTP_OK) {
                        RecordStore.openRecordStore(MasUrl.OTA_NOTIFICATION_RECORD_STORE, true).closeRecordStore();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
