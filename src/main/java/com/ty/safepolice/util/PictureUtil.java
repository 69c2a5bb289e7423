/*
 * Launches camera capture, image picking and cropping through activity-result intents for a host
 * Activity, and turns the results into a file name and path passed to a Callback. The host must
 * forward its own onActivityResult to the same instance, because the request code picks the next
 * step. The fields imageUri, imagePath, cropName and cropPath carry state from each launch to its
 * result. Camera capture and pick-for-crop both continue into cropImage, and the crop result
 * reports the stored crop name and path. A plain pick resolves the returned URI to a filesystem
 * path with getPathFromUri and reports it directly.
 */
package com.ty.safepolice.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.ty.safepolice.base.CommonUtils;

import java.io.File;
import java.io.IOException;

public class PictureUtil {

    /**
     * URI of the captured or picked source image, which the result handler hands to cropImage;
     * null until openCamera or a pick-for-crop result sets it.
     */
    private Uri imageUri = null;
    private Activity activity;
    private String imageName = null;
    private String imagePath = null;
    /**
     * Request codes that onActivityResult switches on to tell the four launches apart; they must
     * stay distinct.
     */
    private final int requestCamera = 1001;
    private final int requestCrop = 2001;

    private final int requestPick = 3001;
    private final int requestPickForCrop = 3003;

    private Callback callback;
    /**
     * Set just before a crop is launched and read back when the crop result arrives, so a second
     * crop launched before the first returns overwrites them.
     */
    private String cropName,cropPath;

    /**
     * Chooses between the document-provider branch and the plain scheme branch in getPathFromUri.
     */
    final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    public PictureUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates an empty file <storage root>/DCIM/Camera/SafePolice_<millis>.jpg and asks the camera
     * to write the full-size photo into it; the result arrives under requestCamera.
     */
    public void openCamera() {
        imageName = "SafePolice_" + System.currentTimeMillis() + ".jpg";
        imagePath = getStorageRoot() + "/DCIM/Camera/";
        File imageDir = new File(imagePath);
        if (!imageDir.exists())
            imageDir.mkdir();

        imagePath = imagePath + imageName;
        File image = new File(imagePath);
        // A leftover file with the same name is removed first; if that delete or createNewFile
        // returns false, the camera is not launched.
        if (image.exists()) {
            if (!image.delete())
                return;
        }
        try {
            if (!image.createNewFile())
                return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent openCameraintent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // From API 24 the camera gets a content URI from the app's FileProvider plus a read grant;
        // older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= 24) {
            openCameraintent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            imageUri = FileProvider.getUriForFile(activity,"com.ty.safepolice.fileprovider",image);
            CommonUtils.printLog("PictureUtil",imageUri.getPath());
        }else {
            imageUri = Uri.fromFile(image);
        }
        // With EXTRA_OUTPUT the photo goes to the file, so the result Intent's data is not used
        // and the stored imageUri is used instead.
        openCameraintent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        openCameraintent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        openCameraintent.putExtra("noFaceDetection", true);
        openCameraintent.putExtra("return-data", false);
        activity.startActivityForResult(openCameraintent, requestCamera);
    }

    /**
     * Crops the given source URI into a new file <storage
     * root>/SafePolice/SafePolice_crop_<millis>.jpg, storing its name and path first so the
     * requestCrop result can report them.
     */
    private void cropImage(Uri uri) {
        CommonUtils.printLog("PictureUtil-Crop",uri.getPath());
        Intent intent = new Intent("com.android.camera.action.CROP");
        cropPath = getStorageRoot() + "/SafePolice/";
        cropName = "SafePolice_crop_" + System.currentTimeMillis() + ".jpg";
        File cropDir = new File(cropPath);
        // If the directory is missing and cannot be created, no crop is launched and nothing
        // reaches the callback.
        if (cropDir.exists() || cropDir.mkdir()) {
            cropPath = cropPath + cropName;
            File image = new File(cropPath);
            if (image.exists()) {
                if (!image.delete())
                    return;
            }
            try {
                if (!image.createNewFile())
                    return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The crop output is always given as a file URI; only the source URI differs by API
            // level.
            Uri cropUri = Uri.fromFile(image);
            if (Build.VERSION.SDK_INT >= 24) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra("crop", "true");
            // Requests a 16:10 crop frame, e.g. 1600 by 1000 pixels.
            intent.putExtra("aspectX", 16);
            intent.putExtra("aspectY", 10);
            intent.putExtra("outputFormat",
                    Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("scaleUpIfNeeded", true);
            CommonUtils.printLog("PictureUtil-Crop2",cropUri.getPath());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
            activity.startActivityForResult(intent, requestCrop);
        }
    }

    /**
     * Crops an existing file given by path. The source's parent directories and SafePolice/Crop
     * are created if they are missing, and the output's name and path are kept for the result.
     */
    public void startCrop(String fileStringPath){
        File cropFile = new File(fileStringPath);
        if(!cropFile.getParentFile().exists()){
            cropFile.getParentFile().mkdirs();
        }
        // Output goes to SafePolice/Crop/ rather than the SafePolice/ folder that cropImage uses,
        // and the output file is not created in advance.
        String path = getStorageRoot() + "/SafePolice/Crop/";
        File cropDir = new File(path);
        if (!cropDir.exists()) {
            cropDir.mkdirs();
        }
        String filename = "SafePolice_crop_" + System.currentTimeMillis() + ".jpg";
        path = path + filename;
        cropName = filename;
        cropPath = path;
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        File image;
        Uri orgUri;
        Uri cropUri;
        // The source gets a FileProvider content URI on API 24+, while the output stays a file URI
        // in both branches.
        if (Build.VERSION.SDK_INT >= 24) {
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            orgUri = FileProvider.getUriForFile(activity,"com.ty.safepolice.fileprovider",cropFile);
            image = new File(path);
            cropUri = Uri.fromFile(image);
        }else {
            orgUri = Uri.fromFile(cropFile);
            image = new File(path);
            cropUri = Uri.fromFile(image);
        }
        cropIntent.setDataAndType(orgUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 16);
        cropIntent.putExtra("aspectY", 10);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        cropIntent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("noFaceDetection", true);
        activity.startActivityForResult(cropIntent, requestCrop);
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera, pick or crop never reaches the callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Camera result: crops the file whose URI openCamera stored in imageUri. A new
                // instance (the activity was recreated meanwhile) has no URI and does nothing.
                case requestCamera:
                    if (imageUri != null)
                        cropImage(imageUri);
                    break;
                case requestCrop:
                    // Reports the name and path that cropImage or startCrop last stored.
                    if (callback != null)
                        callback.onPictureSelected(cropName, cropPath);
                    break;
                case requestPick:
                    if (data == null) {
                        if(callback != null){
                            callback.onPictureSelected("","");
                        }
                        return;
                    }
                    // Turns the returned document or content URI into a filesystem path; null
                    // means it could not be resolved.
                    String filePath = getPathFromUri(data.getData());
                    if (filePath == null) {
                        if(callback != null){
                            callback.onPictureSelected("","");
                        }
                        return;
                    }
                    String name = "";
                    // The name is the text after the last slash, e.g.
                    // "/storage/emulated/0/DCIM/a.jpg" gives "a.jpg"; a path without a slash is
                    // reported with an empty name.
                    if(filePath.contains("/")){
                        name = filePath.substring(filePath.lastIndexOf("/")+1,filePath.length());
                        if (callback != null) {
                            callback.onPictureSelected(name, filePath);
                        }
                    }
                    else{
                        if(callback != null){
                            callback.onPictureSelected("",filePath);
                        }
                    }
                    break;
                // Failures here return without calling the callback, unlike requestPick, which
                // reports empty strings.
                case requestPickForCrop:
                    if (data == null) {
                        return;
                    }
                    imagePath = getPathFromUri(data.getData());
                    if(imagePath == null){
                        return;
                    }
                    if(imagePath.contains("/")){
                        imageName = imagePath.substring(imagePath.lastIndexOf("/")+1,imagePath.length());
                    }else {
                        imageName = "";
                    }
                    // The picked path is turned back into a URI for cropping, a FileProvider URI
                    // on API 24+, instead of reusing the URI the picker returned.
                    File image = new File(imagePath);
                    if (Build.VERSION.SDK_INT >= 24) {
                        imageUri = FileProvider.getUriForFile(activity,"com.ty.safepolice.fileprovider",image);
                        CommonUtils.printLog("PictureUtil",imageUri.getPath());
                    }else {
                        imageUri = Uri.fromFile(image);
                    }
                    cropImage(imageUri);
                    break;
                default:
                    break;
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Opens a JPEG picker, ACTION_OPEN_DOCUMENT from KitKat and ACTION_GET_CONTENT before; the
     * result is cropped before it is reported.
     */
    public void pickImageForCrop(){
        Intent pickIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickIntent.setType("image/jpeg");
            activity.startActivityForResult(pickIntent, requestPickForCrop);
        } else {
            pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickIntent.setType("image/jpeg");
            activity.startActivityForResult(pickIntent, requestPickForCrop);
        }
    }

    /**
     * Same picker as pickImageForCrop, but the result is reported directly without cropping.
     */
    public void pickImage() {
        Intent pickIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickIntent.setType("image/jpeg");
            activity.startActivityForResult(pickIntent, requestPick);
        } else {
            pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickIntent.setType("image/jpeg");
            activity.startActivityForResult(pickIntent, requestPick);
        }
    }
    /**
     * Returns the external storage root only while that storage is mounted, otherwise null.
     */
    private String getExternalStoragePath() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return null;
    }

    /**
     * Falls back to the system data directory when external storage is not mounted, so every file
     * path built here has a non-null root.
     */
    private String getStorageRoot() {
        String extPath = getExternalStoragePath();
        if (extPath == null)
            extPath = Environment.getDataDirectory().getAbsolutePath();
        return extPath;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getPathFromUri(Uri contentUri) {
        // Stays null for any URI kind that no branch below recognises.
        String uriPath = null;
        if (contentUri == null) {
            return null;
        }
        if (isKitKat) {
            if (DocumentsContract.isDocumentUri(activity, contentUri)) {
                if (isExternalStorageDocument(contentUri)) {
                    final String docId = DocumentsContract
                            .getDocumentId(contentUri);
                    // The document id has the form "<volume>:<relative path>", e.g.
                    // "primary:DCIM/a.jpg" gives "<external storage>/DCIM/a.jpg"; volumes other
                    // than primary leave the path null.
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        uriPath = Environment.getExternalStorageDirectory()
                                + "/" + split[1];
                    }
                } else if (isDownloadsDocument(contentUri)) {
                    final String id = DocumentsContract.getDocumentId(contentUri);
                    // A numeric id is looked up in the public downloads. Newer providers give
                    // "raw:<path>", which is the path itself; other ids leave the path null.
                    if (id.startsWith("raw:")) {
                        uriPath = id.substring(4);
                    } else if (TextUtils.isDigitsOnly(id)) {
                        final Uri contentdownloadUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"),
                                Long.valueOf(id));
                        uriPath = getDataColumn(activity,
                                contentdownloadUri, null, null);
                    }
                } else if (isMediaDocument(contentUri)) {
                    final String docId = DocumentsContract
                            .getDocumentId(contentUri);
                    // Media ids look like "image:42", which queries the Images table for the row
                    // with _id 42.
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    Uri contentUriMedia = null;
                    if ("image".equals(type)) {
                        contentUriMedia = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUriMedia = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUriMedia = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    final String selection = "_id=?";
                    final String[] selectionArgs = new String[]{split[1]};
                    uriPath = getDataColumn(activity, contentUriMedia,
                            selection, selectionArgs);
                }
            } else {
                // A KitKat+ URI that is not a document URI is resolved by querying its own _data
                // column.
                uriPath = getPathFromContentUri(contentUri);
            }
        } else {
            // Before KitKat the scheme decides: content URIs use the last path segment for the
            // photos-provider authority and the _data column otherwise, file URIs give their path,
            // and any other scheme goes through getPathFromContentUri.
            if ("content".equalsIgnoreCase(contentUri.getScheme()))
                if (isGooglePhotosUri(contentUri)) {
                    uriPath = contentUri.getLastPathSegment();
                } else {
                    uriPath = getDataColumn(activity, contentUri, null, null);
                }
            else if ("file".equalsIgnoreCase(contentUri.getScheme()))
                uriPath = contentUri.getPath();
            else {
                uriPath = getPathFromContentUri(contentUri);
            }
        }
        return uriPath;
    }

    /**
     * Queries only the _data column and returns the first row's value; it returns null when the
     * query gives no cursor or no rows, and the cursor is closed on every path.
     */
    public String getDataColumn(Context context, Uri uri, String selection,
                                String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection,
                    selection, selectionArgs, null);
            if (cursor == null)
                return null;
            if (!cursor.moveToFirst())
                return null;
            // getColumnIndexOrThrow throws IllegalArgumentException if the provider has no _data
            // column, which propagates to the caller.
            final int column_index = cursor.getColumnIndexOrThrow(column);
            return cursor.getString(column_index);
        } finally {
            if (cursor != null)
                cursor.close();

        }
    }

    /**
     * These checks compare only the URI authority against a fixed provider name.
     */
    public boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri
                .getAuthority());
    }

    public boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Reads the _data column of the URI's first row; the result is null for a null URI, for the
     * gallery3d authority, when the query returns no cursor, or when there is no row.
     */
    public String getPathFromContentUri(Uri contentUri) {
        String imagePath = null;
        if(contentUri != null){
            String uriPath = contentUri.toString();
            // skip the "content://" prefix to check the authority
            String subUriPath = uriPath.substring(10, uriPath.length());
            // URIs under this authority are only logged and give a null path.
            if(subUriPath.startsWith("com.sec.android.gallery3d")){
                CommonUtils.printLog("PictureUtil","It's auto backup pic path:"+contentUri.toString());
            }
            else{
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null,
                        null);
                if (cursor != null) {
                    try {
                        int columnIndex = cursor.getColumnIndex(proj[0]);
                        // No row or no data column leaves the path null.
                        if (cursor.moveToFirst() && columnIndex != -1)
                            imagePath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        return imagePath;
    }

    /**
     * Receives the file name and absolute path of the chosen or cropped image; the plain pick path
     * sends empty strings when it fails.
     */
    public interface Callback {
        void onPictureSelected(String name, String path);
    }
}
