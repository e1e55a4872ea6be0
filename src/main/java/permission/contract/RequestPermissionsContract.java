package permission.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contract that handles the <a href="https://developer.android.com/reference/android/Manifest.permission">
 * permission</a> request.
 *
 * <p>If you want to request a single permission use {@link RequestPermissionContract}.</p>
 *
 * <p>Prior to requesting the permission you can get the current status by using
 * {@link RequestPermissionsContract#getSynchronousResult(Context, String[])}.
 * Calling {@link androidx.activity.result.ActivityResultLauncher#launch} with any of the permissions
 * in this contract will pop up the standard system dialog to grant you the permission.</p>
 *
 * This contract provides results as a Map of requested permission as a key and grant status
 * as a value
 */
public final class RequestPermissionsContract extends ActivityResultContract<String[], Map<String, Boolean>> {

    /**
     * These action and extra strings must match the androidx ones. The ComponentActivity result
     * registry recognizes that action and calls requestPermissions instead of starting an
     * activity.
     */
    @NonNull
    public static Intent createPermissionsIntent(@NonNull String[] permissions) {
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
    }

    @Override
    @NonNull
    public Intent createIntent(@NonNull Context context, @NonNull String[] input) {
        return createPermissionsIntent(input);
    }

    /**
     * Returns a synchronous result when no permissions need to be requested because they are
     * all granted. If any permission is not granted, returns {@code null}
     */
    @Override
    @Nullable
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(@NonNull Context context,
                                                                        @Nullable String[] input) {
        // No permissions means an immediate empty result with no dialog.
        if (input == null || input.length == 0) {
            return new SynchronousResult<>(Collections.<String, Boolean>emptyMap());
        }

        Map<String, Boolean> statusMap = new ArrayMap<>();
        boolean allGranted = true;
        for (String perm : input) {
            // Every permission is checked, but the map is only used when all are granted.
            boolean granted = ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED;
            statusMap.put(perm, granted);
            if (!granted) {
                allGranted = false;
            }
        }

        if (allGranted) {
            return new SynchronousResult<>(statusMap);
        }

        // Null tells the launcher to show the system dialog. The partial status map is discarded.
        return null;
    }

    @Override
    @NonNull
    public Map<String, Boolean> parseResult(int resultCode, @Nullable Intent intent) {
        // Cancellation or a missing intent gives an empty map, not a map of denials.
        if (resultCode != Activity.RESULT_OK) return Collections.emptyMap();
        if (intent == null) return Collections.emptyMap();

        String[] permissions =
                intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults =
                intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");

        if (grantResults == null || permissions == null) {
            return Collections.emptyMap();
        }

        // Results are paired by index with the returned permission array. A repeated permission
        // keeps its last entry.
        int size = permissions.length;
        Map<String, Boolean> result = new HashMap<>();
        for (int i = 0; i < size; i++) {
            result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        return result;
    }
}
