// Stand-in for Android-Image-Cropper's CropImageView (the app uses only its CropShape).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum CropShape { RECTANGLE, OVAL }
}
