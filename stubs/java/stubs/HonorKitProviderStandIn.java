package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for the Honor kit service's provider (authority {@link #AUTHORITY}), a device service
 * that only Honor phones carry. It answers call("queryBusinessData", "globalReach",
 * {queryParamList:["uuid"]}) with {result:true, uuid}; the uuid is made once per provider, as a
 * device keeps its own. Anything else gets {result:false}. A test that plays an Honor device
 * installs it and sets Build.MANUFACTURER (ShadowBuild.setManufacturer("HONOR")).
 */
public final class HonorKitProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.hihonor.brain.kitservice.provider.KitProvider";

    /** This device's Global Reach uuid. */
    public final String uuid = UUID.randomUUID().toString();
    /** Number of calls so far. */
    public volatile int calls;

    /** Makes the provider known to the package manager and the content resolver. */
    public static HonorKitProviderStandIn install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = "com.hihonor.brain.kitservice";
        info.name = HonorKitProviderStandIn.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        return Robolectric.setupContentProvider(HonorKitProviderStandIn.class, AUTHORITY);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        calls++;
        ArrayList<String> params = extras == null ? null : extras.getStringArrayList("queryParamList");
        boolean ok = "queryBusinessData".equals(method) && "globalReach".equals(arg)
                && params != null && params.contains("uuid");
        Bundle out = new Bundle();
        out.putBoolean("result", ok);
        if (ok) out.putString("uuid", uuid);
        return out;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
