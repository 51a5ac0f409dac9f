/*
 * Turns three strings into a 128-bit AES key by hashing their concatenation with SHA-1, then uses
 * that key to encrypt and decrypt byte arrays. saveFile encrypts a string and writes the
 * ciphertext to a file, and decodeFile(File, SecretKey) reads the file back through readFile and
 * decrypts it into a string. Decryption only succeeds with a key generated from the same three
 * strings in the same order. The only shared state is the algorithm name, which is used both for
 * key specs and for the Cipher.
 */
package com.nornenix.tech.Utilities;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import opt.log.OmLogger;

public class Friend_MoreProtectedEncryption {

    /**
     * Passed to Cipher.getInstance as the whole transformation, so mode and padding are the
     * provider's defaults; encryption and decryption agree because both read this one field.
     */
    private static String algorithm = "AES";

    // Key is the first 16 bytes of SHA-1(fileKey + salt + password)
    public static SecretKey generateKey(String password, String salt, String multi_layer_protected_base_64_encrp_file_key) throws NoSuchAlgorithmException, InvalidKeySpecException {


        byte[] key = new byte[0];
        try {
            key = (multi_layer_protected_base_64_encrp_file_key + salt + password).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MessageDigest sha = null;
        try {
            sha = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        key = sha.digest(key);
        // A SHA-1 digest is 20 bytes, so keeping the first 16 gives a 128-bit AES key: digest
        // bytes 0 to 15 are kept and bytes 16 to 19 are dropped.
        key = Arrays.copyOf(key, 16);
        return new SecretKeySpec(key, "AES");
    }

    // Encode file using secret key
    public static byte[] encodeFile(SecretKey key, byte[] data)
            throws Exception {
        byte[] raw = key.getEncoded();
        // Rewraps the raw bytes so the key is labelled with this class's algorithm, whatever
        // algorithm the passed key reported.
        SecretKey skeySpec = new SecretKeySpec(raw, 0, raw.length, algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(data);
    }

    // Decode file using secret key
    public static byte[] decodeFile(SecretKey key, byte[] encryptedData)
            throws Exception {
        byte[] raw = key.getEncoded();
        SecretKey skeySpec = new SecretKeySpec(raw, 0, raw.length, algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encryptedData);
    }

    /**
     * Encrypts the string and saves it to the file.
     */
    public static byte[] saveFile(String content, File file, SecretKey key) {

        try {

            BufferedOutputStream bufferwriter = new BufferedOutputStream(
                    new FileOutputStream(file));

            // getBytes() uses the platform default charset, and so does new String in decodeFile,
            // so text round-trips only when both sides share that default.
            byte[] encrypted_data = encodeFile(key, content.getBytes());

            bufferwriter.write(encrypted_data);

            bufferwriter.flush();
            bufferwriter.close();

            return encrypted_data;

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException extIO) {
            extIO.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Reached after any exception, so callers get null instead of ciphertext.
        return null;
    }


    /**
     * Decodes the file with the secret key.
     */
    public static String decodeFile(File file, SecretKey key) {

        try {
            // If readFile returns null for a file that cannot be opened, the Cipher call throws
            // and the catch below handles it.
            byte[] decodeData = decodeFile(key, readFile(file));

            String text = new String(decodeData);

            Log.e("MainActivity", "DECODED FILE LENGTH : " + text.length());

            return text;
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure yields the literal text Null rather than a null reference, so callers
            // must compare against that text.
            return "Null";
        }

    }


    public static byte[] readFile(File fl) {

        int numberOfBits
                = (int) fl.length();
        OmLogger.logger.info("MainActivity", "Decrypting file size ===" + numberOfBits);

        // Create byte array to read data in
        byte[] bytearray = new byte[numberOfBits];

        try {

            BufferedInputStream bin
                    = new BufferedInputStream(
                    new FileInputStream(fl));

            try {

                // Read bytes
                bin.read(bytearray);

                // Close the bufferedInpStream
                bin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        return bytearray;
    }


}
