// Stand-in for com.theartofdev.edmodo.cropper.CropImage (an image crop library, not served by any registry).
// Only what ChatMessagesActivity calls: CropImage.activity().setGuidelines(..).setAspectRatio(x, y)
// .start(activity) starts CropImageActivity (stand-in) for CROP_IMAGE_ACTIVITY_REQUEST_CODE; it lets the
// user pick an image, crops it to the ratio and returns the cropped file, which getActivityResult(data)
// .getUri() reads in the caller's onActivityResult.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_ASPECT_RATIO_X = "com.theartofdev.edmodo.cropper.ASPECT_RATIO_X";
    static final String EXTRA_ASPECT_RATIO_Y = "com.theartofdev.edmodo.cropper.ASPECT_RATIO_Y";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * @return the crop's result from the data handed to onActivityResult, or null without data
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI));
    }

    public static final class ActivityBuilder {

        private int aspectRatioX;
        private int aspectRatioY;

        private ActivityBuilder() {
        }

        /**
         * The stand-in activity shows no crop overlay, so the guidelines option has nothing to change.
         */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /**
         * The crop keeps this width to height ratio (the largest such area in the middle of the image).
         */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX)
                    .putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {

        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /**
         * @return the Uri of the cropped image file
         */
        public Uri getUri() {
            return uri;
        }
    }
}
