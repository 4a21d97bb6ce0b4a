/*
 * Helpers for a device-vendor content provider. They hold a fixed provider URI, check the build's
 * manufacturer and brand for a vendor marker, and parse the provider's reply bundle into a
 * UuidResult.
 */
package app.core;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.Locale;

public abstract class HonorProviderUtil {
    public static final Uri providerUri = Uri.parse("content://com.hihonor.brain.kitservice.provider.KitProvider");

    public static boolean isHonorDevice() {
        String manufacturer = Build.MANUFACTURER;
        // Build fields can be null, so each falls back to an empty string before the upper-case
        // check.
        if (manufacturer == null) {
            manufacturer = "";
        }
        String str3 = Build.BRAND;
        if (str3 == null) {
            str3 = "";
        }
        // Locale.ROOT keeps upper-casing independent of the device language; a match in either
        // field is enough.
        return manufacturer.toUpperCase(Locale.ROOT).contains("HONOR") || str3.toUpperCase(Locale.ROOT).contains("HONOR");
    }

    public static UuidResult parseResult(Bundle bundle) {
        boolean ok = false;
        String uuid = "";
        if (bundle != null) {
            Object resultObj = bundle.get("result");
            // Only a real Boolean true counts as success; a missing key, the string "true" or any
            // other type means failure.
            boolean success3 = resultObj instanceof Boolean && ((Boolean) resultObj).booleanValue();
            String uuidStr = bundle.getString("uuid", "");
            // Success also needs a non-blank uuid. For example, result=true with uuid "  ab12 "
            // yields ("ab12", true), while a blank uuid yields an empty uuid with success false.
            if (!success3 || uuidStr == null || uuidStr.trim().isEmpty()) {
                ok = false;
                uuid = "";
            } else {
                uuid = uuidStr.trim();
                ok = true;
            }
        }
        return new UuidResult(uuid, ok);
    }
}
