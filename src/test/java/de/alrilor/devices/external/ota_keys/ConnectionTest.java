package de.alrilor.devices.external.ota_keys;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.alrilor.devices.common.ConnectionState;
import de.alrilor.devices.external.ota_keys.states.Status;
import devices.OtaKeysBox;

public class ConnectionTest {

    private final List<String> events = new ArrayList<>();

    private Connection connection(String keyId, String token) {
        return new Connection(keyId, token) {
            @Override
            public void log(String message) {
            }

            @Override
            protected void onConnectionStateChanged(ConnectionState state) {
                events.add(state.name());
            }

            @Override
            protected void onStatusUpdate(Status status) {
                events.add(status.centralLock.name());
            }
        };
    }

    @Test
    public void onlyTheBoxesTokenConnectsAndLockingWaitsForTheIgnitionOff() {
        OtaKeysBox box = OtaKeysBox.install("key-1", "token-1");
        connection("key-1", "token-2").connect(null);
        assertEquals(Arrays.asList("INITIALIZING", "CONNECTING", "DISCONNECTED"), events);

        events.clear();
        Connection connection = connection("key-1", "token-1");
        connection.connect(null);
        connection.unlock(null);
        box.ignition = true;
        connection.lock(null);
        box.ignition = false;
        connection.lock(null);
        assertEquals(Arrays.asList("INITIALIZING", "CONNECTING", "CONNECTED", "LOCKED", "UNLOCKED", "UNLOCKED", "LOCKED"), events);
    }
}
