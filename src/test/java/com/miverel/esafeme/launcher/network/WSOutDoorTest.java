/*
 * Checks WSOutDoor against the local SOAP server that Host starts: after Host runs the SOAPHelper
 * service a call started, the answer reaches the Receiver and is recorded in answers. One test
 * checks that QueueWSOutDoor starts the service for a second queued call only after remove.
 */
package com.miverel.esafeme.launcher.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Base64;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WSOutDoorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback appends one entry: "data:" plus the payload, or "error".
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * Builds a call with sIMEI set to device; send() starts SOAPHelper, which Host.runServices
     * then runs.
     */
    private WSOutDoor call(String server, String function, String device) {
        HashMap<String, String> params = new HashMap<>();
        params.put("sIMEI", device);
        return new WSOutDoor(app, server, function, params, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String data) {
                answers.add("data:" + data);
            }

            @Override
            public void onErrorReceived(String error) {
                answers.add("error");
            }
        });
    }

    @Test
    public void getConfigFileAnswersTheDevicesLauncherXml() throws Exception {
        // The default zone is saved and restored in finally so later tests keep it.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Repeats the call under UTC and under a zone with a half-hour offset, so the answer
            // must not depend on the default time zone.
            for (String zoneId : new String[] {"UTC", "Asia/Kolkata"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
                call(Host.server(), "LAUNCHER_GetConfigFile", "demo").send();
                Host.runServices();
            }
        } finally {
            TimeZone.setDefault(zone);
        }

        // One answer per call, so two in all.
        assertEquals(2, answers.size());
        for (String answer : answers) {
            // The payload is base64 of demo/launcher.xml in Host.data, the temp copy the server
            // reads.
            assertArrayEquals(Files.readAllBytes(Host.data.resolve("demo/launcher.xml")),
                    Base64.decode(answer.substring("data:".length()), Base64.DEFAULT));
        }
    }

    @Test
    public void unreachableServerEndsInError() throws Exception {
        // The port is bound and closed again, so nothing listens there and the connection fails.
        int port;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        call("localhost:" + port, "LAUNCHER_GetConfigFile", "demo").send();
        Host.runServices();

        // Exactly one error callback and no data.
        assertEquals(List.of("error"), answers);
    }

    @Test
    public void queueSendsTheNextRequestOnlyAfterRemove() {
        // No service is run here, so localhost:1 is never contacted; only which services get
        // started is checked.
        QueueWSOutDoor.add(call("localhost:1", "LAUNCHER_GetConfigFile", "a"));
        QueueWSOutDoor.add(call("localhost:1", "LAUNCHER_GetConfigFile", "b"));
        // The first add starts the service; the second call waits in the queue.
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());

        QueueWSOutDoor.remove();
        assertNotNull(shadowOf(app).getNextStartedService());
        // The second remove empties the queue for later tests.
        QueueWSOutDoor.remove();
    }
}
