/*
 * Starts the MIDlet against a local HTTP server, checks the install notice goes out only once, and
 * checks that an expired trial leaves an alert showing in place of the game canvas.
 */
package com.fenteza.seawar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brabetix.billing.midp.MasUrl;
import com.brabetix.instrumentation.midp.InstallNotify;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 1: the start sends the install notice once, and the expired trial keeps the game hidden. */
public class StartTest {

    @Test
    public void startNotifiesOnceAndTheExpiredTrialShowsItsMessage() throws Exception {
        final AtomicInteger gets = new AtomicInteger();
        // Port 0 lets the system pick a free port; the handler counts GETs and answers 200 with no
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("GET")) {
                gets.incrementAndGet();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Points the notice at this server instead of the address in MasUrl.
        System.setProperty("ota.notification.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/notify");
        try {
            Game.start();
            // The record store appears only after the notice got its 200, so wait up to 5 s for
            // it.
            for (int i = 0; i < 100 && !recordStoreExists(); i++) {
                Thread.sleep(50);
            }
            assertTrue(recordStoreExists());
            // With the store present, this call must return without a second GET.
            InstallNotify.sendNotification();
            Thread.sleep(300);
            assertEquals(1, gets.get());

            Display display = Display.getDisplay(Game.midlet);
            assertTrue(display.getCurrent() instanceof Alert);
            assertEquals(MasUrl.DISPLAY_MESSAGE, ((Alert) display.getCurrent()).getString());
            assertFalse(Game.canvas.isShown());
        } finally {
            server.stop(0);
        }
    }

    /**
     * listRecordStores gives null when no store exists.
     */
    private static boolean recordStoreExists() {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains(MasUrl.OTA_NOTIFICATION_RECORD_STORE);
    }
}
