/*
 * Turns a list of chat messages into list rows, reusing one bubble layout for every row. getView
 * picks the purple or grey half of that layout by the message's purple flag, then shows the text,
 * document or image views for its file type ("msg", "doc" or "img") and hides the others. Touching
 * a document name bounces it with animateView. On release, it either opens the local file through
 * openFile, which takes its MIME type from fileExt, or, for some grey documents, starts a
 * DownloadDoc task that saves the file to the message's file path. The static matrix views are
 * shared by every adapter instance and must be assigned before startMatrix is called.
 */
package com.lanneno.adaps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanneno.Ghostbox;
import com.lanneno.R;
import com.lanneno.customviews.MatrixTextView;
import com.lanneno.customviews.ShowTextView;
import com.lanneno.myitems.MyCustomBounceInterpolator;
import com.lanneno.myitems.MyMessage;
import com.lanneno.myitems.RoundedTransformation;
import com.lanneno.myitems.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * @category Adapter
 *
 *
 * ADAPTER FOR DISPLAYING MESSAGES IN THE CHAT ACTIVITY
 *
 */

public class Ad_Chat extends BaseAdapter {

	/**
	 * The constructor stores the caller's list reference, and every adapter method reads it
	 * directly, so edits the caller makes to that list appear on the next refresh of the view.
	 */
	List<MyMessage> messageItems;
	Context context;
	int lastPosition;

	String otherUsername;
	/**
	 * Path fragment appended to Utils.VAR_HTTP plus "ghostbox/" to build the URL of the other
	 * user's avatar in grey rows.
	 */
	String otherImg;

	long startTime = 0;

	private boolean should_animate = true;

	// constructor -- pass the activity, the array of messages, usernames, and
	// user pics
	public Ad_Chat(Context context, List<MyMessage> messageItems,
			String otherUsername, String otherPic) {
		this.context = context;
		this.messageItems = messageItems;
		this.otherUsername = otherUsername;
		otherImg = otherPic;
	}

	@Override
	public int getCount() {
		return messageItems.size();
	}

	@Override
	public Object getItem(int position) {
		return messageItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal element, so this matches the position unless an equal
		// message appears earlier in the list, in which case both share that earlier index.
		return messageItems.indexOf(getItem(position));
	}

	@SuppressLint("InflateParams")
	// we're not really assigning the inflater to a view that might have some
	// dummy data in it already
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		lastPosition = position;

		// getting a handle on all views and containers
		TextView msg_grey, docname_grey;
		TextView timestamp_grey_msg, timestamp_grey_doc, timestamp_grey_img;
		TextView timestamp_purple_msg, timestamp_purple_doc, timestamp_purple_img;
		ImageView msg_pic_grey, extraspaceimg;
		RelativeLayout grey_section, purple_section;
		ImageView grey_sentpic, purple_sentpic;
		TextView doc_purple, msg_purple;
		// Rows are recycled, so each branch below sets the visibility of every view it uses; a
		// file type other than "msg", "doc" or "img" only switches the section and leaves the
		// children as the previous row had them.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(
					R.layout.item_chat_bubble, null);
		}

		grey_section = (RelativeLayout) convertView
				.findViewById(R.id.greay_section);

		// grey section
		msg_grey = (TextView) convertView
				.findViewById(R.id.msg_grey);
		docname_grey = (TextView) convertView
				.findViewById(R.id.grey_docname);
		grey_sentpic = (ImageView) convertView
				.findViewById(R.id.grey_sentpic);

		// timestamps
		timestamp_grey_msg = (TextView) convertView
				.findViewById(R.id.grey_timestamp);
		timestamp_grey_doc = (TextView) convertView
				.findViewById(R.id.grey_doctimestamp);
		timestamp_grey_img = (TextView) convertView
				.findViewById(R.id.grey_imgtimestamp);

		msg_pic_grey = (ImageView) convertView
				.findViewById(R.id.msgleft_profilepic);

		// spacer between the pictures
		extraspaceimg = (ImageView) convertView
				.findViewById(R.id.bubble_extra_space);

		purple_section = (RelativeLayout) convertView
				.findViewById(R.id.purple_section);
		msg_purple = (TextView) convertView
				.findViewById(R.id.msg_purple);
		doc_purple = (TextView) convertView
				.findViewById(R.id.purple_docname);
		purple_sentpic = (ImageView) convertView
				.findViewById(R.id.purple_sentpic);

		// timestamps
		timestamp_purple_msg = (TextView) convertView
				.findViewById(R.id.purple_timestamp);
		timestamp_purple_doc = (TextView) convertView
				.findViewById(R.id.purple_doctimestamp);
		timestamp_purple_img = (TextView) convertView
				.findViewById(R.id.purple_imgtimestamp);

		// our data row
		final MyMessage MessagRow = messageItems.get(position);

		// Purple rows hide the whole grey section and the reverse, so the other half's views need
		// no visibility changes.
		if (MessagRow.isMsgIsPurple()) {
			grey_section.setVisibility(View.GONE);
			purple_section.setVisibility(View.VISIBLE);

			// Get filetype, populate with right info, and display
			if (MessagRow.getFiletype().equals("msg")) {

				msg_purple.setVisibility(View.VISIBLE);
				doc_purple.setVisibility(View.GONE);
				timestamp_purple_msg.setVisibility(View.VISIBLE);
				timestamp_purple_doc.setVisibility(View.GONE);
				timestamp_purple_img.setVisibility(View.GONE);
				purple_sentpic.setVisibility(View.GONE);

				msg_purple.setText(MessagRow.getMessage());
				// show the timestamp below the message
				timestamp_purple_msg
						.setText(MessagRow.getTimeStamp());

				// show the top margin if needed
				if (MessagRow.shouldShowPic()) {
					// The spacer appears only on rows where shouldShowPic is true, adding top
					// margin above the bubble.
					extraspaceimg.setVisibility(View.VISIBLE);
				} else {
					extraspaceimg.setVisibility(View.GONE);
				}

			} else if (MessagRow.getFiletype().equals("doc")) {
				doc_purple.setVisibility(View.VISIBLE);
				msg_purple.setVisibility(View.GONE);
				purple_sentpic.setVisibility(View.GONE);
				timestamp_purple_msg.setVisibility(View.GONE);
				timestamp_purple_doc.setVisibility(View.VISIBLE);
				timestamp_purple_img.setVisibility(View.GONE);
				timestamp_purple_doc
						.setText(MessagRow.getTimeStamp());
				if (MessagRow.shouldShowPic()) {
					extraspaceimg.setVisibility(View.VISIBLE);
					doc_purple.setText(MessagRow.getFileName());
					// setOnTouchListener replaces any listener left on a recycled row. Returning
					// true consumes the whole gesture, so ACTION_DOWN only plays the bounce and
					// ACTION_UP opens the file at the message's local path.
					doc_purple.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View arg0, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								animateView(doc_purple);
								break;
							case MotionEvent.ACTION_UP:
								File document = new File(MessagRow.getFilePath());
								openFile(document);

							}
							return true;
						}
					});
				} else {
					extraspaceimg.setVisibility(View.GONE);
					doc_purple.setText(MessagRow.getFileName());

					doc_purple.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View arg0, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:

								animateView(doc_purple);
								break;
							case MotionEvent.ACTION_UP:
								File document = new File(MessagRow.getFilePath());
								openFile(document);

							}
							return true;
						}
					});

				}

			} else if (MessagRow.getFiletype().equals("img")) {
				doc_purple.setVisibility(View.GONE);
				msg_purple.setVisibility(View.GONE);
				timestamp_purple_msg.setVisibility(View.GONE);
				timestamp_purple_doc.setVisibility(View.GONE);
				purple_sentpic.setVisibility(View.VISIBLE);
				timestamp_purple_img.setVisibility(View.VISIBLE);
				timestamp_purple_img
						.setText(MessagRow.getTimeStamp());

				if (MessagRow.shouldShowPic()) {
					extraspaceimg.setVisibility(View.VISIBLE);

					// Purple images are read from a local file Uri and cropped to 120x120 pixels
					// when shouldShowPic is true, or 80x80 otherwise.
					Uri fileHolder = Uri.fromFile(new File(
							MessagRow.getFilePath()));
					Picasso.with(Ghostbox.getContext()).load(fileHolder)
							.transform(new RoundedTransformation(4, 0))
							.resize(120, 120).centerCrop()
							.into(purple_sentpic);

				} else {
					extraspaceimg.setVisibility(View.GONE);

					Uri fileHolder = Uri.fromFile(new File(
							MessagRow.getFilePath()));
					Picasso.with(Ghostbox.getContext()).load(fileHolder)
							.transform(new RoundedTransformation(4, 0))
							.resize(80, 80).centerCrop()
							.into(purple_sentpic);

				}
			}

		} else {
			purple_section.setVisibility(View.GONE);
			grey_section.setVisibility(View.VISIBLE);

			if (MessagRow.getFiletype().equals("msg")) {

				msg_grey.setVisibility(View.VISIBLE);
				docname_grey.setVisibility(View.GONE);
				grey_sentpic.setVisibility(View.GONE);
				timestamp_grey_msg.setVisibility(View.VISIBLE);
				timestamp_grey_doc.setVisibility(View.GONE);
				timestamp_grey_img.setVisibility(View.GONE);

				timestamp_grey_msg
						.setText(MessagRow.getTimeStamp());
				msg_grey.setText(MessagRow.getMessage());

				if (MessagRow.shouldShowPic()) {
					extraspaceimg.setVisibility(View.VISIBLE);
					msg_pic_grey.setVisibility(View.VISIBLE);
					// The avatar is fetched from the server, and the large corner radius of 250
					// makes it appear round at this size.
					Picasso.with(Ghostbox.getContext())
							.load(Utils.VAR_HTTP
									+ "ghostbox/" + otherImg)
							.transform(new RoundedTransformation(250, 0))
							.into(msg_pic_grey);

				} else {
					extraspaceimg.setVisibility(View.GONE);
					// INVISIBLE rather than GONE keeps the avatar's space in the layout, so
					// bubbles without a picture stay lined up with those that have one.
					msg_pic_grey.setVisibility(View.INVISIBLE);
				}

			} else if (MessagRow.getFiletype().equals("doc")) {

				docname_grey.setVisibility(View.VISIBLE);
				msg_grey.setVisibility(View.GONE);
				grey_sentpic.setVisibility(View.GONE);
				timestamp_grey_msg.setVisibility(View.GONE);
				timestamp_grey_doc.setVisibility(View.VISIBLE);
				timestamp_grey_img.setVisibility(View.GONE);

				timestamp_grey_doc
						.setText(MessagRow.getTimeStamp());
				if (MessagRow.shouldShowPic()) {
					extraspaceimg.setVisibility(View.VISIBLE);
					msg_pic_grey.setVisibility(View.VISIBLE);

					docname_grey.setText(MessagRow.getFileName());

					// In this case release does not open the file. It downloads the server copy
					// named by getImgUrl into the message's file path, and only when isTouchable
					// is true.
					docname_grey.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View arg0, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								animateView(docname_grey);
								break;
							case MotionEvent.ACTION_UP:
								File f = new File(MessagRow.getFilePath());
								if (MessagRow.isTouchable()) {
									new DownloadDoc()
											.execute(Utils.VAR_HTTP
													+ "ghostbox/"
													+ MessagRow
															.getImgUrl(), f.getPath());
								}
								break;
							}
							return true;
						}
					});

					Picasso.with(Ghostbox.getContext())
							.load(Utils.VAR_HTTP
									+ "ghostbox/"
									+ otherImg)
							.transform(new RoundedTransformation(250, 0))
							.into(msg_pic_grey);

				} else {
					extraspaceimg.setVisibility(View.GONE);
					msg_pic_grey.setVisibility(View.INVISIBLE);
					docname_grey.setText(MessagRow.getFileName());

					docname_grey.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View arg0, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:

								animateView(docname_grey);
								break;
							case MotionEvent.ACTION_UP:
								File document = new File(MessagRow.getFilePath());
								openFile(document);

							}
							return true;
						}
					});

				}

			} else if (MessagRow.getFiletype().equals("img")) {

				docname_grey.setVisibility(View.GONE);
				msg_grey.setVisibility(View.GONE);
				grey_sentpic.setVisibility(View.VISIBLE);
				timestamp_grey_msg.setVisibility(View.GONE);
				timestamp_grey_doc.setVisibility(View.GONE);
				timestamp_grey_img.setVisibility(View.VISIBLE);

				timestamp_grey_img
						.setText(MessagRow.getTimeStamp());
				// With shouldShowPic true, the 50x50 round avatar is loaded as well as the 120x120
				// sent picture; otherwise only the sent picture is loaded.
				if (MessagRow.shouldShowPic()) {
					extraspaceimg.setVisibility(View.VISIBLE);

					msg_pic_grey.setVisibility(View.VISIBLE);

					Picasso.with(Ghostbox.getContext())
							.load(Utils.VAR_HTTP
									+ "ghostbox/"
									+ otherImg)
							.resize(50, 50)
							.transform(new RoundedTransformation(250, 0))
							.into(msg_pic_grey);

					Picasso.with(Ghostbox.getContext())
							.load(Utils.VAR_HTTP
									+ "ghostbox/"
									+ MessagRow.getImgUrl())
							.resize(120, 120).centerCrop()
							.transform(new RoundedTransformation(2, 0))
							.into(grey_sentpic);

					Log.e("IMG_URL", Utils.VAR_HTTP + "ghostbox/"
							+ MessagRow.getImgUrl());

				} else {
					extraspaceimg.setVisibility(View.GONE);
					msg_pic_grey.setVisibility(View.INVISIBLE);

					Picasso.with(Ghostbox.getContext())
							.load(Utils.VAR_HTTP
									+ "ghostbox/"
									+ MessagRow.getImgUrl())
							.resize(120, 120).centerCrop()
							.transform(new RoundedTransformation(2, 0))
							.into(grey_sentpic);

					Log.e("IMG_URL", Utils.VAR_HTTP + "ghostbox/"
							+ MessagRow.getImgUrl());
				}
			}
		}
		return convertView;
		
	}

	/**
	 * This task streams the response from the first URL argument into the file named by the second.
	 * Any exception is logged and swallowed, and the result is always null.
	 */
	class DownloadDoc extends AsyncTask<String, String, String> {

		String filepath;
		String directory;
		String filename;
		String timestamp;
		JSONObject obj;
		boolean value1;
		boolean value2;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... f_url) {
			try {

				URL url = new URL(f_url[0]);
				filename = f_url[1];
				Log.e("url is: ", url.toString());
				// download the file
				FileOutputStream output = new FileOutputStream(filename);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.connect();

				InputStream in = connection.getInputStream();

				byte[] buffer = new byte[1024];

				int len1 = 0;

				// read returns -1 at end of stream, and the greater-than-zero test ends the loop
				// there; the data is copied in chunks of at most 1024 bytes.
				while ((len1 = in.read(buffer)) > 0) {
					output.write(buffer, 0, len1);
				}

				output.close();
				return null;
			} catch (Exception e) {
				Log.e("Error: ", " " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
		}

	}

	private void openFile(File path) {
			
			// From Android N onward, the file is shared as a FileProvider content Uri. The
			// authority, package name plus ".provider", has to match a declared provider, or
			// getUriForFile throws IllegalArgumentException.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				MimeTypeMap myMime = MimeTypeMap.getSingleton();
				Intent newIntent = new Intent(Intent.ACTION_VIEW);

				// The MIME type is null when fileExt finds no extension or the extension is
				// unknown to MimeTypeMap.
				String mimeType = myMime.getMimeTypeFromExtension(fileExt(
						path.getPath()));

				Uri fileUri = FileProvider.getUriForFile(
				context, context.getApplicationContext()
				.getPackageName() + ".provider", path);
				
				newIntent.setDataAndType(fileUri, mimeType);

				// The read grant lets the receiving viewer open the content Uri it is handed.
				newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				if (fileUri != null) {

					context.startActivity(newIntent);

				}

			} else {

				MimeTypeMap myMime = MimeTypeMap.getSingleton();
				Intent newIntent = new Intent(Intent.ACTION_VIEW);

				String mimeType = myMime.getMimeTypeFromExtension(fileExt(
						path.getPath()));

				newIntent.setDataAndType(Uri.fromFile(path), mimeType);

				// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
				// Activity.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Ghostbox.getContext().startActivity(newIntent);

			}

	}

	/**
	 * Example: "/docs/report.PDF?x=1" loses its query to become "/docs/report.PDF", the text after
	 * the last dot is "PDF", and the method returns "pdf". A path with no dot at all returns null.
	 */
	private String fileExt(String url) {
		if (url.indexOf("?") > -1) {
			url = url.substring(0, url.indexOf("?"));
		}
		if (url.lastIndexOf(".") == -1) {
			return null;
		} else {
			String ext = url.substring(url.lastIndexOf(".") + 1);
			// Anything from a percent sign or slash onward is cut from the extension, so
			// "a.txt%20x" gives "txt".
			if (ext.indexOf("%") > -1) {
				ext = ext.substring(0, ext.indexOf("%"));
			}
			if (ext.indexOf("/") > -1) {
				ext = ext.substring(0, ext.indexOf("/"));

			}
			return ext.toLowerCase();

		}
	}



	/**
	 * Static, so every adapter instance shares the same views; they must be assigned before
	 * startMatrix runs, or its first call throws NullPointerException.
	 */
	public static MatrixTextView mAnim, mAnimer;
	public static ShowTextView mAnimShow, mAnimerShow;

	int pos = 0;

	/**
	 * Builds a 200 ms fade whose end clears the text and leaves the view visible.
	 */
	void fadeout(final TextView msg) {

		Animation fadeout = new AlphaAnimation(1, 0);
		fadeout.setDuration(200);
		fadeout.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {

				msg.setText("");
				msg.setVisibility(View.VISIBLE);

			}

		});

	}

	/**
	 * Loads the button_bounce animation and replaces its interpolator with the custom bounce
	 * interpolator before starting it on the view.
	 */
	private void animateView(View view) {

		final Animation animation = AnimationUtils.loadAnimation(
				Ghostbox.getContext(), R.anim.button_bounce);

		// Use custom animation interpolator to achieve the bounce effect
		MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
		animation.setInterpolator(interpolator);
		view.startAnimation(animation);

	}

	public void startMatrix() {

		// pos counts how many times the matrix effect has been started.
		pos++;
		mAnim.setVisibility(View.VISIBLE);
		mAnimer.setVisibility(View.VISIBLE);

		mAnim.setAnimationDuration(4000);
		mAnim.countAnimation(131532876, 0x000062E9);
		mAnimer.setAnimationDuration(4000);
		mAnimer.countAnimation(131532876, 0x000062E9);

		// The fade lasts 4000 ms, the same as the count animations, so both views fade out as
		// their counts finish. The listener then sets them to GONE, so they stay hidden after the
		// alpha animation ends.
		Animation fadeout = new AlphaAnimation(1, 0);
		fadeout.setDuration(4000);
		fadeout.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {

				mAnim.setVisibility(View.GONE);
				mAnimer.setVisibility(View.GONE);

			}

		});

		mAnim.startAnimation(fadeout);
		mAnimer.startAnimation(fadeout);
	}


}
