/*
 * Builds a javax.crypto Cipher for AES in CFB mode without padding, initialised with the caller's
 * key, IV and mode such as Cipher.ENCRYPT_MODE. If the algorithm is unavailable or the key or IV
 * is rejected, the stack trace is printed and null is returned, so callers must check for null.
 */
package Solsazo;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherFactory {

    public final Cipher createCipher(byte[] aesKey, byte[] iv, int encryptMode) {
        Cipher cipher = null;
        try {
            // CFB works as a stream mode, so output length equals input length and no padding is
            // needed.
            cipher = Cipher.getInstance("AES/CFB/NoPadding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
            cipher.init(encryptMode, secretKeySpec, new IvParameterSpec(iv));
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidAlgorithmParameterException
                | InvalidKeyException e) {
            e.printStackTrace();
        }
        return cipher;
    }
}
