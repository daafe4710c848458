// Stand-in device: a simulated car unit answering the invers protocol (no such car on these machines).
package devices;

import de.torralix.inverscontrol.InversCommand;
import de.torralix.inverscontrol.UUIDHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;

import Solsazo.AesCipherFactory;

/**
 * The car takes the token in chunks, then sends a challenge and its state. A command counts only
 * when it decrypts with the session key to the command byte plus the last challenge; every
 * command gets a new challenge.
 */
public class SimulatedInversCar extends SimulatedGattDevice {

    private final byte[] mToken;
    private final byte[] mSessionKey;
    private final ByteArrayOutputStream mReceivedToken = new ByteArrayOutputStream();
    private byte[] mChallenge;
    public boolean locked = true;
    public boolean ignition;
    public boolean hazardLights;
    public int fuelLevel = 70;
    /**
     * In tenths of a kilometre.
     */
    public int mileage = 123456;
    public float lat = 52.52f;
    public float lng = 13.40f;

    public SimulatedInversCar(byte[] token, byte[] sessionKey) {
        mToken = token;
        mSessionKey = sessionKey;
        addCharacteristic(UUIDHelper.CAR_INFORMATION_SERVICE, UUIDHelper.CAR_INFORMATION_DRIVING_INFORMATION_1, false);
        addCharacteristic(UUIDHelper.CAR_INFORMATION_SERVICE, UUIDHelper.CAR_INFORMATION_STATUS_1, false);
        addCharacteristic(UUIDHelper.CAR_INFORMATION_SERVICE, UUIDHelper.CAR_INFORMATION_CARD_MONITORING, false);
        addCharacteristic(UUIDHelper.CAR_INFORMATION_SERVICE, UUIDHelper.CAR_INFORMATION_GPS_1, false);
        addCharacteristic(UUIDHelper.CAR_INFORMATION_SERVICE, UUIDHelper.CAR_INFORMATION_AUTHENTICATION_CAR, false);
        addCharacteristic(UUIDHelper.CAR_CONTROL_SERVICE, UUIDHelper.CAR_CONTROL_AUTHENTICATION_PHONE, true);
        addCharacteristic(UUIDHelper.CAR_CONTROL_SERVICE, UUIDHelper.CAR_CONTROL_COMMAND_PHONE, true);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (UUIDHelper.CAR_CONTROL_AUTHENTICATION_PHONE.equals(characteristic)) {
            mReceivedToken.write(value, 0, value.length);
            if (Arrays.equals(mReceivedToken.toByteArray(), mToken)) {
                sendChallenge();
                sendState();
            }
        } else if (UUIDHelper.CAR_CONTROL_COMMAND_PHONE.equals(characteristic) && mChallenge != null) {
            Cipher cipher = new AesCipherFactory().createCipher(mSessionKey, mChallenge, Cipher.DECRYPT_MODE);
            byte[] plain;
            try {
                plain = cipher.doFinal(value);
            } catch (Exception e) {
                return;
            }
            if (!Arrays.equals(Arrays.copyOfRange(plain, 1, plain.length), mChallenge)) {
                return;
            }
            sendChallenge();
            if (plain[0] == InversCommand.CENTRAL_LOCK_OPEN_AND_IMMOBILIZER_UNLOCK.getCommand()) {
                locked = false;
                sendState();
            } else if (plain[0] == InversCommand.CENTRAL_LOCK_CLOSE_AND_IMMOBILIZER_LOCK.getCommand()) {
                locked = true;
                sendState();
            } else if (plain[0] == InversCommand.TRIGGER_DISCONNECT.getCommand()) {
                dropLink();
            }
        }
    }

    private void sendChallenge() {
        mChallenge = new byte[16];
        new SecureRandom().nextBytes(mChallenge);
        notify(UUIDHelper.CAR_INFORMATION_AUTHENTICATION_CAR, mChallenge);
    }

    /**
     * The layouts BluetoothConnection reads: little-endian numbers, one byte per switch.
     */
    private void sendState() {
        notify(UUIDHelper.CAR_INFORMATION_DRIVING_INFORMATION_1, ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) fuelLevel).putInt(0).putInt(mileage).array());
        byte lock = (byte) (locked ? 0 : 1);
        notify(UUIDHelper.CAR_INFORMATION_STATUS_1, new byte[]{(byte) (ignition ? 1 : 0), lock, lock, 0, 0, 0, 0, 0, 0, 0, (byte) (hazardLights ? 1 : 0), 0});
        notify(UUIDHelper.CAR_INFORMATION_CARD_MONITORING, new byte[]{1, 1, 1});
        notify(UUIDHelper.CAR_INFORMATION_GPS_1, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(lat).putFloat(lng).array());
    }

    @Override
    protected void onDisconnected() {
        mReceivedToken.reset();
        mChallenge = null;
    }
}
