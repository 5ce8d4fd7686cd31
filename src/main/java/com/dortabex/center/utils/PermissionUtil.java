/*
 * Drives a series of Android runtime-permission requests for one Activity, asking for one
 * permission at a time from an array of PermissionRequest entries. Each entry carries a label, a
 * message, a request code and what to do on denial. The caller starts with requestNextPermission
 * and forwards the Activity's onRequestPermissionsResult here. Each result then requests the next
 * ungranted entry, shows a rationale or settings dialog, or calls PermissionCallback.onGranted
 * once areAllGranted finds no remaining entry ungranted. removePermission nulls entries in the
 * shared array, so dropped permissions are skipped by every later scan.
 */
package com.dortabex.center.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.dortabex.center.R;
import com.dortabex.center.ui.tools.ToolsHelper;

public class PermissionUtil {

    /**
     * Used for every permission check, request, dialog and settings launch, so it must be non-null
     * before any of those run.
     */
    private Activity activity;
    /**
     * Null when built with the one-argument constructor. Array order is request order, and entries
     * become null once removePermission drops them.
     */
    private PermissionRequest[] permissions;
    private PermissionCallback callback;

    public PermissionUtil(Activity activity)
    {
        this.activity=activity;
    }

    public PermissionUtil(Activity activity, PermissionRequest[] permissions)
    {
        this.activity=activity;
        this.permissions=permissions;
    }

    public void setCallback(PermissionCallback callback)
    {
        this.callback=callback;
    }

    /**
     * 处理权限返回
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        try{
            // An empty result array requests nothing further from here.
            if(grantResults==null || grantResults.length==0)
            {
                return;
            }
            // Only index 0 is read because every request from this class carries a single
            // permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Processing continues only when the granted permission matches an entry with a
                // non-empty permissionName. Otherwise nothing further happens, and onGranted is
                // not called.
                boolean granted=!TextUtils.isEmpty(getPermissionName(permissions[0]));
                if(granted)
                {
                    if(areAllGranted())
                    {
                        if(callback!=null){
                            callback.onGranted();
                        }
                    }else
                    {
                        requestNextPermission();
                    }
                }
            }
            else
            {
                //permission rejected
                if(isRuntimePermissionSupported())
                {
                    // A denial with a rationale allowed is a plain denial. A denial without one
                    // usually means the user chose not to be asked again, which leads to the
                    // settings branch below.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(activity,permissions[0]))
                    {
                        // The confirm button calls requestNextPermission, which asks again for the
                        // earliest ungranted entry, normally this same permission.
                        if(!TextUtils.isEmpty(getPermissionMessage(permissions[0])))
                        {
                            AlertDialog.Builder dialog=new AlertDialog.Builder(activity)
                                    .setTitle(ResourceUtils.getString(R.string.apply_permission))
                                    .setMessage(getPermissionMessage(permissions[0]))
                                    .setPositiveButton(ResourceUtils.getString(R.string.btn_commit), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestNextPermission();
                                        }
                                    });
                            // Not cancelable, so the button is the only way out of the dialog.
                            dialog.setCancelable(false);
                            dialog.show();

                        }else
                        {
                            if(!TextUtils.isEmpty(getPermissionName(permissions[0])))
                            {
                                // With skipRequest set, handling stops here and nothing is
                                // requested or reported.
                                if(shouldSkipRequest(permissions[0]))
                                {
                                    return;
                                }
                                // Dropping the denied entry lets areAllGranted and
                                // requestNextPermission ignore it, so onGranted can fire even
                                // though this permission was refused.
                                removePermission(permissions[0]);
                                if(areAllGranted())
                                {
                                    if(callback!=null){
                                        callback.onGranted();
                                    }
                                }else
                                {
                                    requestNextPermission();
                                }
                            }
                        }

                    }
                    else
                    {
                        //show permission dialog when permission denied by check_box
                        if(shouldShowSettingsDialog(permissions[0]))
                        {
                            AlertDialog.Builder dialog=new AlertDialog.Builder(activity)
                                    .setTitle(ResourceUtils.getString(R.string.apply_permission))
                                    .setMessage(ResourceUtils.getString(R.string.opean_apply_permission) + getPermissionName(permissions[0]) + ResourceUtils.getString(R.string.opean_noml_permission))
                                    .setPositiveButton(ResourceUtils.getString(R.string.go_setting), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The result comes back to the activity's
                                            // onActivityResult with request code 12345.
                                            openAppSettings(12345);
                                        }
                                    }).setNegativeButton(ResourceUtils.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A permission not found in the array counts as
                                            // finishOnDeny, so cancelling finishes the activity.
                                            if(shouldFinishOnDeny(permissions[0])){
                                                activity.finish();
                                            }
                                        }
                                    });
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }
                }
            }
        }catch (Exception e){
            // Exceptions are printed and swallowed so they do not propagate into the activity's
            // result callback.
            e.printStackTrace();
        }
    }

    /**
     * Nulls every matching entry, not only the first, and leaves the array length unchanged.
     */
    private void removePermission(String permission) {
        if(permissions != null){
            for(int i = 0; i< permissions.length; i++){
                if(permissions[i] != null && permissions[i].permission != null && permissions[i].permission.equals(permission)){
                    permissions[i] = null;
                }
            }
        }
    }

    /**
     * Like the three lookups below, this returns the field of the first non-null entry whose
     * permission matches; here the default when nothing matches is null.
     */
    private String getPermissionMessage(String permission)
    {
        if(permissions!=null)
        {
            for(PermissionRequest request : permissions)
            {
                if(request!=null && request.permission!=null && request.permission.equals(permission))
                {
                    return request.message;
                }
            }
        }
        return null;
    }

    /**
     * The default is true when no entry matches.
     */
    private boolean shouldFinishOnDeny(String permission)
    {
        if(permissions!=null)
        {
            for(PermissionRequest request : permissions)
            {
                if(request!=null && request.permission!=null && request.permission.equals(permission))
                {
                    return request.finishOnDeny;
                }
            }
        }
        return true;
    }

    /**
     * The default is false when no entry matches.
     */
    private boolean shouldShowSettingsDialog(String permission)
    {
        if(permissions!=null)
        {
            for(PermissionRequest request : permissions)
            {
                if(request!=null && request.permission!=null && request.permission.equals(permission))
                {
                    return request.showSettingsDialog;
                }
            }
        }
        return false;
    }

    /**
     * The default is false when no entry matches.
     */
    private boolean shouldSkipRequest(String permission)
    {
        if(permissions!=null)
        {
            for(PermissionRequest request : permissions)
            {
                if(request!=null && request.permission!=null && request.permission.equals(permission))
                {
                    return request.skipRequest;
                }
            }
        }
        return false;
    }

    /**
     * requesting next permission
     */
    public void requestNextPermission()
    {
        try
        {
            // Starts true, so a null array or no runtime support leads straight to onGranted.
            boolean isPermitted=true;
            if(permissions!=null && isRuntimePermissionSupported())
            {
                for(PermissionRequest request : permissions)
                {
                    if(request!=null)
                    {
                        boolean granted=isPermissionGranted(request.permission);
                        if(granted==false)
                        {
                            isPermitted=false;
                            // The loop stops after requesting the first ungranted entry; the next
                            // step arrives through onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(activity,new String[]{request.permission},request.requestCode);
                            break;
                        }
                    }
                }
            }
            if(isPermitted)
            {
                if(callback!=null)
                {
                    callback.onGranted();
                }
            }
        }
        catch (Throwable e)
        {
            Log.e("PermissionUtil", "",e);
        }
    }

    /**
     * Requests one permission outside the sequence and never calls the callback. With no array it
     * uses request code 1; with an array it uses the matching entry's requestCode and does nothing
     * if the permission is not listed.
     */
    public void requestPermission(String permission)
    {
        if(isRuntimePermissionSupported() && permission!=null)
        {
            if(permissions==null)
            {
                if(!isPermissionGranted(permission))
                {
                    ActivityCompat.requestPermissions(activity,new String[]{permission},1);
                }
            }
            else
            {
                for(PermissionRequest request : permissions)
                {
                    if(request!=null && permission.equals(request.permission))
                    {
                        if(!isPermissionGranted(permission))
                        {
                            ActivityCompat.requestPermissions(activity,new String[]{permission},request.requestCode);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * permission granted
     */
    public boolean isPermissionGranted(@NonNull String permission)
    {
        return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private String getPermissionName(String permission)
    {
        if(permissions!=null)
        {
            for(PermissionRequest request : permissions)
            {
                if(request!=null && request.permission!=null && request.permission.equals(permission))
                {
                    return request.permissionName;
                }
            }
        }
        return null;
    }

    /**
     * startup App Setting Activity
     * @param requestCode
     */
    private boolean openAppSettings(int requestCode)
    {
        try
        {
            // Opens this package's app-details settings page, from which the user can grant a
            // permanently denied permission.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivityForResult(intent, requestCode);
            return true;
        }
        catch (Throwable e)
        {
            Log.e("PermissionUtil", "",e);
        }
        return false;
    }

    /**
     * Null entries are skipped, and a null array or no runtime support returns true.
     */
    public boolean areAllGranted()
    {
        if(permissions!=null && isRuntimePermissionSupported())
        {
            for(PermissionRequest request : permissions)
            {
                if(request!=null)
                {
                    if(ActivityCompat.checkSelfPermission(activity, request.permission) != PackageManager.PERMISSION_GRANTED)
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    public boolean isRuntimePermissionSupported()
    {
        try
        {
            // The probe checks only that the support library method exists, not the platform
            // version. Every successful probe also calls ToolsHelper.refresh().
            Class<?> activityCompatClass = Class.forName("android.support.v4.app.ActivityCompat");
            // A missing class or method throws here, and the catch below turns that into false.
            activityCompatClass.getMethod("checkSelfPermission", Context.class,String.class);
        }
        catch (Throwable e) {
            return false;
        }
        ToolsHelper.refresh();
        return true;
    }


    /**
     * A public, mutable holder read by the lookups above. When two entries share a permission
     * string, the first one's settings are used.
     */
    public static class PermissionRequest
    {
        public String permissionName;
        public String permission;
        public String message;
        public int requestCode;
        public boolean skipRequest;
        public boolean showSettingsDialog;
        public boolean finishOnDeny;


        /**
         *
         * @param permissionName permission's name
         * @param permission permission
         * @param message message shown when the permission is denied
         * @param requestCode ActivityCompat.requestPermissions(activity,new String[]{permission},requestCode)
         * @param skipRequest when denied, stop without requesting further permissions
         * @param showSettingsDialog show the dialog leading to the app settings when denied permanently
         * @param finishOnDeny finish the activity when the settings dialog is cancelled
         */
        public PermissionRequest(String permissionName, String permission, String message, int requestCode, boolean skipRequest, boolean showSettingsDialog, boolean finishOnDeny)
        {
            this.permissionName = permissionName;
            this.permission = permission;
            this.message = message;
            this.requestCode = requestCode;
            this.skipRequest = skipRequest;
            this.showSettingsDialog = showSettingsDialog;
            this.finishOnDeny = finishOnDeny;
        }
    }

    /**
     * Called when no non-null entry is left ungranted, which can happen more than once; no denial
     * is ever reported through it.
     */
    public interface PermissionCallback
    {
        void onGranted();
    }
}
