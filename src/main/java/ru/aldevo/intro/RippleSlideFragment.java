/*
 * Shows one intro slide: it inflates a layout and overlays snapshots of views registered in
 * SkinManager under its intro id, each with a pulsing white circle behind it. newInstance puts the
 * layout and id into the arguments, onCreate reads them, and onCreateView uses them. A snapshot is
 * stored back in its SlideItem the first time, so later views of the slide reuse it. The endless
 * circle animators are kept in a list and cancelled in onDestroyView.
 */
package ru.aldevo.intro;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;

import ru.aldevo.aldevoII.R;
import ru.aldevo.intro.model.SlideGroup;
import ru.aldevo.intro.model.SlideItem;
import ru.aldevo.manager.SkinManager;
import ru.aldevo.util.ViewAnimations;
import ru.aldevo.view.CircleView;

public class RippleSlideFragment extends Fragment {
    /**
     * Cubic Bezier easing with control points (0.4, 0) and (0.2, 1): it starts fast and settles
     * slowly.
     */
    private static final TimeInterpolator interpolator = PathInterpolatorCompat.create(0.4f, 0f, 0.2f, 1f);
    /**
     * Set from the arguments in onCreate; stays 0 when no arguments with this key were given.
     */
    private int layoutResId;
    private int introId;
    /**
     * The circles' endless animators, cancelled when the slide's view goes.
     */
    private final ArrayList<ValueAnimator> animators = new ArrayList<>();

    /**
     * Looks up the platform dimension named status_bar_height; returns 0 when the platform does
     * not define it.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Repaints the view with the colour of the nearest ancestor whose background is a
     * ColorDrawable, or with 0 (transparent) when there is none. It returns the view's own
     * ColorDrawable colour, or 0 for any other kind of background.
     */
    private int resetBackgroundToParent(View view) {
        Drawable background = view.getBackground();
        int originalColor = 0;

        if (background instanceof ColorDrawable)
            originalColor = ((ColorDrawable) background).getColor();

        int backgroundColor = 0;

        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof View) {
                Drawable drawable = ((View) parent).getBackground();
                // The first ancestor with a plain colour wins, and the walk stops there.
                if (drawable instanceof ColorDrawable) {
                    backgroundColor = ((ColorDrawable) drawable).getColor();
                    break;
                }
                if (parent.getParent() != null) {
                    parent = parent.getParent();
                    continue;
                }
            }
            // Reached at the top of the tree or at a parent that is not a View, which ends the
            // walk.
            parent = null;
        }
        view.setBackgroundColor(backgroundColor);
        return originalColor;
    }
    /**
     * The values travel in the arguments Bundle, so they come back when the framework recreates
     * the fragment.
     */
    public static RippleSlideFragment newInstance(int layoutResId, int introId) {
        RippleSlideFragment fragment = new RippleSlideFragment();
        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        args.putInt("introId", introId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Grows the circle's radius from 0 to its current value while fading its fill to the same
     * colour with alpha 0, once a second and repeating without end.
     */
    private void animateCircle(CircleView circleView) {
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(circleView,
                PropertyValuesHolder.ofFloat(CircleView.RADIUS, 0, circleView.getRadius()),
                PropertyValuesHolder.ofObject(CircleView.FILL_COLOR, ViewAnimations.ARGB_EVALUATOR,
                        android.support.v4.graphics.ColorUtils.setAlphaComponent(circleView.getFillColor(), 0)));
        animator.setDuration(1000L);
        animator.setInterpolator(interpolator);
        // An infinite animator runs until it is cancelled, which is why it is added to animators.
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.start();
        animators.add(animator);
    }

    @Override
    public void onDestroyView() {
        // Stops every circle animation before the views go away, then empties the list so a
        // recreated view starts fresh.
        for (ValueAnimator animator : animators)
            animator.cancel();
        animators.clear();
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the layoutResId key both fields keep 0.
        if (getArguments() != null && getArguments().containsKey("layoutResId")) {
            layoutResId = getArguments().getInt("layoutResId");
            introId = getArguments().getInt("introId");
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        assert container != null;
        // The container passed in is made transparent before the slide is inflated.
        container.setBackgroundColor(getResources().getColor(R.color.transparent));
        // Inflate the layout resource that'll be returned
        View rootView = inflater.inflate(layoutResId, container, false);

        // Null when no view was registered under this id; the slide then shows only its layout.
        SlideGroup slideGroup = SkinManager.getInstance().findSlide(introId);
        if (slideGroup != null) {
            FrameLayout rl = (FrameLayout) rootView.findViewById(R.id.rl_main);
            ArrayList<SlideItem> views = slideGroup.getViews();
            for (int i = 0; i < views.size(); i++) {
                SlideItem slideItem = views.get(i);
                Rect viewRect = new Rect();
                Window window = getActivity().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(viewRect);
                int statusBarHeight = getStatusBarHeight();
                View view = window.findViewById(Window.ID_ANDROID_CONTENT);
                int contentViewTop = view.getTop();
                // For example, a content view top of 80 with a 24-pixel status bar gives 56.
                int titleBarHeight = contentViewTop - statusBarHeight;
                int[] containerPosition = new int[2];
                View touchedView = slideItem.getView();
                if (touchedView != null) {
                    ImageView im = new ImageView(getActivity());
                    Bitmap bitmap = slideItem.getBitmap();
                    // A snapshot is taken only the first time; setBitmap below caches it in the
                    // SlideItem.
                    if (bitmap == null) {
                        // The snapshot is taken over the parent's color, and the view gets its own
                        // background back right after.
                        Drawable originalBackground = touchedView.getBackground();
                        resetBackgroundToParent(touchedView);
                        touchedView.setDrawingCacheEnabled(true);
                        try {
                            // createBitmap copies the cache, so the copy outlives the cache being
                            // turned off below.
                            bitmap = Bitmap.createBitmap(touchedView.getDrawingCache());
                        } catch (Exception e) {
                            // A null message becomes "null"; the substring keeps characters 1 to
                            // 99, and an empty message gives an empty string. The bitmap stays
                            // null after a failure.
                            String message = String.valueOf(e.getMessage());
                            Answers.getInstance().logCustom(new CustomEvent("MySlide").putCustomAttribute("exception",
                                    message.substring(Math.min(1, message.length()), Math.min(100, message.length()))));
                        }
                        touchedView.setDrawingCacheEnabled(false);
                        touchedView.setBackground(originalBackground);
                        // A null bitmap is stored too, so a later pass tries again.
                        slideItem.setBitmap(bitmap);
                    }
                    im.setImageBitmap(bitmap);
                    // Scale and rotation are copied so the snapshot looks like the original view.
                    im.setScaleX(touchedView.getScaleX());
                    im.setScaleY(touchedView.getScaleY());


                    im.setRotation(touchedView.getRotation());
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        im.setBackground(null);
                    } else {
                        //noinspection deprecation
                        im.setBackgroundDrawable(null);
                    }
                    touchedView.getDrawingRect(viewRect);
                    // This location is overwritten straight away by the parent's, which is what
                    // the offset uses.
                    touchedView.getLocationOnScreen(containerPosition);
                    // The view's parent must be a ViewGroup for this cast.
                    ViewGroup viewGroup = (ViewGroup) touchedView.getParent();
                    viewGroup.getLocationOnScreen(containerPosition);
                    // Parent screen position plus the view's position in the parent. For example,
                    // a parent at (0, 200) and a view at x 40, y 30 shift the rect by (40, 230).
                    int top = (int) touchedView.getY() + containerPosition[1];
                    int left = (int) touchedView.getX() + containerPosition[0];
                    viewRect.offset(left, top);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewRect.width(), viewRect.height());
                    params.leftMargin = viewRect.left + 0;
                    // Shifts the snapshot down by the title bar height worked out above.
                    params.topMargin = viewRect.top + titleBarHeight + 0;
                    int minSize = Math.max(viewRect.width(), viewRect.height());
                    // The circle's box is three times the larger side. For example, a 100 by 60
                    // view at left 40 gives size 300 and a box left of 40 - 150 + 50 = -60, which
                    // centres it on the view.
                    int size = (int) (3.0f * minSize);
                    FrameLayout.LayoutParams paramsCircle = new FrameLayout.LayoutParams(size, size);
                    paramsCircle.leftMargin = params.leftMargin - size / 2 + viewRect.width() / 2;
                    paramsCircle.topMargin = params.topMargin - size / 2 + viewRect.height() / 2;
                    CircleView mCircleView = new CircleView(getActivity());
                    mCircleView.setFillColor(getResources().getColor(R.color.white));
                    // The radius animates up to the view's width, inside the box whose centre is
                    // set next.
                    mCircleView.setRadius(viewRect.width());
                    mCircleView.setCenterX(size / 2);
                    mCircleView.setCenterY(size / 2);
                    animateCircle(mCircleView);
                    // The circle is added first, so the snapshot is drawn on top of it.
                    rl.addView(mCircleView, paramsCircle);
                    rl.addView(im, params);
                }
            }
        };
        return rootView;
    }
}
