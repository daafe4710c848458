package de.torralix.inverscontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import Solsazo.AesCipherFactory;

/**
 * Commands of the car unit and how they go over the air.
 */
public enum InversCommand {
    CENTRAL_LOCK_OPEN_AND_IMMOBILIZER_UNLOCK((byte) 0x01),
    CENTRAL_LOCK_CLOSE_AND_IMMOBILIZER_LOCK((byte) 0x02),
    TRIGGER_DISCONNECT((byte) 0x03);

    /**
     * Payload of one GATT write at the default MTU.
     */
    static final int CHUNK_SIZE = 20;

    private final byte command;

    InversCommand(byte command) {
        this.command = command;
    }

    public byte getCommand() {
        return command;
    }

    /**
     * Splits the token into chunks of CHUNK_SIZE bytes, the last one shorter.
     */
    public static List<byte[]> divideArray(byte[] source) {
        List<byte[]> chunks = new ArrayList<>();
        for (int start = 0; start < source.length; start += CHUNK_SIZE) {
            chunks.add(Arrays.copyOfRange(source, start, Math.min(source.length, start + CHUNK_SIZE)));
        }
        return chunks;
    }

    /**
     * Encrypts the command byte followed by the challenge with AES/CFB, the session key as key and
     * the challenge (16 bytes) as IV. The car decrypts with its copy of the key and accepts the
     * command only if the challenge in it is the one it sent last, so a recorded command can't be
     * replayed.
     *
     * @return the secured command, or null when key or challenge are not usable.
     */
    public static byte[] generateSafeCommand(byte command, byte[] challenge, byte[] session) {
        Cipher cipher = new AesCipherFactory().createCipher(session, challenge, Cipher.ENCRYPT_MODE);
        byte[] plain = new byte[challenge.length + 1];
        plain[0] = command;
        System.arraycopy(challenge, 0, plain, 1, challenge.length);
        try {
            return cipher.doFinal(plain);
        } catch (Exception e) {
            // createCipher leaves the cipher uninitialised (or null) for a bad key or challenge.
            return null;
        }
    }
}
