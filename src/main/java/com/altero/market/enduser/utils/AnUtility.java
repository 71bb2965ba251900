/*
 * Provides device facts and the pieces of an encrypted request. radomString picks an
 * eight-character seed, and makeAESKey turns the seed into a 32-digit hex key through MD5.
 * encodeAES encrypts text under that key and returns uppercase hex. Every method is static, and
 * the only shared state is one SecureRandom.
 */
package com.altero.market.enduser.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device and version facts, and the statistics protocol's encoding: the params are encrypted with
 * AES (ECB, PKCS5 padding) under a key made from a random string, and sent as hex after that
 * string, so the server can make the same key again.
 */
public final class AnUtility {
    private static final String RANDOM_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    private static final int RANDOM_LENGTH = 8;

    /**
     * One generator is shared by all calls. SecureRandom is thread-safe, so concurrent callers
     * need no lock.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * The device id, or "" when the device gives none.
     */
    public static String getIMEI(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imei = tm.getDeviceId();
            }
        } catch (SecurityException e) {
        }
        return imei == null ? "" : imei;
    }

    /**
     * The versionCode of this app as installed, or 0 when it cannot be read.
     */
    public static int getReleaseVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Any failure to look up the app's own package info gives 0 instead of an exception.
            return 0;
        }
    }

    /**
     * Eight random characters from [0-9a-z].
     */
    public static String radomString() {
        StringBuilder sb = new StringBuilder(RANDOM_LENGTH);
        for (int i = 0; i < RANDOM_LENGTH; i++) {
            // nextInt(36) is uniform over the 36 characters, so each of the 8 positions is any
            // digit or lowercase letter with equal chance, giving 36^8 possible seeds.
            sb.append(RANDOM_CHARS.charAt(sRandom.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * The AES key for a random string: the hex of its MD5 digest (16 bytes).
     */
    public static String makeAESKey(String random) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // MD5 gives 16 bytes, so the key is always 32 hex characters. fromHex later turns
            // these back into a 128-bit AES key. Any failure, including a null argument, becomes
            // IllegalStateException.
            return toHex(md5.digest(random.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts the UTF-8 bytes of data with the hex key made by makeAESKey; the result is hex.
     */
    public static String encodeAES(String data, String hexKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // fromHex must yield 16, 24 or 32 bytes for AES. Any other length makes init throw,
            // and that is rethrown as IllegalStateException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fromHex(hexKey), "AES"));
            // PKCS5 padding rounds up to whole 16-byte blocks. For example, 20 input bytes become
            // 32 bytes, shown as 64 hex digits. An input that is an exact multiple of 16 gains one
            // full block.
            return toHex(cipher.doFinal(data.getBytes("UTF-8")));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The address to download from. A guidepost's uri is that address as it stands.
     */
    public static String decodeUrl(Context context, String url, int authLevel) {
        return url;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte is split into its high and low nibble. The & 0xf after the shift drops the
            // sign extension of negative bytes, so (byte)0xA5 gives "a" then "5".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        // forDigit yields lowercase, so the whole string is uppercased: 0xA5 ends as "A5". fromHex
        // accepts either case.
        return sb.toString().toUpperCase();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Two hex digits parse to 0..255, and the cast keeps the low byte, so "FF" becomes -1.
            // A non-hex digit throws NumberFormatException, which propagates out of encodeAES
            // unchanged.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
