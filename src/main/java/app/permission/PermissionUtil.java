/*
 * Keeps one outstanding runtime-permission request in static fields, launches a separate activity
 * to ask for the permissions, and routes the result back to the stored callback.
 * requestPermissions records the request code and callback, then starts that activity. When there
 * is nothing to ask, or the device is below Android M, it calls onPermissionGranted at once
 * instead. The result must then be passed to handlePermissionResult with the same code, which
 * clears the pending state and reports either a grant or the denied names. Because the state is
 * static, a second request made before the first result arrives replaces the first callback.
 */
package app.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dropbox.mfsdk.view.RequestPermissionActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

  /**
   * onPermissionGranted means no result was a denial, or no request was needed; onPermissionDenied
   * receives only the denied names, plus whether the system will no longer show its prompt for
   * them.
   */
  public interface PermissionCallback {
    void onPermissionGranted();

    void onPermissionDenied(String[] permanentlyDeniedPermissions, boolean alwaysDenied);
  }

  /**
   * Callback of the single outstanding request, replaced by every requestPermissions call.
   */
  private static PermissionCallback pendingCallback;
  /**
   * -1 means nothing is pending. While it holds this value, handlePermissionResult ignores every
   * result. Both are cleared once a result is handled.
   */
  private static int pendingRequestCode = -1;

  public interface ConfirmCallback {
    void onConfirm();

    void onCancel();
  }

  /**
   * confirmText and cancelText are resource names looked up through ResourceHelper, not display
   * text. The dialog can't be dismissed by back or an outside tap, so when cancelText is null or
   * empty the confirm button is the only way out.
   */
  public static void showConfirmDialog(Context context, String message, String confirmText, String cancelText,
                                       final ConfirmCallback callback) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    builder.setTitle(ResourceHelper.getString(context, "auth_notice"));
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setPositiveButton(ResourceHelper.getString(context, confirmText), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        callback.onConfirm();
      }
    });

    if (cancelText != null && !cancelText.isEmpty()) {
      builder.setNegativeButton(ResourceHelper.getString(context, cancelText), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          callback.onCancel();
        }
      });
    }

    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Returns true as soon as any one permission reports no rationale, which after a denial means
   * the system will not prompt again. For example, with {CAMERA, STORAGE}, where CAMERA still
   * gives a rationale and STORAGE does not, the result is true. The context is cast to Activity,
   * so any other context throws ClassCastException.
   */
  private static boolean isPermanentlyDenied(Context context, String... permissions) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    }
    for (String permission : permissions) {
      if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps the input order. For example, {CAMERA, STORAGE} with only CAMERA granted yields
   * {STORAGE}; an empty input yields an empty array.
   */
  public static String[] getUngrantedPermissions(Context context, String[] permissions) {
    List<String> ungrantedPermissions = new ArrayList<>();
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
        ungrantedPermissions.add(permission);
      }
    }
    return ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]);
  }


  public static void requestPermissions(Context context, int requestCode, String[] permissions, PermissionCallback callback) {
    pendingRequestCode = requestCode;
    pendingCallback = callback;
    // Below M, permissions are granted at install time, so the callback runs synchronously, before
    // this method returns.
    if (permissions.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      PermissionUtil.startPermissionActivity(context, permissions, pendingRequestCode);
    } else if (pendingCallback != null) {
      pendingCallback.onPermissionGranted();
    }
  }

  /**
   * The fields are cleared before the callback runs, so a callback that starts a new request keeps
   * its own pending state instead of having it wiped here.
   */
  public static void handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    if (pendingRequestCode != -1 && requestCode == pendingRequestCode) {
      PermissionCallback callback = pendingCallback;
      pendingCallback = null;
      pendingRequestCode = -1;
      if (callback != null) {
        List<String> failedPermissions = new ArrayList<>();
        // permissions and grantResults are parallel arrays. With {CAMERA, STORAGE} and {GRANTED,
        // DENIED}, failed becomes {STORAGE}.
        for (int i = 0; i < grantResults.length; i++) {
          if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
            failedPermissions.add(permissions[i]);
          }
        }

        if (failedPermissions.size() > 0) {
          String[] failed = failedPermissions.toArray(new String[failedPermissions.size()]);
          boolean permanentReject = PermissionUtil.isPermanentlyDenied(activity, failed);
          callback.onPermissionDenied(failed, permanentReject);
        } else {
          callback.onPermissionGranted();
        }
      }
    }
  }

  /**
   * Must be given an Activity, which also lets startActivity work without FLAG_ACTIVITY_NEW_TASK.
   * The launched activity reads the "permissions" and "requestCode" extras.
   */
  public static void startPermissionActivity(Context context, String[] permissions, int requestCode) {
    if (!(context instanceof Activity)) {
      throw new IllegalArgumentException("Context must be an Activity");
    }
    Intent intent = new Intent(context, RequestPermissionActivity.class);
    intent.putExtra("permissions", permissions);
    intent.putExtra("requestCode", requestCode);
    context.startActivity(intent);
  }
}
