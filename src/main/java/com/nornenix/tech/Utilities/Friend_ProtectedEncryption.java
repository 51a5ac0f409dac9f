/*
 * Derives a 128-bit AES key from the SHA-1 digest of three concatenated strings, and uses it to
 * encrypt strings into files and to decrypt files or in-memory byte arrays back into strings. The
 * decodeFile overloads are told apart by argument order. The (SecretKey, byte[]) form does the raw
 * decryption and throws on failure, while the (File, SecretKey) and (byte[], SecretKey) forms call
 * it and turn any failure into the text Null. saveFile encrypts through encodeFile and writes the
 * ciphertext, and readFile loads a whole file into memory for decryption.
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

public class Friend_ProtectedEncryption {

    private static String algorithm = "AES";

    // Key is the first 16 bytes of SHA-1(algorithm + key + password)
    public static SecretKey generateKey(String password, String key, String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {

        byte[] bytes = new byte[0];

        OmLogger.logger.info("HomeActivity", "Generating key");

        try {
            // Here algorithm is the parameter, which hides the static field, so its text only
            // feeds the hash; the cipher still uses the field's AES.
            bytes = (algorithm + key + password).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Concatenating a byte array prints its type and identity hash, not its contents.
        OmLogger.logger.info("HomeActivity", "Key ====" + bytes);
        MessageDigest sha = null;
        try {
            sha = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        bytes = sha.digest(bytes);
        bytes = Arrays.copyOf(bytes, 16);
        return new SecretKeySpec(bytes, "AES");
    }

    // Encode file using secret key
    public static byte[] encodeFile(SecretKey secret, byte[] message)
            throws Exception {
        byte[] secKey = secret.getEncoded();
        SecretKey skeySpec = new SecretKeySpec(secKey, 0, secKey.length, algorithm);
        // The transformation is only the algorithm name, so the provider's default mode and
        // padding apply; decodeFile must read the same field to match.
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(message);
    }

    // Decode file using secret key
    public static byte[] decodeFile(SecretKey secret, byte[] message)
            throws Exception {
        byte[] secKey = secret.getEncoded();
        SecretKey skeySpec = new SecretKeySpec(secKey, 0, secKey.length, algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(message);
    }

    /**
     * Encrypts the string and saves it to the file.
     */
    public static byte[] saveFile(String content, File file, SecretKey secret) {

        try {

            // The file is created or truncated as soon as this stream opens, before encryption
            // runs.
            BufferedOutputStream bufferwriter = new BufferedOutputStream(
                    new FileOutputStream(file));

            // The platform default charset used here must match the one new String uses when
            // decoding.
            byte[] encrypted_data = encodeFile(secret, content.getBytes());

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


        return null;
    }


    /**
     * Decodes the file with the secret key.
     */
    public static String decodeFile(File file, SecretKey secret) {

        try {
            byte[] decodeData = decodeFile(secret, readFile(file));

            String text = new String(decodeData);

            Log.e("MainActivity", "DECODED FILE LENGTH : " + text.length());

            return text;
        } catch (Exception e) {
            e.printStackTrace();

            // On any failure, including a null result from readFile, this returns the literal text
            // Null instead of a null reference.
            return "Null";
        }

    }

    public static String decodeFile(byte[] file, SecretKey secret) {

        try {
            // Decrypts bytes already in memory, skipping readFile; failures end in the same Null
            // text.
            byte[] decodeData = decodeFile(secret, file);

            String text = new String(decodeData);

            Log.e("MainActivity", "DECODED FILE LENGTH : " + text.length());

            return text;
        } catch (Exception e) {
            e.printStackTrace();

            return "Null";
        }

    }


    public static byte[] readFile(File fl) {

        // The file length, cast to int, sets the buffer size so that the whole file is read into
        // one array.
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
            // null is returned only when the file cannot be opened.
            return null;
        }

        return bytearray;
    }


}
