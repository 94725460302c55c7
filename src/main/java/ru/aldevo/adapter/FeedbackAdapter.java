/*
 * Shows a feedback thread where each FeedbackItem becomes a row in one of two layouts, chosen by
 * whether the message came from the other side. The side comes from comparing each item's isAdmin
 * value with AppUtils.isAdmin, read once in the constructor. getView binds the date and text and,
 * for messages with an image, calls loadImage. loadImage fetches the image with Picasso from a
 * local file or the API server, retries once without cache on failure, and opens a one-image
 * slideshow on tap.
 */
package ru.aldevo.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;

import ru.aldevo.aldevoII.R;
import ru.aldevo.model.Config;
import ru.aldevo.model.FeedbackItem;
import ru.aldevo.util.AppUtils;
import ru.aldevo.util.DateUtils;

public class FeedbackAdapter extends BaseAdapter {

	private static String feedbackImageDir = "images/feedback/";
	private final int viewTypeReceive = 1;
	private final int viewTypeSend = 2;
	private Context context;
	private ArrayList<FeedbackItem> messages;
	private String sourceKey;
	/**
	 * Snapshot of AppUtils.isAdmin at construction; changing that flag later does not change an
	 * existing adapter.
	 */
	private final boolean mirrored;

	public FeedbackAdapter(Context context, ArrayList<FeedbackItem> messages, String sourceKey) {
		this.context = context;
		this.messages = messages;
		this.mirrored = AppUtils.isAdmin;
		this.sourceKey = sourceKey;
	}

	private static class FeedbackHolder {
		private TextView statusText;
		private TextView messageText;
		private ImageView imageView;

		private FeedbackHolder(View view) {
			statusText = (TextView) view.findViewById(R.id.textStatus);
			messageText = (TextView) view.findViewById(R.id.textMessage);
			imageView = (ImageView) view.findViewById(R.id.ivSrc);
		}
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		int type = messages.get(position).isAdmin;
		// Messages from the other side use the receive layout: an admin viewer sees isAdmin 0
		// messages as received, a user sees isAdmin 1 messages as received, and anything else,
		// such as an admin's own isAdmin 1 message, uses the send layout.
		if ((mirrored && type == 0) || (!mirrored && type == 1))
			return viewTypeReceive;
		else
			return viewTypeSend;

	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final FeedbackItem m = (FeedbackItem) getItem(position);
		View v = null;
		int type = getItemViewType(position);
		final FeedbackHolder feedbackHolder;
		// Inflating by type here relies on the list handing back only a recycled row of the same
		// view type, so the holder always matches the layout.
		if (convertView == null) {
			int layout = type == viewTypeReceive ? R.layout.item_feedback_receive
					: R.layout.item_feedback_send;
			convertView = inflater.inflate(layout, parent, false);
			feedbackHolder = new FeedbackHolder(convertView);
			convertView.setTag(feedbackHolder);
		} else {
			feedbackHolder = (FeedbackHolder) convertView.getTag();
		}
		v = convertView;
		TextView tvStatus = feedbackHolder.statusText;

		String d = AppUtils.firstNonNull(m.date, "");
		if (!d.equals("")) {
			String fd = DateUtils
					.reformatDate(m.date, "yyyy-MM-dd HH:mm");
			tvStatus.setText(fd);
		}
		TextView tvMessage = feedbackHolder.messageText;
		// LinkMovementMethod makes link spans in the message text respond to taps.
		tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
		// Reset to visible because a recycled row may have hidden it for an image-only message.
		tvMessage.setVisibility(View.VISIBLE);

		String image = AppUtils.firstNonNull(m.imagePath, "");
		if (!image.equals("")) {
			feedbackHolder.imageView.setVisibility(View.VISIBLE);
			if (AppUtils.firstNonNull(m.message, "").equals(""))
				tvMessage.setVisibility(View.GONE);
			else
				tvMessage.setText(m.message);
			loadImage(feedbackHolder.imageView, m, true);
		} else {
			feedbackHolder.imageView.setVisibility(View.GONE);
			tvMessage.setText(m.message);
		}

		return v;
	}

	private void loadImage(final ImageView iv, final FeedbackItem m,
						   final boolean withCache) {
		if (null == m.imagePath) {
			return;
		}
		String src;
		// A path naming an existing local file is loaded from disk; any other path is treated as a
		// file name under images/feedback/ on the API server.
		File f = new File(m.imagePath);
		if (f.isFile()) {
			src = m.imagePath;
		} else {
			src = AppUtils.getApiUrl(context) + feedbackImageDir
					+ m.imagePath;
		}
		final String finalSrc = src;
		RequestCreator p = f.isFile() ? Picasso.with(context).load(Uri.fromFile(f)) : Picasso.with(context).load(finalSrc);
		p.fit();
		p.centerCrop();
		p.placeholder(R.drawable.progress_animation);
		// The first attempt may use Picasso's caches; the retry from onError passes false and so
		// sets NO_CACHE, and a failed retry stops there because withCache is then false.
		if (!withCache) {
			p.networkPolicy(NetworkPolicy.NO_CACHE);
		}
		p.into(iv, new Callback() {

			@Override
			public void onError() {
				Log.d("Picasso", "loading error " + finalSrc);
				if (withCache) {
					loadImage(iv, m, false);
				}
			}

			@Override
			public void onSuccess() {
				Log.d("Picasso", "loaded successfully " + finalSrc);
			}
		});
		// A tap builds one Config from this message, holding its id, text, image source and a
		// shortened date, and opens it in the slideshow under sourceKey.
		iv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Config c = new Config();
				c.setId(Integer.toString(m.id));
				c.setMessage(AppUtils.firstNonNull(m.message,
						""));
				c.setImage(finalSrc);
				String d = DateUtils
						.reformatDate(m.date, "dd MMM HH:mm");
				c.setDate(d);
				c.setLiked(false);
				c.setLikes(0);
				ArrayList<Config> list = new ArrayList<Config>();
				list.add(c);
				AppUtils.openSlideshow((Activity) context, v, sourceKey, 0, false,
						list, 3);
			}
		});
	}
}
