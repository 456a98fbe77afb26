/*
 * Opens, or creates on first use, an RSA-2048 key pair in the Android Keystore that may only
 * decrypt, using OAEP padding with SHA-256. It rejects the key unless the platform reports it as
 * hardware-backed with private material that cannot be exported. openOrEnroll is the only way to
 * get an instance, which carries the key handle, the encoded public key and a hex SHA-256
 * fingerprint of that encoding, while checkEnrollment hands the same pair to MapCrypto.
 */
package ru.calveria.cartography;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

final class AndroidDeviceKey
{
    private static final String ALIAS = "calveria.offline-cartography.rsa.v1";

    final PrivateKey privateKey;
    final byte[] publicKey;
    /**
     * Hex form of the SHA-256 of publicKey, computed once in the constructor, so it changes only
     * if the stored key is regenerated.
     */
    final String fingerprint;
    private final PublicKey rsaPublic;

    private AndroidDeviceKey(PrivateKey privateKey, PublicKey rsaPublic) throws GeneralSecurityException
    {
        this.privateKey = privateKey;
        this.rsaPublic = rsaPublic;
        publicKey = rsaPublic.getEncoded();
        fingerprint = MapCrypto.hex(MapCrypto.sha256(publicKey));
    }

    void checkEnrollment() throws GeneralSecurityException { MapCrypto.checkEnrollment(rsaPublic, privateKey); }

    /**
     * Synchronized so that two concurrent first calls cannot both find the alias missing and each
     * generate a different key pair under it.
     */
    static synchronized AndroidDeviceKey openOrEnroll() throws GeneralSecurityException, IOException
    {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore has to be loaded, with no input stream, before any alias lookup or
        // key read.
        store.load(null);
        if (!store.containsAlias(ALIAS))
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(
                    ALIAS, KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKeyPair();
        }
        PrivateKey key = (PrivateKey)store.getKey(ALIAS, null);
        KeyInfo info = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
                .getKeySpec(key, KeyInfo.class);
        boolean secure = info.isInsideSecureHardware();
        // From Android 12 the security level replaces the older flag, and only a trusted
        // environment or StrongBox counts as secure there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            int level = info.getSecurityLevel();
            secure = level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
                    level == KeyProperties.SECURITY_LEVEL_STRONGBOX;
        }
        // Only a hardware-backed key whose private material cannot be exported is accepted
        if (!secure || key.getEncoded() != null)
            throw new GeneralSecurityException("Для карты требуется аппаратный ключ Android Keystore");
        // The public half is read from the certificate the keystore keeps under the same alias.
        return new AndroidDeviceKey(key, store.getCertificate(ALIAS).getPublicKey());
    }
}
