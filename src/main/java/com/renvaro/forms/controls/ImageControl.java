/*
 * Form field that holds one photo, taken with the camera or picked from the gallery, and shows it
 * in an ImageView with rotate and delete buttons. createView inflates the layout and wires the
 * buttons, and it must run before any setter that touches the views. The take-photo button starts
 * a camera or gallery activity through the FormFragment with request code 2 or 1. onActivityResult
 * sends the result to a loader that samples the image down, scales it to the configured
 * resolution, applies the EXIF rotation and stores it with setImage. Each user change to the image
 * calls notifyValueChanged, and updateButtons keeps rotate and delete in step with the image and
 * the read-only state.
 */
package com.renvaro.forms.controls;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvaro.resources.R;
import com.renvaro.logging.Logger;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.controls.utils.ButtonStyler;
import com.renvaro.forms.navigation.FormFragment;
import com.renvaro.services.logging.LogLevel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageControl extends FormControl implements ActivityResultListener, PermissionResultListener
{
    private String elementId;
    private Activity activity;
    /**
     * Target size parsed by setResolution; the loaders use it both to choose the sample size and
     * as the exact output size.
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * Together with captureSingleImage this decides what the take-photo button offers: both true
     * shows a choice dialog, one true goes straight to that source, and neither does nothing.
     */
    private boolean selectPhoto;
    private boolean captureSingleImage;
    private ImageView imageView;
    private ImageButton takePhotoButton;
    private ImageButton rotateButton;
    private ImageButton deleteButton;
    /**
     * The control's current value; null means no photo, which is shown as the camera placeholder.
     */
    private Bitmap image;

    public ImageControl(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected View createView(Activity activity) {
        // Kept for dialogs, resources and the file provider, while the loaders fetch the
        // fragment's activity again when they run.
        this.activity = activity;
        LinearLayout inputImage = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.element_image_input, null);
        takePhotoButton = inputImage.findViewById(R.id.btn_take_photo);
        rotateButton = inputImage.findViewById(R.id.btn_rotate);
        deleteButton = inputImage.findViewById(R.id.btn_delete);
        imageView = inputImage.findViewById(R.id.image);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPhotoSourceDialog(v);
            }
        });
        rotateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rotateImage(v);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setImage(null);
                notifyValueChanged();
            }
        });
        // Sets the first enabled state of rotate and delete from the image and the take-photo
        // button.
        updateButtons();
        return inputImage;
    }

    private void showPhotoSourceDialog(View v) {
        // Dialog item 0 is the camera and item 1 the gallery, matching the order of the choices
        // array.
        if (captureSingleImage && selectPhoto) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.photo_source_title);
            String[] choices = new String[2];
            choices[0] = activity.getResources().getString(R.string.photo_from_camera);
            choices[1] = activity.getResources().getString(R.string.photo_from_gallery);
            builder.setItems(choices, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        launchCamera();
                    } else {
                        pickFromGallery();
                    }
                }
            });
            builder.show();
        } else if (captureSingleImage) {
            launchCamera();
        } else if (selectPhoto) {
            pickFromGallery();
        }
    }

    private void rotateImage(View v) {
        // Turns the current image a quarter turn clockwise into a new bitmap, so 1024x768 becomes
        // 768x1024. This is only reachable while an image exists, because updateButtons disables
        // the button otherwise.
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(),
                matrix, true);
        setImage(rotated);
        notifyValueChanged();
    }

    /**
     * Either starts the camera or, without the camera permission, asks for it.
     * onRequestPermissionsResult calls this method again once the permission is granted, so the
     * camera opens without a second tap.
     */
    private void launchCamera() {
        // Only the camera must already be granted: the camera app writes the photo into the app's
        // own cache through the file provider, with write access to that one file.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The camera writes the full-size photo to cameraFile through a content uri instead of
            // returning it in the result intent.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", cameraFile()));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // With no app that handles the intent nothing happens; request code 2 marks a camera
            // result for onActivityResult.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                ((FormFragment) getFragment()).startActivityForResult(this, intent, 2);
            }
        } else {
            ((FormFragment) getFragment()).requestPermissions(this, new String[]{Manifest.permission.CAMERA});
        }
    }

    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets the user pick which app supplies the image; request code 1 marks a
        // gallery result for onActivityResult.
        intent = Intent.createChooser(intent, "Select Picture");
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            ((FormFragment) getFragment()).startActivityForResult(this, intent, 1);
        }
    }

    /**
     * Rotate and delete are only usable while an image is present and the control is not read-only
     * (the take-photo button is then disabled); their background is swapped to show that state.
     */
    private void updateButtons() {
        boolean enableButtons = image != null && takePhotoButton.isEnabled();
        rotateButton.setEnabled(enableButtons);
        deleteButton.setEnabled(enableButtons);

        Drawable rotateDrawable = enableButtons ? activity.getResources().getDrawable(R.drawable.btn_white)
                : activity.getResources().getDrawable(R.drawable.btn_disabled);
        ButtonStyler.applyStyle(activity, rotateButton, rotateDrawable);

        Drawable deleteDrawable = enableButtons ? activity.getResources().getDrawable(R.drawable.btn_white)
                : activity.getResources().getDrawable(R.drawable.btn_disabled);
        ButtonStyler.applyStyle(activity, deleteButton, deleteDrawable);
    }

    @Override
    protected View getFocusView() {
        // Focus requests target the whole inflated layout rather than one child view.
        return getRootView();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        // Must be set before updateButtons, which reads this button's enabled state to decide
        // whether rotate and delete are usable.
        takePhotoButton.setEnabled(!readOnly);
        updateButtons();
    }

    public void setImage(Bitmap image) {
        // Accepts null to clear the value. setImage does not call notifyValueChanged itself, so
        // callers that change the value do it afterwards.
        this.image = image;
        if (image == null) {
            imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.img_camera));
        } else {
            imageView.setImageBitmap(image);
        }
        updateButtons();
    }

    public Bitmap getImage() {
        return image;
    }

    public void setThumbnailSize(String thumbnailSize) {
        // ignored by this control
    }

    public void setResolution(String resolution) {
        // Expects "W x H" with a space on each side of the x; for example "1024 x 768" gives
        // maxWidth 1024 and maxHeight 768.
        String[] parts = resolution.split(" x ");
        maxWidth = Integer.parseInt(parts[0]);
        maxHeight = Integer.parseInt(parts[1]);
    }

    public void setCaptureSingleImage(boolean captureSingleImage) {
        this.captureSingleImage = captureSingleImage;
    }

    public void setCaptureMultipleImages(boolean captureMultipleImages) {
        // ignored by this control
    }

    public void setSelectPhoto(boolean selectPhoto) {
        this.selectPhoto = selectPhoto;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed activities leave the image unchanged; codes 1 and 2 are the ones
        // passed by pickFromGallery and launchCamera.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // from gallery
                    handleGalleryResult(data);
                    break;
                case 2:
                    // from camera
                    handleCameraResult();
                    break;
            }
        }
    }

    private void handleGalleryResult(Intent data) {
        // The content uri chosen in the picker; load errors are printed and leave the current
        // image as it was.
        Uri selectedImageUri = data.getData();
        try {
            loadGalleryImage(selectedImageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file given to the camera in launchCamera, in the app's cache, which file_paths.xml shares.
     */
    private File cameraFile() {
        return new File(activity.getCacheDir(), "1stSelfServiceTouch_img.jpg");
    }

    private void handleCameraResult() {
        File file = cameraFile();
        try {
            loadCameraImage(file);
            // The temporary photo is deleted only after a load that did not throw; otherwise it
            // stays in the cache under the same name.
            file.delete();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the image at the uri with the given options, closing the stream it opens.
     */
    private static Bitmap decode(Activity activity, Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            // With inJustDecodeBounds set, the decoder returns null and only fills outWidth and
            // outHeight.
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }

    private void loadCameraImage(File imagePath) throws IOException {
        Activity activity = getActivity();
        if(ActivityUtils.isActivityDead(activity))
        {
            Logger.log(LogLevel.Warning,
                    "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
            return;
        }

        int scale = 1;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        decode(activity, Uri.fromFile(imagePath), bitmapOptions);
        // Doubles the sample size while halving once more still leaves both sides at or above the
        // target. For example, a 4000x3000 photo with target 1024x768 gives scale 2 (2000>=1024
        // and 1500>=768), then stops because 1000<1024, so the photo decodes at 2000x1500.
        while ((bitmapOptions.outWidth / scale / 2 >= maxWidth)
                && (bitmapOptions.outHeight / scale / 2 >= maxHeight)) {
            scale *= 2;
        }
        Matrix rotateMatrix = null;
        // The orientation tag is read from the saved file. Only the three plain rotations build a
        // matrix; any other value leaves the image unrotated.
        ExifInterface exif = new ExifInterface(imagePath.getAbsolutePath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotateMatrix = new Matrix();
                rotateMatrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotateMatrix = new Matrix();
                rotateMatrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotateMatrix = new Matrix();
                rotateMatrix.postRotate(270);
                break;
        }
        // A fresh Options object clears inJustDecodeBounds, so this pass returns pixels sampled by
        // the power of two found above.
        bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = scale;
        Bitmap scaledBitmap = decode(activity, Uri.fromFile(imagePath), bitmapOptions);
        // Scaling comes before rotation, so a 4000x3000 photo tagged ROTATE_90 is scaled to
        // 1024x768 and then becomes 768x1024.
        scaledBitmap = scaleBitmap(scaledBitmap, maxWidth, maxHeight);
        if (rotateMatrix != null) {
            Bitmap rotated = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                    scaledBitmap.getHeight(), rotateMatrix, true);
            setImage(rotated);
        } else {
            setImage(scaledBitmap);
        }
        notifyValueChanged();
    }

    private void loadGalleryImage(Uri imageUri) throws IOException {
        Activity activity = getActivity();
        if(ActivityUtils.isActivityDead(activity))
        {
            Logger.log(LogLevel.Warning,
                    "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
            return;
        }

        int scale = 1;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        decode(activity, imageUri, bitmapOptions);
        while ((bitmapOptions.outWidth / scale / 2 >= maxWidth)
                && (bitmapOptions.outHeight / scale / 2 >= maxHeight)) {
            scale *= 2;
        }
        Matrix rotateMatrix = null;
        // At API level N and above, the EXIF data comes from the content stream. Below that, only
        // a uri whose path names an existing file yields EXIF data, and otherwise no rotation is
        // applied.
        InputStream stream = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? activity.getContentResolver().openInputStream(imageUri) : null;
        ExifInterface exif = stream != null ?
                new ExifInterface(stream)
                : (new File(imageUri.getPath()).exists()
                    ? new ExifInterface(imageUri.getPath()) : null);
        // The stream is closed once ExifInterface has been built from it; the later decode opens
        // its own stream.
        if (stream != null) {
            stream.close();
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateMatrix = new Matrix();
                    rotateMatrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateMatrix = new Matrix();
                    rotateMatrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateMatrix = new Matrix();
                    rotateMatrix.postRotate(270);
                    break;
            }
        }
        bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = scale;
        Bitmap scaledBitmap = decode(activity, imageUri, bitmapOptions);
        // A file the decoder can't read gives no bitmap, and the image then stays as it was.
        if (scaledBitmap == null) {
            throw new IOException("The picked file can't be decoded as an image");
        }
        scaledBitmap = scaleBitmap(scaledBitmap, maxWidth, maxHeight);
        if (rotateMatrix != null) {
            Bitmap rotated = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                    scaledBitmap.getHeight(), rotateMatrix, true);
            setImage(rotated);
        } else {
            setImage(scaledBitmap);
        }
        notifyValueChanged();
    }

    /**
     * Resizes to exactly the target box without keeping the aspect ratio. A landscape bitmap
     * becomes maxWidth x maxHeight, and a portrait or square one becomes maxHeight x maxWidth; for
     * example, 2000x1500 with 1024x768 gives 1024x768, and 1500x2000 gives 768x1024.
     */
    private Bitmap scaleBitmap(Bitmap bitMap, int maxWidth, int maxHeight) {
        int width = bitMap.getWidth();
        int height = bitMap.getHeight();

        // portrait images get the target dimensions swapped
        if (width <= height) {
            int temp = maxWidth;
            maxWidth = maxHeight;
            maxHeight = temp;
        }

        bitMap = Bitmap.createScaledBitmap(bitMap, maxWidth, maxHeight, true);

        return bitMap;
    }

    @Override
    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera permission comes back alone; a dismissed prompt gives no results.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        }
    }
}
