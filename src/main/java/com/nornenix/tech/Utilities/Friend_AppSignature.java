/*
 * Turns the installed app's own signing certificate into a short text fingerprint; any failure
 * during lookup or hashing gives an empty string instead of an exception.
 */
package com.nornenix.tech.Utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

public class Friend_AppSignature {

    /**
     * Base64 of the SHA-256 digest of the package's first signing certificate; empty when the
     * package has none.
     */
    public static String getAppSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Only signatures[0] counts, even when the package has several signers; SHA-256 gives
            // 32 bytes, so the unwrapped Base64 result is 44 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            // Callers cannot tell a failed lookup from a package with no certificate, because both
            // give an empty string.
            return "";
        }
    }
}
