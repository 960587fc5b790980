package dk.brivelia.app.desktop.service;

import dk.brivelia.app.desktop.general.BriveliaConstants;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new id for each push notification, so one does not replace another. The ids count
 * up from above BriveliaConstants.FIREBASE_NOTIFICATION_ID, clear of the fixed ids 1 to 3 that
 * other notifications use.
 */
public class NotificationID {

    private final static AtomicInteger lastID = new AtomicInteger(BriveliaConstants.FIREBASE_NOTIFICATION_ID);

    public static int getID() {
        return lastID.incrementAndGet();
    }
}
