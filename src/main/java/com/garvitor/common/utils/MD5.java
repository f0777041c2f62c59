/*
 * Computes an MD5 digest of a string's UTF-8 bytes and renders it as 32 lower-case hex characters.
 */
package com.garvitor.common.utils;

import com.garvitor.serialization.BinarySerializeUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string's UTF-8 bytes as lower-case hex.
 */
public class MD5 {

    public static String convertToHex(String text) {
        try {
            // A new MessageDigest is created per call, so concurrent callers share no digest
            // state.
            return BinarySerializeUtils.arrayToHexString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is wrapped unchecked rather than
            // declared.
            throw new IllegalStateException(e);
        }
    }

    public static String hashToHex(String text) {
        return convertToHex(text);
    }
}
