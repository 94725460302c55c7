/*
 * Binds a list of Config entries to image cells in a RecyclerView and loads each entry's image URL
 * with Picasso. A placeholder drawable shows until the load is done. The nested
 * RecyclerItemClickListener is added to the RecyclerView as a touch listener. It passes touch
 * events to a GestureDetector and turns a tap or a long press into a listener call. Each call
 * carries the child view under the finger and its adapter position.
 */
package ru.aldevo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.aldevo.aldevoII.R;
import ru.aldevo.model.Config;

/**
 * A horizontal strip of a chat user's photos (Config.getImage() is the image URL). Taps come
 * through RecyclerItemClickListener.
 */
public class HorizontalPhotoAdapter extends RecyclerView.Adapter<HorizontalPhotoAdapter.PhotoViewHolder> {
    private final Context context;
    private final ArrayList<Config> photos;

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder, so binding a row does not search the view tree again.
         */
        private final ImageView photoView;

        public PhotoViewHolder(View view) {
            super(view);
            photoView = (ImageView) view.findViewById(R.id.ivPhoto);
        }
    }

    public HorizontalPhotoAdapter(Context context, ArrayList<Config> photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_horizontal_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        // fit() makes Picasso wait until the ImageView is measured and then scale the image to its
        // size. centerCrop fills the cell and cuts off the overflow.
        Picasso.with(context).load(photos.get(position).getImage()).fit().centerCrop()
                .placeholder(R.drawable.progress_animation).into(holder.photoView);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public interface OnItemClickListener {
        /** A long press on a photo. */
        void onItemClick(View view, int position);

        /** A tap on a photo. */
        void onClick(View view, int position);
    }

    /**
     * Turns taps and long presses on the strip's photos into the listener's calls with the photo's
     * position.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private final GestureDetector gestureDetector;
        private final OnItemClickListener listener;

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
            this.listener = listener;
            // The detector sees only the events that onInterceptTouchEvent forwards. It reports
            // long presses itself, through onLongPress.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent return true for the
                    // finger-up of a tap. That return value is the signal onInterceptTouchEvent
                    // waits for before it calls onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Resolves the press point to a child; a press in a gap between items finds
                    // none, and no call is made.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // The child is checked first, so events over empty space never reach the detector. For
            // a normal touch the detector returns true only on the tap's up event, so onClick
            // fires once per tap.
            if (child != null && gestureDetector.onTouchEvent(e)) {
                listener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Never intercepting leaves the touch stream with the RecyclerView and its children,
            // so scrolling still works. This listener's own onTouchEvent is therefore never
            // called.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
