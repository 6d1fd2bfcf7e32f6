/*
 * Lets the user edit their profile: username, bio, privacy level, linked social logins and profile
 * picture. onResume reloads the Account each time the activity comes to the front, then refills
 * the form and rebuilds the picture strip through showPictures. Tapping a picture goes through
 * selectPicture, which records the choice and opens HeadEditor to adjust a top margin. The gallery
 * pick from pickPhoto is chained by onActivityResult into a crop app, and the cropped bitmap goes
 * to UploadPictureTask. Saving is guarded so only one SaveProfileTask runs at a time.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;
import com.torneza.chooser.ChooserAdapter;
import com.torneza.chooser.ChooserItem;
import com.torneza.model.Account;
import com.torneza.utils.AppUtils;
import com.torneza.utils.ImageLoader;
import com.torneza.utils.AppState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class EditAccountActivity extends TrackedActivity implements View.OnClickListener {
	/**
	 * Gallery and crop request codes; they must differ from 1, which onActivityResult reserves for
	 * the HeadEditor result.
	 */
	private static final int REQUEST_CODE_LOAD_IMAGE = 20;
	private static final int REQUEST_CODE_CROP_IMAGE = 21;

	EditText usernameField;
	EditText bioField;
	RadioGroup privacyGroup;
	private RadioButton publicRadio;
	RadioButton friendsRadio;
	RadioButton privateRadio;

	/**
	 * Candidate picture URLs, rebuilt on every showPictures call; their order is the order of the
	 * tiles on screen.
	 */
	private Vector pictureUrls;

	/**
	 * URL of the highlighted tile. It is seeded from the account only while null, so a choice made
	 * in this session survives the rebuild that onResume does.
	 */
	String selectedPictureUrl;
	private LinearLayout facebookLayout;
	private TextView facebookStatus;
	private LinearLayout twitterLayout;
	private TextView twitterStatus;
	private LinearLayout googleLayout;
	private TextView googleStatus;
	/**
	 * Content URI of the picked image, held while the crop chooser dialog is open; clearImageUri
	 * resets it when that dialog is cancelled.
	 */
	Uri imageUri;
	/**
	 * Keyed by ImageView hash code, the same int showPictures puts in msg.arg1, so a finished
	 * image load can be matched back to its view.
	 */
	HashMap imageViews = new HashMap();
	/**
	 * Picture URL to top margin returned by HeadEditor; selectPicture passes it back so reopening
	 * the editor for that picture starts from the last value.
	 */
	HashMap marginTops = new HashMap();

	private int mode = 0;

	private Handler handler = new ImageLoadHandler(this);
	/**
	 * Non-null while a save is running; saveProfile checks it so that repeated taps do not start a
	 * second task.
	 */
	SaveProfileTask saveTask = null;

	/**
	 * Builds candidate URLs in a fixed order: the default anonymous image, the Facebook picture,
	 * the Twitter picture, the current picture, then the uploaded picture. Each is added only if
	 * non-blank and not already present, so duplicates keep their first slot. For example, if the
	 * current picture equals the Facebook picture, only one tile appears, in the second position.
	 * An "add" tile always ends the row.
	 */
	final void showPictures(Account account) {
		if (selectedPictureUrl == null)
			selectedPictureUrl = account.getPicture();
		pictureUrls = new Vector();

		pictureUrls.add("http://users.service.example/anonymous1.jpg");

		if (account.getFacebook() != null && account.getFacebook().getPictureUrl() != null && !account.getFacebook().getPictureUrl().trim().equals(""))
			if (!pictureUrls.contains(account.getFacebook().getPictureUrl()))
				pictureUrls.add(account.getFacebook().getPictureUrl());

		if (account.getTwitter() != null && account.getTwitter().getPictureUrl() != null && !account.getTwitter().getPictureUrl().trim().equals(""))
			if (!pictureUrls.contains(account.getTwitter().getPictureUrl()))
				pictureUrls.add(account.getTwitter().getPictureUrl());

		if (account.getPicture() != null && !account.getPicture().trim().equals(""))
			if (!pictureUrls.contains(account.getPicture()))
				pictureUrls.add(account.getPicture());

		if (account.hasPictureUploaded())
			if (!pictureUrls.contains(account.getPictureUploaded()))
				pictureUrls.add(account.getPictureUploaded());

		LayoutInflater inflater = getLayoutInflater();
		LinearLayout pictureItem;
		ImageView imageView;
		LinearLayout layoutPictures = (LinearLayout) findViewById(R.id.layoutPictures);
		// Clearing first makes repeated calls, on every resume and after each selection, rebuild
		// the row instead of appending to it.
		layoutPictures.removeAllViews();

		for (int i = 0; i < pictureUrls.size(); i++) {
			final String url = (String) pictureUrls.get(i);
			pictureItem = (LinearLayout) inflater.inflate(R.layout.listitem_profile_picture, null);
			pictureItem.setOnClickListener(new PictureClickListener(this, url));
			imageView = (ImageView) pictureItem.findViewById(R.id.imageIcon);
			imageViews.put(imageView.hashCode(), imageView);
			try {
				// the handler sets the bitmap on the view with this hash code once it is loaded
				Message msg = handler.obtainMessage(0);
				msg.arg1 = imageView.hashCode();
				// A non-null result is shown at once. If the load throws, the exception is
				// swallowed and the tile is still added without an image.
				Bitmap bitmap = ImageLoader.loadBitmap((String) pictureUrls.get(i), msg);
				if (bitmap != null)
					imageView.setImageBitmap(bitmap);
			} catch (Exception e) {
			}

			// Highlighting uses exact string equality with selectedPictureUrl, so a URL differing
			// only in case or whitespace is not marked.
			if (url.equals(selectedPictureUrl))
				pictureItem.setBackgroundResource(R.drawable.btn);
			layoutPictures.addView(pictureItem);
		}
		if (account.hasPictureUploaded()) {

		}
		LinearLayout moreBtn;
		// The trailing tile reuses the picture item layout with a fixed add icon, and its listener
		// differs from the per-URL one.
		moreBtn = (LinearLayout) getLayoutInflater().inflate(R.layout.listitem_profile_picture, null);
		imageView = (ImageView) moreBtn.findViewById(R.id.imageIcon);
		imageView.setImageResource(R.drawable.account_user_image_add);
		layoutPictures.addView(moreBtn);
		moreBtn.setOnClickListener(new PicturePolicyClickListener(this));
	}

	/**
	 * Sets the chosen URL as the account's picture and picture source, flags it as changed, and
	 * evicts it from the image cache. It also removes the two stored profile-image preference
	 * keys, redraws the strip and opens HeadEditor with request code 1. The margin passed along is
	 * the one recorded this session if there is one, otherwise the stored margin when the
	 * account's current picture is the same URL. setResult(123) tells the caller the profile
	 * changed.
	 */
	static void selectPicture(EditAccountActivity activity, String url) {
		Account account = Account.load(activity);
		account.setPicture(url);
		account.setPictureSource(url);
		account.setPictureChanged(true);
		String thumbnailUrl = account.getPicture();
		activity.selectedPictureUrl = url;
		ImageLoader.removeFromCache(account.getPicture());
		ImageLoader.removeFromCache(thumbnailUrl);
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.remove("com.torneza.activities.PROFILEIMAGE_LAST_UPDATE")
				.remove("com.torneza.activities.PROFILEIMAGE_LAST_URL").commit();
		activity.showPictures(account);

		Intent intent = new Intent(activity, HeadEditor.class);
		intent.putExtra("com.torneza.activities.EXTRA_PICTURE_URL", activity.selectedPictureUrl);
		Account current = Account.load(activity);
		if (activity.marginTops.get(activity.selectedPictureUrl) != null) {
			intent.putExtra("com.torneza.activities.EXTRA_PICTURE_MARGIN_TOP",
					((Integer) activity.marginTops.get(activity.selectedPictureUrl)).intValue());
		} else if (current != null && current.getPicture().equals(activity.selectedPictureUrl)) {
			intent.putExtra("com.torneza.activities.EXTRA_PICTURE_MARGIN_TOP", current.getPictureMarginTop());
		}
		activity.startActivityForResult(intent, 1);
		activity.setResult(123);
		trackEvent("Click", "UploadedUserImage", current.getId(), 1);
	}

	/**
	 * Maps the checked radio button to the privacy codes onResume reads: friends gives 1, private
	 * gives 2, and anything else gives 0. With nothing checked, getCheckedRadioButtonId returns
	 * -1, which matches neither button, so the result is 0.
	 */
	static int getSelectedPrivacy(EditAccountActivity activity) {
		return activity.privacyGroup.getCheckedRadioButtonId() == activity.friendsRadio.getId() ? 1
				: activity.privacyGroup.getCheckedRadioButtonId() == activity.privateRadio.getId() ? 2 : 0;
	}

	static void clearImageUri(EditAccountActivity activity) {
		activity.imageUri = null;
	}

	public final void pickPhoto() {
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(photoPickerIntent, "Photos"), REQUEST_CODE_LOAD_IMAGE);
	}

	/**
	 * synchronized together with the null check means only the first call starts a task while
	 * saveTask stays set; later calls do nothing.
	 */
	final synchronized void saveProfile() {
		if (saveTask == null) {
			(saveTask = new SaveProfileTask(this)).execute(new Void[0]);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		ArrayList chooserItems = null;

		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				final int marginTop = intent.getIntExtra("com.torneza.activities.EXTRA_PICTURE_MARGIN_TOP", 0);
				final String url = intent.getStringExtra("com.torneza.activities.EXTRA_PICTURE_URL");
				// The margin is stored under the URL HeadEditor returns, which is the key
				// selectPicture looks up later.
				marginTops.put(url, marginTop);
				break;
			}
			// falls through when the head editor was not confirmed
		case REQUEST_CODE_LOAD_IMAGE:

			// Reached for a gallery result and for a HeadEditor result that was not OK. In both
			// cases any data URI in the intent is treated as a picked image.
			if (intent != null) {
				imageUri = intent.getData();
				if (imageUri != null) {
					chooserItems = new ArrayList();
					Intent intentCrop = new Intent("com.android.camera.action.CROP");
					intentCrop.setType("image/*");
					// Counts the installed crop handlers. With none, a toast is shown; with one,
					// it is launched directly; with more, a custom chooser dialog lists them.
					List<ResolveInfo> list = getPackageManager().queryIntentActivities(intentCrop, 0);
					int size = list.size();
					if (size == 0) {
						Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();
					} else {
						intentCrop.setDataAndType(imageUri, "image/*");
						// Requests a 300x300 square crop, returned as a bitmap in the result
						// extras, which the REQUEST_CODE_CROP_IMAGE branch reads as "data".
						intentCrop.putExtra("outputX", 300);
						intentCrop.putExtra("outputY", 300);
						intentCrop.putExtra("aspectX", 1);
						intentCrop.putExtra("aspectY", 1);
						intentCrop.putExtra("scale", true);
						intentCrop.putExtra("return-data", true);

						if (size == 1) {
							Intent i = new Intent(intentCrop);
							ResolveInfo res = list.get(0);
							// Launching by explicit component skips the system chooser for the
							// single handler.
							i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
							startActivityForResult(i, REQUEST_CODE_CROP_IMAGE);
						} else {
							for (ResolveInfo res : list) {
								ChooserItem item = new ChooserItem();
								item.label = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
								item.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
								// Each item carries its own copy of the crop intent, bound to one
								// handler component.
								item.intent = new Intent(intentCrop);
								item.intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
								chooserItems.add(item);
							}
							ChooserAdapter chooserAdapter = new ChooserAdapter(getApplicationContext(), chooserItems);
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(R.string.account_choose_app);
							// PickItemListener receives the same list the adapter shows, so a
							// tapped position maps to its ChooserItem.
							builder.setAdapter(chooserAdapter, new PickItemListener(this, chooserItems));
							// Cancelling the chooser resets imageUri through clearImageUri.
							builder.setOnCancelListener(new ClearImageCancelListener(this));
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				}
			}
			break;
		case REQUEST_CODE_CROP_IMAGE:
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					Bitmap b = (Bitmap) extras.getParcelable("data");
					if (b != null)
						new UploadPictureTask(this, b, Account.load(this)).execute(new Void[0]);
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Each login button sets result 123 so the caller learns the account may have changed.
		switch (v.getId()) {
		case R.id.buttonFacebook:
			Intent fbIntent = new Intent(this, FacebookLoginActivity.class);
			fbIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			fbIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(fbIntent);
			setResult(123);
			break;
		case R.id.buttonTwitter:
			LoginActivity.openAuthUrl(this, "https://api.service.example/3/auth/twitter/login.php");
			setResult(123);
			break;
		case R.id.buttonGoogle:
			LoginActivity.openAuthUrl(this, "https://api.service.example/3/auth/google/login.php");
			setResult(123);
			break;
		case R.id.buttonSave:
			String username = usernameField.getText().toString().trim();
			// A username that is blank after trimming blocks the save and shows a long toast
			// instead.
			if (username.equals("")) {
				Toast.makeText(this, R.string.profile_please_enter_username, Toast.LENGTH_LONG).show();
			} else {
				saveProfile();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Account account = Account.load(this);
		// With no stored account, the activity finishes before setContentView, so none of the view
		// fields are assigned.
		if (account == null) {
			Toast.makeText(this, R.string.account_missing, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setContentView(R.layout.activity_edit_account);

		AppUtils.setDarkBackground(findViewById(android.R.id.content));
		AppUtils.bindClickListeners(this);

		usernameField = (EditText) findViewById(R.id.editTextUsername);
		bioField = (EditText) findViewById(R.id.editTextBio);

		privacyGroup = (RadioGroup) findViewById(R.id.radioGroupPrivacy);

		publicRadio = (RadioButton) findViewById(R.id.radioPublic);
		// Rewrites each radio label as its bold existing text followed by a small description
		// line, rendered through Html.fromHtml.
		publicRadio.setText(Html.fromHtml(String.format("<b>%s</b><br><small>%s</small>",
			publicRadio.getText(),
			getString(R.string.profile_privacy_public_desc))));

		friendsRadio = (RadioButton) findViewById(R.id.radioFriends);
		friendsRadio.setText(Html.fromHtml(String.format("<b>%s</b><br><small>%s</small>",
			friendsRadio.getText(),
			getString(R.string.profile_privacy_friends_desc))));

		privateRadio = (RadioButton) findViewById(R.id.radioPrivate);
		privateRadio.setText(Html.fromHtml(String.format("<b>%s</b><br><small>%s</small>",
			privateRadio.getText(),
			getString(R.string.profile_privacy_private_desc))));

		findViewById(R.id.buttonSave).setOnClickListener(this);

		facebookLayout = (LinearLayout) findViewById(R.id.buttonFacebook);
		facebookLayout.setOnClickListener(this);
		facebookStatus = (TextView) facebookLayout.findViewById(R.id.textTitle);

		twitterLayout = (LinearLayout) findViewById(R.id.buttonTwitter);
		twitterLayout.setOnClickListener(this);
		twitterStatus = (TextView) twitterLayout.findViewById(R.id.textTitle);

		googleLayout = (LinearLayout) findViewById(R.id.buttonGoogle);
		googleLayout.setOnClickListener(this);
		googleStatus = (TextView) googleLayout.findViewById(R.id.textTitle);

		Intent intent = getIntent();
		// The "upload" extra opens the image picker right away, skipping the picture strip.
		if (intent != null && intent.getBooleanExtra("upload", false)) {
			pickPhoto();
		}
		// The default result is 0; the save, picture and login paths replace it with 123.
		setResult(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 2 offers a retry of the save and cannot be dismissed with back. Dialog 3 shows
		// the image upload policy and has its own agree and cancel listeners.
		case 2:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.message_retry).setCancelable(false)
					.setPositiveButton(R.string.button_retry, new SaveProfileRetryListener(this)).setNegativeButton(android.R.string.cancel, new EditAccountNoOpClickListener(this)).create();
			break;
		case 3:
			dialog = new AlertDialog.Builder(EditAccountActivity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.account_image_upload_policy_title)
					.setMessage(R.string.account_image_upload_policy_warn_message).setCancelable(true).setPositiveButton(R.string.account_image_upload_policy_agree, new PicturePolicyAgreeListener(this))
					.setNegativeButton(android.R.string.cancel, new DismissDialogListener(this)).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Account account = Account.load(this);
		if (account != null) {
			showPictures(account);

			usernameField.setText(account.getUsername());
			bioField.setText(account.getBio());

			// Privacy codes match getSelectedPrivacy: 1 is friends, 2 is private, and any other
			// value selects public.
			switch (account.getPrivacy()) {
			case 1:
				friendsRadio.setChecked(true);
				break;
			case 2:
				privateRadio.setChecked(true);
				break;
			default:
				publicRadio.setChecked(true);
				break;
			}

			// accounts of this type are asked to log in before editing
			if (account.getType() == 100) {
				findViewById(R.id.textViewPleaseLogin).setVisibility(View.VISIBLE);
				findViewById(R.id.textViewPleaseLoginFB).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutEditMain).setVisibility(View.GONE);
				findViewById(R.id.buttonsLayout).setVisibility(View.GONE);
			} else {
				findViewById(R.id.textViewPleaseLogin).setVisibility(View.GONE);
				findViewById(R.id.textViewPleaseLoginFB).setVisibility(View.GONE);
				findViewById(R.id.layoutEditMain).setVisibility(View.VISIBLE);
				findViewById(R.id.buttonsLayout).setVisibility(View.VISIBLE);
			}

			if (account.getFacebook() != null) {
				facebookStatus.setText(R.string.profile_connected);
				facebookStatus.setTextColor(getResources().getColor(R.color.green));
				((ImageView) facebookLayout.findViewById(R.id.imageIcon)).setImageResource(R.drawable.facebook_logo);
				if (!AppState.isOffline(this)) {
					// Only when online does a connected account that has not yet seen the friends
					// prompt open AddFBFriendsActivity. Because this runs on every resume, it
					// repeats until AppState.wasFriendsPromptShown reports true.
					if (account.isFacebookConnected() && !AppState.wasFriendsPromptShown(this)) {
						Intent facebookFriendsIntent = new Intent(EditAccountActivity.this, AddFBFriendsActivity.class);
						facebookFriendsIntent.putExtra("gohomeafterfinish", false);
						startActivity(facebookFriendsIntent);
					}
				}
			} else {
				facebookStatus.setText(R.string.profile_disconnected);
				facebookStatus.setTextColor(getResources().getColor(R.color.red));
				((ImageView) facebookLayout.findViewById(R.id.imageIcon)).setImageResource(R.drawable.facebook_logo_off);
			}

			if (account.getTwitter() != null) {
				twitterStatus.setText(R.string.profile_connected);
				twitterStatus.setTextColor(getResources().getColor(R.color.green));
				((ImageView) twitterLayout.findViewById(R.id.imageIcon)).setImageResource(R.drawable.twitter_logo);
			} else {
				twitterStatus.setText(R.string.profile_disconnected);
				twitterStatus.setTextColor(getResources().getColor(R.color.red));
				((ImageView) twitterLayout.findViewById(R.id.imageIcon)).setImageResource(R.drawable.twitter_logo_off);
			}

			if (account.getGoogle() != null) {
				googleStatus.setText(R.string.profile_connected);
				googleStatus.setTextColor(getResources().getColor(R.color.green));
				((ImageView) googleLayout.findViewById(R.id.imageIcon)).setImageResource(R.drawable.google_logo);
			} else {
				googleStatus.setText(R.string.profile_disconnected);
				googleStatus.setTextColor(getResources().getColor(R.color.red));
				((ImageView) googleLayout.findViewById(R.id.imageIcon)).setImageResource(R.drawable.google_logo_off);
			}

		} else {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A page view is recorded on every start, including each return from the activities this
		// screen launches.
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/editaccount");
	}
}
