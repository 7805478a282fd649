/*
 * Encrypts and decrypts strings in two schemes. The password scheme derives an AES-256 key from a
 * password and a random 16-byte salt. Its output is the Base64 of salt, IV and ciphertext packed
 * together, and decrypt reads that same layout back, so the two must change together. The second
 * scheme is triple-DES decryption keyed by the string given to the constructor. Each of the three
 * methods catches every exception and then returns its input string unchanged.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.util.Base64;

import com.velvatra.esfile.fileexplorer.async.DisplayUtils;

import java.security.Key;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherHelper {
    /**
     * Raw text of the triple-DES key, used only by decryptDes; DESedeKeySpec needs at least 24
     * bytes of its UTF-8 form, or decryptDes ends in its catch and returns its input.
     */
    private String key;

    public CipherHelper(String key) {
        this.key = key;
        // Registering here means the BC-suffixed algorithm used by encrypt and decrypt can be
        // looked up once any instance exists.
        registerProvider();
    }

    /**
     * The PBE cipher of the saved passwords comes from BouncyCastle: its provider is registered
     * once, replacing a trimmed platform copy under the same name.
     */
    public static synchronized void registerProvider() {
        java.security.Provider current = Security.getProvider("BC");
        // A provider already of the full class is kept; any other provider under the name is
        // removed first, because addProvider does not add a provider whose name is already
        // registered.
        if (current instanceof org.bouncycastle.jce.provider.BouncyCastleProvider) {
            return;
        }
        if (current != null) {
            Security.removeProvider("BC");
        }
        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }

    // input layout: 16 bytes salt, 16 bytes IV, then the ciphertext
    public String decrypt(String password, String data) {
        SecretKeyFactory keyFactory;
        try {
            // The "-BC" suffix ties this lookup to the provider put in place by registerProvider.
            keyFactory = SecretKeyFactory.getInstance("PBEwithSHA256AND256BITAES-CBC-BC");
            byte[] salt = new byte[16];
            byte[] decoded = Base64.decode(data, Base64.DEFAULT);
            // Input whose decoded form is too short makes this copy or the IV and ciphertext
            // offsets below throw, which ends in the catch.
            System.arraycopy(decoded, 0, salt, 0, 16);
            // 256 iterations and a 256-bit key length; encrypt uses the same values, and a change
            // to either side alone makes old data undecryptable.
            KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 256, 256);
            byte[] aesKey = keyFactory.generateSecret(keySpec).getEncoded();

            Key key = new SecretKeySpec(aesKey, "AES/CBC/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is read in place from bytes 16 to 31 and the ciphertext from byte 32 on; for
            // example, a 64-byte buffer leaves 32 bytes of ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(decoded, 16, 16));
            byte[] result = cipher.doFinal(decoded, 16 + 16, decoded.length - 16 - 16);
            return new String(result, "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception: the Base64 text is handed back as given, never null.
        return data;
    }

    public String decryptDes(String jsonResponse) {
        try {
            KeySpec keySpec = new DESedeKeySpec(key.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            SecretKey key = keyFactory.generateSecret(keySpec);
            byte[] data = Base64.decode(jsonResponse, Base64.DEFAULT);
            // ECB mode takes no IV, so the whole decoded buffer is ciphertext.
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(data), "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonResponse;
    }


    public String encrypt(String password, String data) {
        SecretKeyFactory keyFactory;
        try {
            keyFactory = SecretKeyFactory.getInstance("PBEwithSHA256AND256BITAES-CBC-BC");
            byte[] salt = new byte[16];
            SecureRandom random = new SecureRandom();
            // A fresh salt and IV on each call mean the same password and text give different
            // output every time; decrypt recovers both from the packed bytes.
            random.nextBytes(salt);
            KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 256, 256);
            byte[] aesKey = keyFactory.generateSecret(keySpec).getEncoded();

            Key key = new SecretKeySpec(aesKey, "AES/CBC/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes("UTF8"));
            // decrypt expects salt, IV, then ciphertext at fixed 16-byte offsets, so the packing
            // must keep that order.
            byte[] packed = DisplayUtils.packPayload(salt, iv, encrypted);
            return Base64.encodeToString(packed, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
}
