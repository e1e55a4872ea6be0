package permission.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * Contract that handles the <a href="https://developer.android.com/reference/android/Manifest.permission">
 * permission</a> request.
 *
 * <p>If you want to request multiple permissions use {@link RequestPermissionsContract}.</p>
 *
 * <p>Prior to requesting the permission you can get the current status by using
 * {@link RequestPermissionContract#getSynchronousResult(Context, String)}.
 * Calling {@link androidx.activity.result.ActivityResultLauncher#launch} with that permission will pop up the
 * standard system dialog to grant you the permission.</p>
 *
 * This contract provides results as a boolean, where {@code true} means user has accepted the
 * permission and {@code false} means user has denied the request.
 */
public final class RequestPermissionContract extends ActivityResultContract<String, Boolean> {

    /**
     * A single permission is sent as a one-element array so it goes through the same
     * multi-permission request.
     */
    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @NonNull String input) {
        return RequestPermissionsContract.createPermissionsIntent(new String[]{input});
    }

    @Nullable
    @Override
    public SynchronousResult<Boolean> getSynchronousResult(@NonNull Context context,
                                                           @Nullable String input) {
        // A null permission resolves to false at once, without a dialog.
        if (input == null) {
            return new SynchronousResult<>(false);
        }
        if (ContextCompat.checkSelfPermission(context, input) == PackageManager.PERMISSION_GRANTED) {
            return new SynchronousResult<>(true);
        }

        // Not yet granted, so null makes the launcher show the system dialog.
        return null;
    }

    @Override
    @NonNull
    public Boolean parseResult(int resultCode, @Nullable Intent intent) {
        // Cancellation and a missing intent read the same as a denial.
        if (intent == null || resultCode != Activity.RESULT_OK) return false;

        int[] grantResults = intent
                .getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");

        // An empty grant array, as when the request is interrupted, counts as denied. Only the
        // first entry matters because exactly one permission was requested.
        if (grantResults == null || grantResults.length == 0) return false;

        return grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
}
