/*
 * Plain JUnit checks of InversCommand's helpers: splitting a token into chunks in order, and
 * checking that a safe command decrypts with AesCipherFactory to the command byte followed by the
 * challenge. A third test maps single bytes to the Invers state enums.
 */
package de.torralix.inverscontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import Solsazo.AesCipherFactory;

public class InversCommandTest {

    @Test
    public void tokenIsSplitIntoWriteSizedChunksInOrder() {
        // Each byte holds its own index, 0 to 44, so a chunk's first byte shows where it began. 45
        // bytes split as 20 + 20 + 5, and the third chunk starts at byte 40.
        byte[] token = new byte[45];
        for (int i = 0; i < token.length; i++) {
            token[i] = (byte) i;
        }
        List<byte[]> chunks = InversCommand.divideArray(token);
        assertEquals(Arrays.asList(20, 20, 5), Arrays.asList(chunks.get(0).length, chunks.get(1).length, chunks.get(2).length));
        assertEquals(40, chunks.get(2)[0]);
    }

    @Test
    public void safeCommandDecryptsWithTheSessionKeyToCommandAndChallenge() throws Exception {
        byte[] session = "0123456789abcdef".getBytes();
        byte[] challenge = "fedcba9876543210".getBytes();
        byte[] safe = InversCommand.generateSafeCommand(InversCommand.TRIGGER_DISCONNECT.getCommand(), challenge, session);

        // Decrypts with the same session and challenge arguments that built the command. The
        // plaintext is one command byte followed by the 16 challenge bytes.
        byte[] plain = new AesCipherFactory().createCipher(session, challenge, Cipher.DECRYPT_MODE).doFinal(safe);
        assertEquals(InversCommand.TRIGGER_DISCONNECT.getCommand(), plain[0]);
        assertArrayEquals(challenge, Arrays.copyOfRange(plain, 1, plain.length));
        // A new challenge gives another command on the air.
        assertFalse(Arrays.equals(safe, InversCommand.generateSafeCommand(InversCommand.TRIGGER_DISCONNECT.getCommand(), session, session)));
    }

    @Test
    public void stateBytesMapToStates() {
        assertEquals(InversStateOffOn.ON, InversStateOffOn.fromByte((byte) 1));
        assertEquals(InversStateLockedUnlocked.LOCKED, InversStateLockedUnlocked.fromByte((byte) 0));
        assertEquals(InversStateClosedOpen.OPEN, InversStateClosedOpen.fromByte((byte) 1));
        // 7 has no card state of its own and maps to UNKNOWN.
        assertEquals(InversStateCard.UNKNOWN, InversStateCard.fromByte((byte) 7));
    }
}
