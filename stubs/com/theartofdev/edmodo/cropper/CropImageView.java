// Stand-in for Android Image Cropper's CropImageView: only its Guidelines option is used.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        ON
    }
}
