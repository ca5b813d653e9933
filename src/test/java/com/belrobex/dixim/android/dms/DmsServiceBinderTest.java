/*
 * Calls IDmsService the way a client in another process would. setUp wraps the service's binder in
 * acrossProcesses, so asInterface returns a Proxy and every call is written into a Parcel, passed
 * through transact and read back by the Stub. The tests check activation, start and stop, upload
 * directory choice, access permissions and the move listener through that path. tearDown clears
 * the listener after every test.
 */
package com.belrobex.dixim.android.dms;

import static com.belrobex.dixim.android.dms.DmsServiceBehaviourTest.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.belrobex.dixim.android.dms.config.DmsConfig;
import com.belrobex.dixim.android.dms.helper.DmsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** IDmsService as another app calls it: through the generated Proxy, the parcels and the Stub. */
@RunWith(RobolectricTestRunner.class)
public class DmsServiceBinderTest {
    private IDmsService remote;

    @Before
    public void setUp() {
        // Wrapping the local binder hides its interface, so asInterface has to build a Proxy
        // instead of returning the Stub itself.
        remote = IDmsService.Stub.asInterface(acrossProcesses(AndroidHost.setUp().onBind(new Intent())));
    }

    @After
    public void dropListener() throws RemoteException {
        // @After runs even when a test fails, so the Moves callback registered in a test is never
        // left set for the next one.
        remote.setDmsMoveListener(null);
    }

    @Test
    public void anotherAppActivatesStartsAndQueriesTheServer() throws Exception {
        // A Stub here would mean the calls skip the parcels, and the rest of the test would prove
        // nothing about marshalling.
        assertFalse(remote instanceof IDmsService.Stub);
        // Without a device key the server is not activated, start is refused, the state names the
        // missing key, and no UDN or description URL exists.
        assertFalse(remote.isActivated());
        assertFalse(remote.start());
        assertEquals(DmsService.STATE_ERROR_DEVICE_KEY, remote.getState());
        assertNull(remote.getUdn());
        assertNull(remote.getDeviceDescriptionUrl());

        // Once the key is placed the same calls succeed, and the UDN read across the binder must
        // match the one DmsHelper reads locally.
        AndroidHost.placeDeviceKey();
        assertTrue(remote.isActivated());
        assertTrue(remote.start());
        assertEquals(DmsService.STATE_RUNNING, remote.getState());
        assertEquals(DmsHelper.getUdn(), remote.getUdn());
        assertTrue(remote.getUdn().startsWith("uuid:"));
        assertTrue(remote.getDeviceDescriptionUrl().startsWith("http://127.0.0.1:"));
        assertEquals(AndroidHost.app().getDir("cm_work", Context.MODE_PRIVATE).getAbsolutePath(),
                remote.getPrivateDataHome());

        // stop drops the state all the way to uninitialized and clears both identity values, after
        // which an encrypted POST can no longer be prepared.
        remote.stop();
        assertEquals(DmsService.STATE_UNINITIALIZED, remote.getState());
        assertNull(remote.getUdn());
        assertNull(remote.getDeviceDescriptionUrl());
        assertFalse(remote.prepareInitEncTransporterPost());
    }

    @Test
    public void uploadDirsPermissionsAndMovedBytes() throws Exception {
        start();
        // Index 0 is the only upload directory, so 7 and -1 are rejected and the current index
        // stays 0.
        assertTrue(remote.selectUploadDirSecure(0));
        assertFalse(remote.selectUploadDirSecure(7));
        assertEquals(0, remote.getCurrentIndexUploadDirSecure());
        assertTrue(remote.selectUploadDirNonSecure(0));
        assertFalse(remote.selectUploadDirNonSecure(-1));
        assertEquals(0, remote.getCurrentIndexUploadDirNonSecure());
        // A 1234-byte .ts file placed in the first plain upload directory is expected to be
        // counted under the "video" and "in" keys.
        File uploads = new File(DmsConfig.getPlainDirs(AndroidHost.app()).getNames().get(0));
        Files.write(new File(uploads, "clip.ts").toPath(), new byte[1234]);
        assertEquals(1234, remote.getMovedByte("video", "in"));

        // An unknown client reads as denied, set and get round-trip both ways, a null id reads as
        // false and an empty id cannot be set.
        assertFalse(remote.getAccessPermission("player"));
        assertTrue(remote.setAccessPermission("player", true));
        assertTrue(remote.getAccessPermission("player"));
        assertTrue(remote.setAccessPermission("player", false));
        assertFalse(remote.getAccessPermission("player"));
        assertFalse(remote.getAccessPermission(null));
        assertFalse(remote.setAccessPermission("", true));
    }

    @Test
    public void moveListenerAndEncryptedPostCallsCrossTheBinder() throws Exception {
        start();
        DmsServiceBehaviourTest.Moves listener = new DmsServiceBehaviourTest.Moves();
        // The listener also goes through acrossProcesses, so the service holds a Proxy and each
        // callback is a transaction back into Moves.
        assertTrue(remote.setDmsMoveListener(DmsMoveListener.Stub.asInterface(acrossProcesses(listener))));
        assertTrue(remote.prepareInitEncTransporterPost());
        // The first cancel preparation after an init succeeds and the second in a row is refused.
        assertTrue(remote.prepareCancelEncTransporterPost());
        assertFalse(remote.prepareCancelEncTransporterPost());
        assertFalse(remote.cancelEncTransporterPost());

        // Fires the engine's transport callbacks directly, as pre and post events for two uploads.
        // The first ends with status 200 and 0, the second with 500 and 1, and they must reach the
        // listener in order as start, complete, start, error.
        engine("preTransportEventListener", "POST", "/up/1.dat", "a");
        engine("postTransportEventListener", "POST", "<a/>", "/up/1.dat", "a", "200", 0);
        engine("preTransportEventListener", "POST", "/up/2.dat", "b");
        engine("postTransportEventListener", "POST", "<b/>", "/up/2.dat", "b", "500", 1);
        assertEquals(List.of("start /up/1.dat", "complete <a/>", "start /up/2.dat", "error <b/> 500"), listener.seen);
    }

    /**
     * Precondition for tests that need a running server: place the key first, then activate and
     * start.
     */
    private void start() throws Exception {
        AndroidHost.placeDeviceKey();
        assertTrue(remote.isActivated());
        assertTrue(remote.start());
    }

    /** A binder as another process sees it: no local interface, every call a transaction. */
    private static IBinder acrossProcesses(IBinder local) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The same reply parcel is passed on, so the proxy reads exactly what the Stub
                // wrote, including results and exceptions.
                return local.transact(code, data, reply, flags);
            }
        };
    }
}
