/*
 * Checks a fixed HTTPS directory for a newer build of this app, then downloads it as an APK that
 * must match a published size and SHA-256 as well as the installed package's name, version and
 * signers. check reads release.json and returns an instance describing the offered release only
 * when its version code exceeds the installed one, otherwise null. fetch, called on that instance,
 * downloads the file named after versionName and verifies it against the fields check recorded.
 * Both requests go through connection, while installed, signingFlag, version and signatures absorb
 * PackageManager differences between API levels.
 */
package ru.calveria.cartography;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdates
{
    private static final String DIRECTORY = "https://downloads.vendor.example/app/";
    /**
     * 40 MiB, that is 41,943,040 bytes; check refuses any release that declares more.
     */
    private static final long MAX_APK = 40L * 1024 * 1024;

    /**
     * These fields come from a validated release.json and are what fetch compares the download
     * against.
     */
    final int versionCode;
    final String versionName;
    final String sha256;
    final long bytes;

    private AppUpdates(int versionCode, String versionName, String sha256, long bytes)
    {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.sha256 = sha256;
        this.bytes = bytes;
    }

    static AppUpdates check(Context context) throws IOException
    {
        HttpsURLConnection connection = connection(DIRECTORY + "release.json", "application/json");
        try
        {
            // Redirects are disabled, so a 3xx answer also fails here.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                throw new IOException("Каталог обновлений недоступен");
            try (InputStream source = connection.getInputStream();
                 ByteArrayOutputStream raw = new ByteArrayOutputStream())
            {
                byte[] block = new byte[1024];
                int read;
                // The size is checked before each write, e.g. with 3,584 bytes buffered a
                // 1,024-byte block makes 4,608 and aborts, so at most 4,096 bytes are ever kept.
                while ((read = source.read(block)) != -1)
                {
                    // The release description is small; anything larger is rejected
                    if (raw.size() + read > 4096) throw new IOException("Слишком большое описание обновления");
                    raw.write(block, 0, read);
                }
                JSONObject release = new JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8));
                // A description naming any other package is rejected outright.
                if (!context.getPackageName().equals(release.getString("package")))
                    throw new IOException();
                int code = release.getInt("versionCode");
                String name = release.getString("versionName");
                String hash = release.getString("sha256");
                long size = release.getLong("bytes");
                // versionName must be three dot-separated numbers because it becomes part of the
                // download file name, and sha256 must be exactly 64 lowercase hex characters
                // because fetch compares it as a plain string.
                if (!name.matches("[0-9]+\\.[0-9]+\\.[0-9]+") ||
                        !hash.matches("[0-9a-f]{64}") || size <= 0 || size > MAX_APK)
                    throw new IOException();
                // Only a strictly higher version code counts as an update, so an equal or lower
                // one yields null.
                return code > version(installed(context)) ?
                        new AppUpdates(code, name, hash, size) : null;
            }
            catch (JSONException | PackageManager.NameNotFoundException exception)
            {
                throw new IOException("Не удалось проверить версию", exception);
            }
        }
        finally { connection.disconnect(); }
    }

    File fetch(Context context) throws IOException
    {
        String fileName = "Offline-Charts-" + versionName + ".apk";
        // A fresh random subdirectory under the shared root keeps each download apart, and a false
        // from mkdirs stops the work before anything is written.
        File directory = new File(SharedFileProvider.root(context), UUID.randomUUID().toString());
        if (!directory.mkdirs()) throw new IOException("Хранилище для обновления недоступно");
        File updateFile = new File(directory, fileName);
        HttpsURLConnection connection = connection(
                DIRECTORY + fileName, "application/vnd.android.package-archive");
        boolean complete = false;
        try
        {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                throw new IOException("Обновление недоступно");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            try (InputStream source = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(updateFile))
            {
                byte[] block = new byte[32 * 1024];
                int read;
                // Counting before writing stops an oversized body at once, e.g. with 1,000,000
                // bytes declared, the block that brings the total to 1,010,000 throws.
                while ((read = source.read(block)) != -1)
                {
                    copied += read;
                    if (copied > bytes) throw new IOException("Размер установщика не совпадает");
                    digest.update(block, 0, read);
                    output.write(block, 0, read);
                }
            }
            // The equality check catches a body shorter than declared, which the loop alone cannot
            // detect.
            if (copied != bytes || !sha256.equals(MapCrypto.hex(digest.digest())))
                throw new IOException("Контрольная сумма не совпадает");
            // The downloaded package must match the installed one in name and signers
            PackageInfo installed = installed(context);
            // The archive is parsed with the same signing flag as the installed package, so both
            // PackageInfo objects carry comparable signer data.
            PackageInfo candidate = context.getPackageManager().getPackageArchiveInfo(
                    updateFile.getAbsolutePath(), signingFlag());
            // The parsed APK must agree with release.json on version code and name, not only with
            // the installed package, so a file renamed on the server is still refused.
            if (candidate == null || !installed.packageName.equals(candidate.packageName) ||
                    version(candidate) != versionCode || !versionName.equals(candidate.versionName) ||
                    !signatures(installed).equals(signatures(candidate)))
                throw new IOException("Установщик не прошёл проверку подписи");
            complete = true;
            return updateFile;
        }
        catch (GeneralSecurityException | PackageManager.NameNotFoundException exception)
        {
            throw new IOException("Не удалось проверить установщик", exception);
        }
        finally
        {
            connection.disconnect();
            // On any failure, including a rejected check, the partial file and then its now-empty
            // directory are removed, so only a verified APK is left.
            if (!complete)
            {
                updateFile.delete();
                directory.delete();
            }
        }
    }

    private static HttpsURLConnection connection(String url, String accept) throws IOException
    {
        HttpsURLConnection connection = (HttpsURLConnection)new URL(url).openConnection();
        // With redirects off, a redirect surfaces to the callers as a non-200 response instead of
        // being followed to another address.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", accept);
        return connection;
    }

    private static PackageInfo installed(Context context) throws PackageManager.NameNotFoundException
    {
        return context.getPackageManager().getPackageInfo(
                context.getPackageName(), signingFlag());
    }

    /**
     * Android 9 and later fill signingInfo; earlier releases only fill the deprecated signatures
     * array.
     */
    private static int signingFlag()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    private static long version(PackageInfo packageInfo)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * Returns the current APK signers as a set, so order does not matter when comparing, and a
     * missing or empty signer list throws rather than letting two unsigned packages compare equal.
     */
    @SuppressWarnings("deprecation")
    private static Set<Signature> signatures(PackageInfo packageInfo) throws IOException
    {
        Signature[] result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            if (packageInfo.signingInfo == null) throw new IOException("Подпись отсутствует");
            result = packageInfo.signingInfo.getApkContentsSigners();
        }
        else result = packageInfo.signatures;
        if (result == null || result.length == 0) throw new IOException("Подпись отсутствует");
        return new HashSet<>(Arrays.asList(result));
    }
}
