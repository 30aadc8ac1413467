// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (an image crop library, not served by any
// registry). ChatMessagesActivity uses only its Guidelines option, passed to CropImage.activity(); the
// stand-in crop activity shows no crop view, so this holds just that option.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /** When the crop overlay's guidelines are shown. */
    public enum Guidelines {
        ON
    }
}
