/*
 * Computes MD5, SHA-1 or SHA-256 over an input stream. The three public methods only pick the
 * algorithm name for digest, which reads in 64 KiB chunks, polls the optional CancelCheck between
 * chunks and formats the result as two hex digits per byte.
 */
package com.velvatra.esfile.fileexplorer.async;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums of a stream as lower-case hex. The stream is read to its end and closed; a
 * cancellation stops the reading and gives null.
 */
public class DigestUtil {

    public static String md5(InputStream in, CancelCheck cancel) throws IOException {
        return digest("MD5", in, cancel);
    }

    public static String sha1(InputStream in, CancelCheck cancel) throws IOException {
        return digest("SHA-1", in, cancel);
    }

    public static String sha256(InputStream in, CancelCheck cancel) throws IOException {
        return digest("SHA-256", in, cancel);
    }

    private static String digest(String algorithm, InputStream in, CancelCheck cancel) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked after each read, so cancelling stops within one chunk; a null check
                // never cancels.
                if (cancel != null && cancel.isCancelled()) {
                    return null;
                }
                md.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Masking with 0xff gives 0-255, so a byte such as 0x0a prints as 0a; MD5 yields
                // 32 characters and SHA-256 yields 64.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
