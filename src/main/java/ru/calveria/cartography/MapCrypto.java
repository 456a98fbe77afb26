package ru.calveria.cartography;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

final class MapCrypto {
    private static final byte[] WRAP = "owned-map-android-wrap/v1\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BLOCK = "owned-map-stream-chunk/v2\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    static byte[] sha256(byte[] bytes) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    static String hex(byte[] bytes) {
        char[] text = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; ++index) {
            int value = bytes[index] & 0xFF;
            text[index * 2] = HEX[value >>> 4];
            text[index * 2 + 1] = HEX[value & 0xF];
        }
        return new String(text);
    }

    static void verify(byte[] publicKey, byte[] payload, byte[] signature) throws GeneralSecurityException {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(signature)) {
            throw new GeneralSecurityException("Подпись лицензии не подтверждена");
        }
    }

    static byte[] unwrap(PrivateKey privateKey, byte[] encrypted, byte[] digest) throws GeneralSecurityException {
        Cipher cipher = MapCrypto.oaep();
        cipher.init(2, privateKey, MapCrypto.oaepParameters());
        byte[] value = cipher.doFinal(encrypted);
        byte[] expected = ByteBuffer.allocate(WRAP.length + digest.length).put(WRAP).put(digest).array();
        try {
            if (value.length != expected.length + 32 || !MessageDigest.isEqual(expected, Arrays.copyOfRange(value, 0, expected.length))) {
                throw new GeneralSecurityException("Контекст ключа карты не совпадает");
            }
            byte[] dek = Arrays.copyOfRange(value, expected.length, value.length);
            return dek;
        }
        finally {
            Arrays.fill(value, (byte)0);
        }
    }

    static void checkEnrollment(PublicKey publicKey, PrivateKey privateKey) throws GeneralSecurityException {
        byte[] nonce = new byte[32];
        byte[] fingerprint = sha256(publicKey.getEncoded());
        new SecureRandom().nextBytes(nonce);
        Cipher encrypt = MapCrypto.oaep();
        encrypt.init(1, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey.getEncoded())), MapCrypto.oaepParameters());
        byte[] probe = ByteBuffer.allocate(WRAP.length + fingerprint.length + nonce.length).put(WRAP).put(fingerprint).put(nonce).array();
        byte[] decoded = MapCrypto.unwrap(privateKey, encrypt.doFinal(probe), fingerprint);
        if (!MessageDigest.isEqual(nonce, decoded)) {
            throw new GeneralSecurityException("Не удалось проверить аппаратный ключ для выпуска карты");
        }
    }

    private static Cipher oaep() throws GeneralSecurityException {
        return Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
    }

    private static OAEPParameterSpec oaepParameters() {
        return new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    }

    static byte[] decryptBlock(byte[] key, byte[] prefix, byte[] packageDigest, int file, int chunk, int plainSize, byte[] encrypted) throws GeneralSecurityException {
        byte[] nonce = ByteBuffer.allocate(12).put(prefix).putInt(file).putInt(chunk).array();
        byte[] header = ByteBuffer.allocate(BLOCK.length + packageDigest.length + 12).put(BLOCK).put(packageDigest).putInt(file).putInt(chunk).putInt(plainSize).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(2, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(header);
        return cipher.doFinal(encrypted);
    }
}
