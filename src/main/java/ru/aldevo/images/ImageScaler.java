package ru.aldevo.images;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;

// Generalized class to perform image scaling
class ImageScaler {
    // Scaling mode: 0 = fit height, 1 = fit width, 2 = center crop, anything else = center inside
    private int scaleMode;

    private int gravity;

    /**
     * scaleMode: 0 fits height, 1 fits width, 2 crops to fill, and any other value fits inside.
     * gravity takes Gravity flags and positions the image on the axis that has slack.
     */
    ImageScaler(int scaleMode, int gravity) {
        this.scaleMode = scaleMode;
        this.gravity = gravity;
    }

    private static float getAspectRatio(Bitmap bm) {
        // Width over height; for example, a 400x200 bitmap gives 2.0.
        return (float)bm.getWidth() / (float)bm.getHeight();
    }

    // fitWidth
    private Rect fitWidthRect(Bitmap bm, int targetWidth, int targetHeight) {
        float aspectRatio = getAspectRatio(bm);
        return computeVerticalRect(targetWidth, targetHeight, aspectRatio);
    }

    // fitHeight
    private Rect fitHeightRect(Bitmap bm, int targetWidth, int targetHeight) {
        float aspectRatio = getAspectRatio(bm);
        return computeHorizontalRect(targetWidth, targetHeight, aspectRatio);
    }

    // centerCrop
    private Rect centerCropRect(Bitmap bm, int targetWidth, int targetHeight) {
        float aspectRatio = getAspectRatio(bm);
        float targetAspectRatio = (float)targetWidth / (float)targetHeight;
        Rect rc;
        // A narrower image is fitted to the target width, so its height overflows. For example, a
        // 100x100 target and ratio 0.5 give height 200, and centred the top is -50. The rectangle
        // then extends outside the target.
        if (aspectRatio < targetAspectRatio) {
            rc = computeVerticalRect(targetWidth, targetHeight, aspectRatio);
        } else {
            rc = computeHorizontalRect(targetWidth, targetHeight, aspectRatio);
        }
        return rc;
    }

    // centerInside
    private Rect centerInsideRect(Bitmap bm, int targetWidth, int targetHeight) {
        float aspectRatio = getAspectRatio(bm);
        float targetAspectRatio = (float)targetWidth / (float)targetHeight;
        Rect rc;
        // A wider image is fitted to the target width, leaving empty space above and below instead
        // of overflowing.
        if (aspectRatio > targetAspectRatio) {
            rc = computeVerticalRect(targetWidth, targetHeight, aspectRatio);
        } else {
            rc = computeHorizontalRect(targetWidth, targetHeight, aspectRatio);
        }
        return rc;
    }

    // =================================================================================================================
    // Given a target width and height and the bitmap aspect ratio, compute the rectangle
    // for the scaled down image and return it in a Rect
    // Assumed here is that are fitting the image vertically
    private Rect computeVerticalRect(
            int targetWidth, int targetHeight, float aspectRatio) {
        // Scale target width and height to ratio
        int finalHeight = (int)((float)targetWidth / aspectRatio);
        int top;
        // Only the vertical gravity bits count. TOP or no vertical gravity both place the image at
        // 0.
        int loc = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (loc == Gravity.CENTER_VERTICAL) {
            top = (targetHeight / 2) - (finalHeight / 2);
        } else if (loc == Gravity.BOTTOM) {
            top = targetHeight  - finalHeight;
        } else {
            top = 0;
        }
        int bottom = top + finalHeight;
        return new Rect(0, top, targetWidth, bottom);
    }

    // =================================================================================================================
    // Given a target width and height and the bitmap aspect ratio, compute the rectangle
    // for the scaled down image and return it in a Rect
    // Assumed here is that are fitting the image horizontally
    private Rect computeHorizontalRect(
            int targetWidth, int targetHeight, float aspectRatio) {
        // Scale target width and height to ratio
        int finalWidth = (int)(targetHeight * aspectRatio);
        int left;
        // Only the horizontal gravity bits count. LEFT or no horizontal gravity both place the
        // image at 0.
        int loc = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (loc == Gravity.CENTER_HORIZONTAL) {
            left = (targetWidth / 2 - finalWidth / 2);
        } else if (loc == Gravity.RIGHT) {
            left = targetWidth  - finalWidth;
        } else {
            left = 0;
        }
        int right = left + finalWidth;
        return new Rect(left, 0, right, targetHeight);
    }

    /**
     * Returns the destination rectangle in target coordinates. Fit modes 0 and 1 ignore the other
     * dimension, so the result may exceed the target.
     */
    Rect computeRect(Bitmap bm, int targetWidth, int targetHeight) {
        Rect rc;
        switch (scaleMode) {
            case 1: // fit width
                rc = fitWidthRect(bm, targetWidth, targetHeight);
                break;
            case 0: // fit height
                rc = fitHeightRect(bm, targetWidth, targetHeight);
                break;
            case 2: // center crop
                rc = centerCropRect(bm, targetWidth, targetHeight);
                break;
            default:
                rc = centerInsideRect(bm, targetWidth, targetHeight);
                break;
        }
        return rc;
    }

}
