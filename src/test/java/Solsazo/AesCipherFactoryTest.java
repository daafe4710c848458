package Solsazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.crypto.Cipher;

import org.junit.Test;

public class AesCipherFactoryTest {

    /** CFB is a stream mode: the cipher text keeps the plain text's length and decrypts back. */
    @Test
    public void encryptsWithoutPaddingAndDecryptsBack() throws Exception {
        AesCipherFactory factory = new AesCipherFactory();
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) i;
            iv[i] = (byte) (15 - i);
        }
        byte[] plain = "unlock 1234".getBytes("UTF-8");
        byte[] encrypted = factory.createCipher(key, iv, Cipher.ENCRYPT_MODE).doFinal(plain);
        assertEquals(plain.length, encrypted.length);
        assertArrayEquals(plain, factory.createCipher(key, iv, Cipher.DECRYPT_MODE).doFinal(encrypted));
    }

    /** A key of the wrong length is only printed: the cipher comes back uninitialised. */
    @Test(expected = IllegalStateException.class)
    public void wrongKeyLengthLeavesCipherUninitialised() throws Exception {
        Cipher cipher = new AesCipherFactory().createCipher(new byte[5], new byte[16], Cipher.ENCRYPT_MODE);
        assertNotNull(cipher);
        cipher.doFinal(new byte[1]);
    }
}
