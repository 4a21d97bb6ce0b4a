/*
 * Parses and checks an update manifest JSON, then reports which releases are newer than the
 * installed build. parse checks the product, channel and schema, reads the "latest" block and a
 * release list ordered newest first, and requires the first release to match "latest". For schema
 * 1 it also reads the application id, minimum SDK, mandatory flag and APK digest and size. Each
 * failed check throws the code-4 UpdateException built by newError. updatesSince filters the
 * stored releases into a PageResult whose status number records which check decided the outcome.
 */
package app.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManifest {
    /**
     * Matched against the whole string: it must start with a letter or digit and is at most 40
     * characters in total.
     */
    public static final Pattern VERSION_PATTERN =
            Pattern.compile("[A-Za-z0-9][A-Za-z0-9._+-]{0,39}");
    public static final Pattern SHA256_PATTERN =
            Pattern.compile("[0-9a-f]{64}");
    /**
     * Checks only the four-two-two digit layout, not whether the day exists.
     */
    public static final Pattern DATE_PATTERN = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");
    /**
     * Needs at least two dot-separated segments, each starting with a letter: "a.b" passes, "a"
     * fails.
     */
    public static final Pattern APPLICATION_ID_PATTERN =
            Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    /**
     * Allows lowercase letters, digits and hyphens, 1 to 16 characters.
     */
    public static final Pattern CHANNEL_PATTERN = Pattern.compile("[a-z0-9-]{1,16}");
    public final long sequence;
    public final String displayVersion;
    public final long versionCode;
    public final List releases;
    /**
     * False when the schema is above 1, or when schema 1 names a minUpdaterSchema above 1.
     */
    public final boolean installable;
    public final int minSdk;
    public final boolean mandatory;
    /**
     * Empty, with apkBytes 0, when the manifest is not schema 1.
     */
    public final String sha256;
    public final long apkBytes;

    public UpdateManifest(long sequence, String displayVersion, long versionCode,
                           ArrayList releases, boolean installable, int minSdk,
                           boolean mandatory, String sha256, long apkBytes) {
        this.sequence = sequence;
        this.displayVersion = displayVersion;
        this.versionCode = versionCode;
        this.releases = Collections.unmodifiableList(releases);
        this.installable = installable;
        this.minSdk = minSdk;
        this.mandatory = mandatory;
        this.sha256 = sha256;
        this.apkBytes = apkBytes;
    }

    public static UpdateException newError(String message, JSONException cause) {
        return new UpdateException(4, message, cause);
    }

    /**
     * With a pattern, the raw string must match it in full and is returned untrimmed, and
     * maxLength is ignored. Without a pattern, the text is length- and control-checked, trimmed,
     * and must not end up empty.
     */
    public static String readText(JSONObject root, String key, Pattern pattern,
                              int maxLength) throws UpdateException {
        // opt gives null for a missing key and JSONObject.NULL for a JSON null; neither is a
        // String, so both count as missing.
        Object value = root.opt(key);
        if (!(value instanceof String)) throw newError("missing text: " + key, null);
        String text = (String) value;
        if (pattern != null) {
            if (!pattern.matcher(text).matches()) {
                throw newError("invalid text: " + key, null);
            }
            return text;
        }
        text = sanitizeText(maxLength, text);
        if (text.isEmpty()) {
            throw newError("empty text: " + key, null);
        }
        return text;
    }

    // Accepts only integral JSON numbers within [min, max]
    public static long readLong(JSONObject root, String key, long min, long max)
            throws UpdateException {
        Object value = root.opt(key);
        // Double, Float and BigDecimal values are refused even when they are whole numbers.
        if (!(value instanceof Number) || value instanceof Double
                || value instanceof Float || value instanceof BigDecimal) {
            throw newError("missing integer: " + key, null);
        }
        // BigInteger values wider than 62 bits are refused before longValue() could wrap them into
        // a wrong long.
        if (value instanceof BigInteger && ((BigInteger) value).bitLength() > 62) {
            throw newError("integer out of range: " + key, null);
        }
        long longValue = ((Number) value).longValue();
        if (longValue < min || longValue > max) {
            throw newError("integer out of range: " + key, null);
        }
        return longValue;
    }

    /**
     * Checks run in a fixed order and the first one that applies picks the status: 1 with an empty
     * list when nothing is newer, then 3 when not installable, 4 when the device SDK is too low, 5
     * for the download case below, and 2 otherwise. Example: installed 100, manifest 130 with
     * releases 130, 120, 100 gives [130, 120].
     */
    public final PageResult updatesSince(long installedVersionCode, int deviceSdk,
                                    long downloadId, boolean queriedDownloadSeen) {
        if (this.versionCode <= installedVersionCode) {
            return new PageResult(1, Collections.emptyList());
        }
        ArrayList<Object> result = new ArrayList<Object>();
        for (ReleaseEntry release : (List<ReleaseEntry>) this.releases) {
            if (release.versionCode > installedVersionCode
                    && release.versionCode <= this.versionCode) {
                result.add(release);
            }
        }
        if (!this.installable) {
            return new PageResult(3, result);
        }
        if (this.minSdk > deviceSdk) {
            return new PageResult(4, result);
        }
        if (!this.mandatory && !queriedDownloadSeen && downloadId == this.versionCode) {
            return new PageResult(5, result);
        }
        return new PageResult(2, result);
    }

    public static UpdateManifest parse(JSONObject root, String expectedChannel,
                                String expectedApplicationId) throws UpdateException, JSONException {
        // expectedChannel must itself be a valid channel name before it is compared with the
        // manifest.
        if (!CHANNEL_PATTERN.matcher(expectedChannel).matches()) {
            throw newError("invalid expected channel", null);
        }
        // schema must be at least 1; its value decides below whether the APK details are read.
        int schema = (int) readLong(root, "schema", 1, Integer.MAX_VALUE);
        // Because equals is called on the constant, a missing or non-text product also fails.
        if (!"MoyuMasterAndroid".equals(root.opt("product"))) {
            throw newError("wrong product", null);
        }
        if (!expectedChannel.equals(root.opt("channel"))) {
            throw newError("wrong channel", null);
        }
        long sequence = readLong(root, "sequence", 1, Long.MAX_VALUE);
        Object latestValue = root.opt("latest");
        if (!(latestValue instanceof JSONObject)) {
            throw newError("missing object: " + "latest", null);
        }
        JSONObject latest = (JSONObject) latestValue;
        String version = readText(latest, "version", VERSION_PATTERN, 200);
        String displayVersion = readText(latest, "displayVersion", null, 40);
        long versionCode = readLong(latest, "versionCode",
                1, 2100000000L);
        String latestDate = readText(latest, "releasedAt", DATE_PATTERN, 200);
        Object releasesValue = root.opt("releases");
        if (!(releasesValue instanceof JSONArray)) {
            throw newError("missing array: " + "releases", null);
        }
        JSONArray array = (JSONArray) releasesValue;
        if (array.length() < 1 || array.length() > 30) {
            throw newError("invalid release count", null);
        }
        ArrayList<ReleaseEntry> releases = new ArrayList<ReleaseEntry>();
        // Starts at Long.MAX_VALUE so the first code always passes; each later code must be
        // strictly smaller, so duplicates fail. Example: 130, 120, 100 passes, while 130, 130
        // fails.
        long previousCode = Long.MAX_VALUE;
        for (int i = 0; i < array.length(); i++) {
            Object objectValue = array.get(i);
            if (!(objectValue instanceof JSONObject)) {
                throw newError("release is not an object", null);
            }
            JSONObject object = (JSONObject) objectValue;
            String releaseVersion = readText(object, "version", VERSION_PATTERN, 200);
            String releaseDisplay = readText(object, "displayVersion", null, 40);
            long releaseCode = readLong(object, "versionCode",
                    1, 2100000000L);
            String releaseDate = readText(object, "date", DATE_PATTERN, 200);
            // title is optional, but when present it must be non-empty text of up to 80
            // characters.
            String title = object.has("title")
                    ? readText(object, "title", null, 80) : null;
            Object notesValue = object.opt("notes");
            if (!(notesValue instanceof JSONArray)) {
                throw newError("missing array: " + "notes", null);
            }
            JSONArray notesArray = (JSONArray) notesValue;
            if (notesArray.length() > 40) {
                throw newError("too many release notes", null);
            }
            ArrayList<String> notes = new ArrayList<String>();
            for (int j = 0; j < notesArray.length(); j++) {
                Object noteValue = notesArray.get(j);
                if (!(noteValue instanceof String)) {
                    throw newError("release note is not text", null);
                }
                String note = sanitizeText(400, (String) noteValue);
                if (note.isEmpty()) {
                    throw newError("empty release note", null);
                }
                notes.add(note);
            }
            ReleaseEntry release = new ReleaseEntry(
                    releaseVersion, releaseDisplay, releaseCode, releaseDate, title, notes);
            if (releaseCode >= previousCode) {
                throw newError("releases must be newest first", null);
            }
            previousCode = releaseCode;
            releases.add(release);
        }
        // The list has at least one entry, so get(0) is the newest release; it must agree with
        // "latest" in version, display version, code and date.
        ReleaseEntry newest = (ReleaseEntry) releases.get(0);
        if (!newest.version.equals(version)
                || !newest.displayVersion.equals(displayVersion)
                || newest.versionCode != versionCode
                || !newest.date.equals(latestDate)) {
            throw newError("latest does not match its release entry", null);
        }

        // Only schema 1 manifests carry installable APK details
        boolean installable = schema <= 1;
        int minimumSdk = 0;
        boolean mandatory = false;
        String apkSha256 = "";
        long apkBytes = 0;
        // Higher schemas skip this block and return with installable false, minSdk 0 and no APK
        // digest.
        if (schema == 1) {
            String applicationId = readText(latest, "applicationId",
                    APPLICATION_ID_PATTERN, 200);
            if (!expectedApplicationId.equals(applicationId)) {
                throw newError("manifest is for another application", null);
            }
            // A minUpdaterSchema above 1 still parses successfully but marks the update as not
            // installable.
            int minimumUpdaterSchema = (int) readLong(latest, "minUpdaterSchema",
                    1, Integer.MAX_VALUE);
            minimumSdk = (int) readLong(latest, "minSdk",
                    1, 1000);
            Object mandatoryValue = latest.opt("mandatory");
            if (!(mandatoryValue instanceof Boolean)) {
                throw newError("missing flag: " + "mandatory", null);
            }
            boolean mandatoryFlag = ((Boolean) mandatoryValue).booleanValue();
            Object apkValue = latest.opt("apk");
            if (!(apkValue instanceof JSONObject)) {
                throw newError("missing object: " + "apk", null);
            }
            JSONObject apk = (JSONObject) apkValue;
            String digest = readText(apk, "sha256", SHA256_PATTERN, 200);
            // The APK size must be between 1 and 314572800 bytes (300 × 1024 × 1024).
            long bytes = readLong(apk, "bytes", 1, 314572800L);
            return new UpdateManifest(sequence, displayVersion, versionCode, releases,
                    minimumUpdaterSchema <= 1, minimumSdk, mandatoryFlag, digest, bytes);
        }
        return new UpdateManifest(sequence, displayVersion, versionCode, releases,
                installable, minimumSdk, mandatory, apkSha256, apkBytes);
    }

    // Rejects over-long text and control characters, then trims
    public static String sanitizeText(int maxLength, String value) throws UpdateException {
        // Length is checked before trimming, so surrounding spaces count toward the limit.
        if (value.length() > maxLength) {
            throw newError("text too long", null);
        }
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            // Characters below 32, including tab and newline, and DEL are refused; every other
            // character passes.
            if (current < 32 || current == 127) {
                throw newError("control character in text", null);
            }
        }
        return value.trim();
    }
}
