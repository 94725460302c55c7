/*
 * Moves and resizes a CircleImageView in step with the Toolbar it depends on in a
 * CoordinatorLayout. The constructor reads sizes from XML attributes and resources. On each
 * dependency change, updateLayoutValues first records the starting geometry, then
 * onDependentViewChanged compares the toolbar's current Y with its first recorded Y. When that
 * ratio drops below collapseRatio, the avatar shrinks toward minHeight and its center slides
 * toward inset. Above that ratio it keeps its full size and horizontal center and only moves
 * vertically.
 */
package ru.aldevo.images;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.aldevo.aldevoII.R;

public class AvatarImageBehavior extends CoordinatorLayout.Behavior<CircleImageView> {
    private int startY;
    private int inset;
    private int startHeight;
    private int toolbarHalfHeight;
    private int centerX;
    private float startPadding;
    private float toolbarY;
    private float startMargin;
    private float collapseRatio;
    private float endMargin;
    private float minHeight;
    private float endWidth;
    private float spacing;
    private float imageWidth;

    private Context context;

    public AvatarImageBehavior(Context context, AttributeSet attrs) {
        this.context = context;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AvatarImageBehavior);
            endWidth = a.getDimension(R.styleable.AvatarImageBehavior_avatarEndWidth, 0);
            endMargin = a.getDimension(R.styleable.AvatarImageBehavior_avatarEndMargin, 0);
            startMargin = a.getDimension(R.styleable.AvatarImageBehavior_avatarStartMargin, 0);
            startPadding = a.getDimension(R.styleable.AvatarImageBehavior_avatarStartPadding, 0);
            minHeight = a.getDimension(R.styleable.AvatarImageBehavior_avatarMinHeight, 0);
            a.recycle();
        }

        init();
        spacing = context.getResources().getDimension(R.dimen.spacing_normal);
    }

    private void init() {
        bindDimensions();
    }

    private void updateLayoutValues(CircleImageView child, View dependency) {
        // Each value is captured only while it is still 0, on the first call that gives a nonzero
        // reading. A value that measures as 0 is read again on the next call.
        if (startY == 0) {
            startY = (int) dependency.getY();
        }
        if (toolbarHalfHeight == 0) {
            toolbarHalfHeight = dependency.getHeight() / 2;
        }
        if (startHeight == 0) {
            startHeight = child.getHeight();
        }
        if (centerX == 0) {
            centerX = (int) (child.getX() + child.getWidth() / 2);
        }
        if (inset == 0) {
            // The inset is the material action bar content inset plus half of minHeight, so it is
            // the x that the center moves toward once the avatar is fully collapsed.
            inset = context.getResources()
                    .getDimensionPixelOffset(R.dimen.abc_action_bar_content_inset_material) + (int) minHeight / 2;
        }
        if (toolbarY == 0) {
            toolbarY = dependency.getY();
        }
        if (collapseRatio == 0) {
            // This is the toolbar-position ratio at which shrinking begins. For example, with a
            // child height of 120, minHeight 40, startY 300 and toolbarHalfHeight 28, it is 80 /
            // (272 * 2), about 0.147.
            collapseRatio = (child.getHeight() - minHeight) / ((startY - toolbarHalfHeight) * 2.0F);
        }
    }

    private void bindDimensions() {
        imageWidth = context.getResources().getDimension(R.dimen.image_width);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, CircleImageView child, View dependency) {
        // The behavior reacts only to Toolbar views, so onDependentViewChanged runs only for them.
        return dependency instanceof Toolbar;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, CircleImageView child, View dependency) {
        updateLayoutValues(child, dependency);

        float cx;
        float cy;
        CoordinatorLayout.LayoutParams params;

        int tbY = (int) toolbarY;
        // The ratio is 1 while the toolbar sits at its first recorded Y and falls toward 0 as it
        // moves up.
        float ratio = dependency.getY() / tbY;

        if (ratio < collapseRatio) {
            // This value is 0 when ratio equals collapseRatio and 1 when ratio reaches 0. For
            // example, collapseRatio 0.2 and ratio 0.1 give 0.5.
            float invCollapse = (collapseRatio - ratio) / collapseRatio;

            cx = child.getHeight() / 2 + (centerX - inset) * invCollapse;
            cy = child.getHeight() / 2 + (startY - toolbarHalfHeight) * (1 - ratio);

            child.setX(centerX - cx);
            child.setY(startY - cy);

            // This is how much the size shrinks. With startHeight 120, minHeight 40 and
            // invCollapse 0.5, v is 40, so width and height become 80.
            float v = (startHeight - minHeight) * invCollapse;
            params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            params.width = (int) (startHeight - v);
            params.height = (int) (startHeight - v);
            child.setLayoutParams(params);
        } else {
            // Above the threshold the avatar keeps startHeight and its original center x, and only
            // its Y follows the toolbar.
            cy = startHeight / 2 + (startY - toolbarHalfHeight) * (1 - ratio);

            child.setX(centerX - child.getWidth() / 2);
            child.setY(startY - cy);

            params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            params.width = startHeight;
            params.height = startHeight;

            child.setLayoutParams(params);
        }

        return true;
    }
}
