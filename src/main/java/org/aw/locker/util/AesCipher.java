/*
 * Streams data through AES in CBC mode with PKCS7 padding, with one static method per direction.
 * Each method sets up a Cipher from the caller's key and parameter spec (the IV for CBC), wraps
 * the destination in a CipherOutputStream and copies the source in 1 KB chunks. The destination is
 * closed in every outcome, including a failed cipher setup. The source is left open for the caller
 * to close.
 */
package org.aw.locker.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class AesCipher {


    public static void encrypt(SecretKey key, AlgorithmParameterSpec spec,
                               InputStream src, OutputStream dest) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            // Decrypting needs the same key and spec that are given here.
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        } catch (Throwable e) {
            // The output stream is closed even when the cipher cannot be set up
            dest.close();
            throw e;
        }
        dest = new CipherOutputStream(dest, cipher);
        try {
            byte[] buf = new byte[1024];
            int numRead = 0;
            // read returns -1 at end of stream. A 0-byte read writes nothing and loops again.
            while ((numRead = src.read(buf)) >= 0) {
                dest.write(buf, 0, numRead);
            }
        } finally {
            // Closing the CipherOutputStream writes the final padded block. The ciphertext is the
            // input length rounded up to the next multiple of 16, with a full extra block when the
            // input is already aligned: 1000 bytes give 1008, and 1024 give 1040.
            dest.close();
        }
    }

    public static void decrypt(SecretKey key, AlgorithmParameterSpec spec,
                               InputStream src, OutputStream dest) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
        } catch (Throwable e) {
            // The output stream is closed even when the cipher cannot be set up
            dest.close();
            throw e;
        }
        dest = new CipherOutputStream(dest, cipher);
        try {
            byte[] buf = new byte[1024];
            int numRead = 0;
            while ((numRead = src.read(buf)) >= 0) {
                dest.write(buf, 0, numRead);
            }
        } finally {
            // Closing here processes the last block and removes the padding from the output.
            dest.close();
        }
    }
}
