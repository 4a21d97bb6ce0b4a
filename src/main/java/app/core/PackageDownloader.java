/*
 * Fetches a channel's update manifest and downloads an APK named by its SHA-256 hash into a
 * directory, resuming from a partial file. download reuses a verified cached file; otherwise it
 * calls downloadToFile up to three times and renames the partial file only after its length and
 * hash both match. Failures are UpdateException codes: 1 and 2 are retried, 4 marks rejected
 * input, 6 a size or hash mismatch, 7 a storage failure and 10 cancellation. The owner's
 * installing flag aborts with code 10, checked before each attempt and after each received chunk.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Downloads update manifests and packages, resuming partial transfers and checking SHA-256 hashes. */
public final class PackageDownloader {
    /**
     * Only 64 lowercase hex digits pass, the same form sha256 produces, so an uppercase hash is
     * rejected.
     */
    public static final Pattern HASH_PATTERN = Pattern.compile("[0-9a-f]{64}");
    /**
     * Channel ids are limited to lowercase letters, digits and hyphens because they are inserted
     * into the manifest URL path.
     */
    public static final Pattern CHANNEL_PATTERN = Pattern.compile("[a-z0-9-]{1,16}");
    /**
     * The groups are the first byte, the last byte and the total length of a 206 response.
     */
    public static final Pattern RANGE_PATTERN = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");
    public final String baseUrl;
    /**
     * Base wait before a retry; it doubles with each attempt.
     */
    public final long retryDelayMs;

    /**
     * The base URL must be HTTPS, or plain HTTP to a loopback host, with no user info, query or
     * fragment, because request paths are appended to it by string concatenation. configured is the
     * update_base_url setting in moyu_update; null keeps the default.
     */
    public PackageDownloader(String configured) {
        String base = configured != null ? configured : "https://updates.example/updates/";
        try {
            URL url = new URL(base);
            boolean https = "https".equals(url.getProtocol());
            // Plain HTTP is only accepted for loopback hosts.
            boolean loopbackHttp = false;
            if ("http".equals(url.getProtocol())) {
                String host = url.getHost();
                if ("localhost".equals(host)) {
                    loopbackHttp = true;
                } else if (host.matches("[0-9.]+|\\[[0-9a-fA-F:]+\\]")) {
                    try {
                        loopbackHttp = InetAddress.getByName(host).isLoopbackAddress();
                    } catch (IOException error) {
                        loopbackHttp = false;
                    }
                }
            }
            // && binds tighter than ||, so this rejects a URL that is neither HTTPS nor loopback
            // HTTP, or that carries user info, a query or a fragment.
            if (!https && !loopbackHttp
                    || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null) {
                throw new IllegalArgumentException("unsafe update base URL");
            }
        } catch (MalformedURLException error) {
            throw new IllegalArgumentException("invalid update base URL", error);
        }
        this.baseUrl = base;
        this.retryDelayMs = 1500L;
    }

    /**
     * Returns the raw manifest bytes and leaves parsing to the caller.
     */
    public final byte[] fetchManifest(String channelId) throws UpdateException {
        if (!CHANNEL_PATTERN.matcher(channelId).matches()) {
            throw new UpdateException(4, "invalid channel");
        }
        HttpURLConnection connection = null;
        try {
            // The changing ts value makes every request URL different, so intermediate caches
            // cannot answer with an older manifest.
            String url = baseUrl + channelId + "/latest.json?ts=" + System.currentTimeMillis();
            connection = openConnection(url);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new UpdateException(2, "HTTP " + code);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    // The 2 MiB cap is checked before each write, so a body of exactly 2,097,152
                    // bytes is accepted and one more byte fails with code 4.
                    if (output.size() + read > 2 * 1024 * 1024) {
                        throw new UpdateException(4, "manifest too large");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } catch (IOException error) {
            throw new UpdateException(1, "manifest request failed", error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns the verified hash.apk file in destination; size must be positive.
     */
    public final File download(String aPackageSha256, long size, File destination, ProgressReporter progress, ValueHolder owner)
            throws UpdateException {
        if (!HASH_PATTERN.matcher(aPackageSha256).matches() || size <= 0L) {
            throw new UpdateException(4, "invalid package description");
        }
        if (!destination.isDirectory() && !destination.mkdirs()) {
            throw new UpdateException(7, "cannot create download directory");
        }
        final File complete = new File(destination, aPackageSha256 + ".apk");
        final File partial = new File(destination, aPackageSha256 + ".part");
        if (complete.isFile()) {
            // A cached complete file is reused only if both its length and its hash match;
            // otherwise it is deleted before downloading again.
            if (complete.length() == size && sha256(complete).equals(aPackageSha256)) {
                progress.reportProgress(size, size);
                return complete;
            }
            if (!complete.delete()) {
                throw new UpdateException(7, "cannot replace cached package");
            }
        }
        UpdateException last = null;
        // Up to three attempts. After a code 1 or 2 failure the thread sleeps 1500 << attempt ms,
        // that is 1.5 s, 3 s and 6 s, and the partial file stays so the next attempt resumes from
        // its length.
        for (int attempt = 0; attempt < 3; attempt++) {
            // owner.value must hold the AppUpdater, whose installing flag is read here as the
            // cancel signal.
            if (((AppUpdater) owner.value).installing) {
                throw new UpdateException(10, "cancelled");
            }
            try {
                downloadToFile(aPackageSha256, size, partial, progress, owner);
                last = null;
                break;
            } catch (UpdateException error) {
                last = error;
                // Any other code, such as a size mismatch or a storage error, is thrown at once
                // without retry.
                if (error.errorCode != 1 && error.errorCode != 2) {
                    throw error;
                }
                try {
                    Thread.sleep(retryDelayMs << attempt);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new UpdateException(10, "interrupted", interrupted);
                }
            }
        }
        // last is non-null only when all three attempts failed with retryable codes.
        if (last != null) throw last;
        // This check also covers a partial file that was already full length before any request; a
        // mismatch deletes it so the next call starts from zero.
        if (partial.length() != size || !sha256(partial).equals(aPackageSha256)) {
            partial.delete();
            throw new UpdateException(6, "package hash mismatch");
        }
        // The rename comes after verification, so the .apk name is given only to bytes that passed
        // the check.
        if (!partial.renameTo(complete)) {
            throw new UpdateException(7, "cannot finalize package");
        }
        return complete;
    }

    /**
     * Makes one transfer attempt into partial and appends from its current length when the server
     * honours the range; the hash is not checked here.
     */
    public final void downloadToFile(String aPackageSha256, long size, File partial, ProgressReporter progress, ValueHolder owner)
            throws UpdateException {
        long existing = partial.isFile() ? partial.length() : 0L;
        // A partial file longer than the package cannot be a prefix of it, so it is discarded.
        if (existing > size) {
            partial.delete();
            existing = 0L;
        }
        // A full-length partial needs no request; download verifies it afterwards.
        if (existing == size) {
            progress.reportProgress(size, size);
            return;
        }
        HttpURLConnection connection = null;
        try {
            // Files sit under a folder named after the first two hash characters, so a hash
            // starting ab12 is fetched from files/ab/ followed by the full hash.
            String url = baseUrl + "files/" + aPackageSha256.substring(0, 2) + "/" + aPackageSha256;
            connection = openConnection(url);
            // Transport compression must not change the bytes covered by Content-Range,
            // the content hash, or resume offsets.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (existing > 0L) connection.setRequestProperty("Range", "bytes=" + existing + "-");
            int code = connection.getResponseCode();
            boolean append = false;
            long current = 0L;
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                // String.valueOf turns a missing header into the text null, which fails the
                // pattern. With 1000 bytes on disk and size 5000 the header must read bytes
                // 1000-4999/5000; the end byte is not compared.
                Matcher matcher = RANGE_PATTERN.matcher(String.valueOf(connection.getHeaderField("Content-Range")));
                if (!matcher.matches()
                        || Long.parseLong(matcher.group(1)) != existing
                        || Long.parseLong(matcher.group(3)) != size) {
                    throw new UpdateException(2, "unexpected content range");
                }
                append = true;
                current = existing;
            } else if (code == HttpURLConnection.HTTP_OK) {
                current = 0L;
            } else if (code == 416) {
                partial.delete();
                throw new UpdateException(1, "range rejected, restarting");
            } else {
                throw new UpdateException(2, "HTTP " + code);
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial, append)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    // Cancellation is checked after each chunk of up to 64 KiB.
                    if (((AppUpdater) owner.value).installing) {
                        throw new UpdateException(10, "cancelled");
                    }
                    current += read;
                    // More bytes than announced cannot match the hash, so the partial file is
                    // deleted.
                    if (current > size) {
                        partial.delete();
                        throw new UpdateException(6, "package larger than announced");
                    }
                    output.write(buffer, 0, read);
                    progress.reportProgress(current, size);
                }
                output.getFD().sync();
            }
            // A stream that ends short keeps the partial file and gives code 1, so the next
            // attempt resumes where this one stopped.
            if (current != size) throw new UpdateException(1, "connection ended early");
        } catch (IOException error) {
            // Disk-full errors are recognised only by their message text and become non-retryable
            // code 7; every other I/O failure is code 1.
            String text = String.valueOf(error.getMessage()).toLowerCase(Locale.ROOT);
            if (text.contains("enospc") || text.contains("no space left")) {
                throw new UpdateException(7, "no space left", error);
            }
            throw new UpdateException(1, "download interrupted", error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Every request is a GET with a 15 s connect timeout, a 30 s read timeout and a fixed user
     * agent.
     */
    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "MoyuMaster-Android-Updater/1");
        return connection;
    }

    /**
     * Returns the digest as 64 lowercase hex characters, the form HASH_PATTERN accepts; read or
     * algorithm failures become code 7.
     */
    public static String sha256(File file) throws UpdateException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
            StringBuilder builder = new StringBuilder(64);
            for (byte b : digest.digest()) builder.append(String.format(Locale.ROOT, "%02x", b));
            return builder.toString();
        } catch (IOException | NoSuchAlgorithmException error) {
            throw new UpdateException(7, "cannot hash package", error);
        }
    }
}
