/*
 * Runs a screen that, after a timed splash, shows one app at a time from either a featured list or
 * a popular list, with up to three faces of users who have it. Pages of apps come from the
 * feelinglucky API through fetchLuckyApps, and loads are started as LuckyAppsLoadTask instances.
 * showNextLuckyApp walks each list with its own iterator and asks for another page when that
 * iterator runs dry. Each shown app is written as a row to the notify content provider, which
 * hasSeenApp and removeKnownApps read and onCreate clears, so "seen" lasts only for one launch.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;
import com.torneza.adapters.ImageLoadHandler;
import com.torneza.model.AppEntry;
import com.torneza.model.UserProfile;
import com.torneza.model.StringTriple;
import com.torneza.model.db.GenericsContract;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.ImageLoader;
import com.torneza.utils.SplashOverlayView;
import com.torneza.widgets.StarBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a random app or game the user has not seen yet, with users who have it.
 */
public class FeelingLuckyActivity extends TrackedActivity {
	private static final int DIALOG_RETRY = 2;

	private final boolean loadFeatured = true;
	private final boolean loadPopular = true;
	private final boolean loadFriends = true;
	private final boolean loadRecent = true;
	private final boolean loadBlocked = false;
	private final boolean loadHidden = false;
	private final boolean loadPaid = false;
	
	/**
	 * Delay before the splash message is sent; it matches the end of the splash fade-out, 1150 +
	 * 850 = 2000 ms.
	 */
	private final long splashDelayMs = 2000;
	private final long fadeDurationMs = 300;

	View contentView;

	SplashOverlayView splashOverlay;

	private LinearLayout appImagesLayout;
	ImageView appIconView;
	TextView priceText;
	TextView nameText;
	StarBar ratingBar;

	private TextView loadingText;

	ImageView appBannerView;
	LinearLayout usersLayout;
	ImageView profileImage1;
	ImageView profileImage2;
	ImageView profileImage3;

	/**
	 * Each list is paired with an iterator that showNextLuckyApp advances, so the iterator's
	 * position marks how far the user has stepped through that list.
	 */
	ArrayList featuredApps = new ArrayList();
	Iterator featuredIterator = featuredApps.iterator();
	ArrayList popularApps = new ArrayList();
	Iterator popularIterator = popularApps.iterator();
	/**
	 * Read by startLuckyAppsTask; volatile so a value written on another thread is seen here.
	 */
	volatile boolean loading = false;
	/**
	 * Bumped on every showNextLuckyApp call and sent as arg1 of the banner and icon image
	 * messages, so each message carries the display it was requested for.
	 */
	int requestSerial = 0;
	/**
	 * Next featured page to request; fetchLuckyApps moves it forward on each call and back when
	 * the call fails.
	 */
	private int featuredPage = 1;

	Button gamesButton;
	Button appsButton;

	/**
	 * Set by onFeaturedAppsEmpty and onPopularAppsEmpty; once a flag is set,
	 * setButtonsEnabled(true) no longer enables the matching button.
	 */
	boolean gamesLoaded = false;
	boolean appsLoaded = false;
	boolean showingGames = false;

	/**
	 * The app on screen, set by showNextLuckyApp after it has skipped the seen apps.
	 */
	AppEntry currentLuckyApp;
	boolean lastLoadFeatured = false;

	/**
	 * Used for friend faces: each message names its target view and the placeholder to use.
	 */
	final ImageLoadHandler imageLoadHandler = new ImageLoadHandler();

	/**
	 * Receives the banner (what 0), icon (what 1) and avatar (what 2) image messages from
	 * showNextLuckyApp.
	 */
	Handler imageHandler = new LuckyImageHandler(this);

	private Handler splashHandler;

	public FeelingLuckyActivity() {
		this.splashHandler = new LuckyMessageHandler(this);
	}

	/**
	 * Maps slot 0, 1 or 2 onto one of the three profile views; any other index gives null, which
	 * the avatar loop checks for.
	 */
	ImageView getImageView(int i) {
		ImageView result = null;
		switch(i) {
		case 0:
			result = profileImage1;
			break;
		case 1:
			result = profileImage2;
			break;
		case 2:
			result = profileImage3;
			break;
		}
		return result;
	}

	/**
	 * 
	 * @param featured
	 *            True means featured, false means popular
	 */
	ArrayList fetchLuckyApps(Context context, boolean featured) {
		ArrayList result = null;

		try {
			ApiRequest req = new ApiPathRequest(HttpMethod.GET,
					"/apps/feelinglucky.json").build();
			if (featured) {
				req.addParam("c", "1");
				// Post-increment: with featuredPage at 1 the request asks for page 1 and the
				// counter becomes 2 for the next call.
				req.addParam("page", featuredPage++ + "");
			} else {
				req.addParam("page", popularPage++ + "");
			}

			req.addParam("cc", AppUtils.getCountry(context));
			ApiResponse resp = HttpHelper.fetchWithAccount(req, context);
			JSONObject json = resp.getJson();
			JSONArray items = json.getJSONArray("items");
			result = AppEntry.filterAvailable(context, true, items);

			// The body is parsed before the status is checked, so a non-200 reply is dropped even
			// if it held items; a missing "items" array throws and also leaves the result null.
			if (resp.getStatusCode() != HttpStatus.SC_OK) {
				result = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed page is asked for again by the next load (the retry).
		if (result == null && featured) {
			featuredPage--;
		} else if (result == null) {
			popularPage--;
		}
		return result;
	}

	private void refreshHeader() {
		// The header is hidden in landscape and shown otherwise; onCreate and
		// onConfigurationChanged both call this so it follows the current orientation.
		if (AppUtils.isLandscape(this)) {
			contentView.findViewById(R.id.lucky_header).setVisibility(View.GONE);
		} else {
			contentView.findViewById(R.id.lucky_header).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshHeader();
	}

	private void startLuckyAppsTask(boolean featured, boolean showButtonTreatment) {
		// A call with showButtonTreatment false always starts a task; one with true is skipped
		// while loading is set. Each call that passes creates a new task.
		if (!loading || !showButtonTreatment) {
			setButtonsEnabled(false);
			new LuckyAppsLoadTask(this, featured, showButtonTreatment).execute();
		}
	}

	/**
	 * True when the notify provider holds a row of kind "ar" for the package; a null cursor counts
	 * as not seen, and the cursor is closed here.
	 */
	private boolean hasSeenApp(String packageName) {
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(GenericsContract.notifyUri, null,
				"kind=? AND text1=?", new String[] { "ar", packageName }, null);
		boolean result = false;
		if (cursor != null) {
			result = cursor.getCount() > 0;
			cursor.close();
		}
		return result;
	}

	/**
	 * Drops the apps that are installed or were already shown.
	 */
	void removeKnownApps(ArrayList apps) {
		// Filters the caller's list in place through its iterator; a null list is ignored.
		if (apps != null) {
			Iterator iterator = apps.iterator();
			while (iterator.hasNext()) {
				AppEntry app = (AppEntry) iterator.next();
				if (AppUtils.isPackageInstalled(this, app.packageName) || hasSeenApp(app.packageName)) {
					iterator.remove();
				}
			}
			if (apps.size() == 0) {
				apps.clear();
			}
		}
	}

	final void setButtonsEnabled(boolean enabled) {
		// With enabled true, each button is enabled only while its loaded flag is still false.
		if (enabled && !appsLoaded) {
			appsButton.setEnabled(enabled);
		}
		if (enabled && !gamesLoaded) {
			gamesButton.setEnabled(enabled);
		}
	}

	/**
	 * Shows the next unseen app of the featured or popular list, loading more
	 * apps when the list runs out.
	 */
	void showNextLuckyApp(boolean featured) {
		try {
			int avatarIndex = 0;
			// The image messages sent below carry this new serial in arg1.
			requestSerial++;
			Iterator iterator;
			if (featured) {
				iterator = featuredIterator;
			} else {
				iterator = popularIterator;
			}
			AppEntry app;
			// Skips apps already recorded as seen; when the list runs out, a load for the same
			// list starts and this call returns, leaving the current display unchanged.
			do {
				if (!iterator.hasNext()) {
					startLuckyAppsTask(featured, true);
					return;
				}
				app = (AppEntry) iterator.next();
			} while (hasSeenApp(app.packageName));
			currentLuckyApp = app;
			if (app != null) {
				if (app.featured) {
					appIconView.setImageBitmap(null);
					Message message = imageHandler.obtainMessage(0, requestSerial, 0);
					Bitmap bitmap = ImageLoader.loadBitmap(app.icon.replace(".png", "_featured_small.png")
							.replace("http://icons.", "http://screenshots."), message);
					// A null bitmap leaves the view empty for now; the message passed to
					// ImageLoader targets imageHandler.
					if (bitmap == null) {
						appBannerView.setImageBitmap(null);
					} else {
						appBannerView.setImageBitmap(bitmap);
					}
				} else {
					appBannerView.setImageBitmap(null);
					Message message = imageHandler.obtainMessage(1, requestSerial, 0);
					Bitmap bitmap = ImageLoader.loadBitmap(app.icon, message);
					if (bitmap == null) {
						// Until the icon is ready, a placeholder and the loading text are shown.
						appIconView.setImageResource(R.drawable.empty_screenshot);
						setLoadingTextVisible(true);
					} else {
						appIconView.setImageBitmap(bitmap);
						setLoadingTextVisible(false);
					}
				}
				ratingBar.setRating((float) app.rating);
				// A null price shows "N/A" with the color left as it was, a blank one shows "FREE"
				// in green, and anything else shows in yellow; the text is upper-cased.
				String price = app.price;
				if (price == null) {
					price = "N/A";
				} else if (price.trim().equals("")) {
					price = "FREE";
					priceText.setTextColor(getResources().getColor(R.color.green));
				} else {
					priceText.setTextColor(getResources().getColor(R.color.yellow));
				}
				priceText.setText(price.toUpperCase());
				nameText.setText(app.title);

				// Ids of users whose faces are on screen, so a friend already shown is not
				// repeated among the other users.
				HashSet shownUsers = new HashSet();
				List friendIds = app.friendIds;
				List userAvatars = app.users;
				// All three slots are reset first so faces and click targets from the previous app
				// do not linger.
				profileImage1.setVisibility(View.INVISIBLE);
				profileImage2.setVisibility(View.INVISIBLE);
				profileImage3.setVisibility(View.INVISIBLE);
				profileImage1.setOnClickListener(null);
				profileImage2.setOnClickListener(null);
				profileImage3.setOnClickListener(null);
				try {
					// Up to three faces: friends first, then other users of the app
					int friendCount = Math.min(friendIds.size(), 3);
					if (friendCount > 0) {
						// Shuffling reorders the app's own friend list. Friends without a cached
						// profile are skipped without using a slot, so 4 friends of whom 2 are
						// cached give friendCount 2 and one free slot.
						Collections.shuffle(friendIds);
						Iterator friendIterator = friendIds.iterator();
						int friendIndex = 0;
						while (friendIterator.hasNext() && friendIndex < friendCount) {
							String userId = (String) friendIterator.next();
							UserProfile friend = UserProfile.getCachedProfile(this, userId);
							if (friend != null) {
								ImageView view = getImageView(friendIndex);
								Message message = imageLoadHandler.obtainImageMessage(view, R.drawable.loading_small);
								Bitmap bitmap = ImageLoader.loadBitmap(friend.getPictureUrl(), message);
								if (bitmap == null) {
									view.setImageResource(R.drawable.loading_small);
								} else {
									view.setImageBitmap(bitmap);
								}
								shownUsers.add(userId);
								view.setVisibility(View.VISIBLE);
								view.setOnClickListener(new HeadClickListener(this, userId));
								friendIndex++;
							}
						}
						friendCount = friendIndex;
					}
					int freeSlots = 3 - friendCount;
					if (freeSlots > 0 && userAvatars.size() > 0) {
						int avatarCount = Math.min(userAvatars.size(), freeSlots);
						Collections.shuffle(userAvatars);
						Iterator avatarIterator = userAvatars.iterator();
						// Each slot takes the next shuffled user not in shownUsers; the inner loop
						// breaks after one match, and once the users run out the remaining slots
						// stay hidden.
						for (; avatarIndex < avatarCount; avatarIndex++) {
							while (avatarIterator.hasNext()) {
								StringTriple avatar = (StringTriple) avatarIterator.next();
								if (!shownUsers.contains(avatar.getFirst())) {
									ImageView view = getImageView(avatarIndex + friendCount);
									if (view != null) {
										// These messages carry the slot index in arg1, not the
										// serial.
										Message message = imageHandler.obtainMessage(2, avatarIndex + friendCount, 0);
										Bitmap bitmap = ImageLoader.loadBitmap(avatar.getThird(), message);
										if (bitmap == null) {
											view.setImageBitmap(null);
										} else {
											view.setImageBitmap(bitmap);
										}
										view.setVisibility(View.VISIBLE);
										view.setOnClickListener(new HeadClickListener(this, avatar.getFirst()));
										shownUsers.add(avatar.getFirst());
									}
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					// A failure while placing faces keeps the title, price and rating already set,
					// and the app is still recorded as seen.
					e.printStackTrace();
				}
				// The users row is hidden when no face was placed.
				if (shownUsers.size() == 0) {
					usersLayout.setVisibility(View.INVISIBLE);
				} else {
					usersLayout.setVisibility(View.VISIBLE);
				}
				contentView.refreshDrawableState();

				// Remember the app as seen
				ContentResolver resolver = getContentResolver();
				// This row is what hasSeenApp finds, so the loop above skips this app on later
				// calls.
				ContentValues values = new ContentValues();
				values.put("text1", app.packageName);
				values.put("kind", "ar");
				resolver.insert(GenericsContract.notifyUri, values);
				return;
			}
			Log.w("GetLuckyAppsTask", "mCurrentLuckyApp = null");
		} catch (Exception e) {
		}
	}

	final void setLoadingTextVisible(boolean visible) {
		if (visible) {
			loadingText.setVisibility(View.VISIBLE);
		} else {
			loadingText.setVisibility(View.INVISIBLE);
		}
	}

	final void onFeaturedAppsEmpty() {
		// The featured list ran out; the flag stops setButtonsEnabled from enabling the games
		// button again.
		gamesLoaded = true;
	}

	final void onPopularAppsEmpty() {
		// The popular list ran out; the flag stops setButtonsEnabled from enabling the apps button
		// again.
		appsLoaded = true;
	}

	final void requestLuckyApps(boolean onlyFeatured) {
		// Always uses the button treatment, so it is skipped while loading is set.
		startLuckyAppsTask(onlyFeatured, true);
	}
	
	private int popularPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feelinglucky);

		// Reset the lucky list at every invocation of the activity
		getContentResolver().delete(GenericsContract.notifyUri, "kind=?",
				new String[] { "ar" });

		// A second inflation of the layout becomes contentView; every view below comes from it,
		// and it later replaces the window content.
		contentView = LayoutInflater.from(this).inflate(
				R.layout.activity_feelinglucky, null);

		appIconView = (ImageView) contentView.findViewById(R.id.appIcon);
		appBannerView = (ImageView) contentView.findViewById(R.id.appBanner);
		appImagesLayout = (LinearLayout) contentView
				.findViewById(R.id.appImages);
		usersLayout = (LinearLayout) contentView.findViewById(R.id.users);
		priceText = (TextView) contentView.findViewById(R.id.textAppPrice);
		nameText = (TextView) contentView.findViewById(R.id.textAppName);
		loadingText = (TextView) contentView
				.findViewById(R.id.appImagesLoadingText);
		ratingBar = (StarBar) contentView.findViewById(R.id.ratingBar);

		profileImage1 = (ImageView) contentView.findViewById(R.id.imageProfile1);
		profileImage2 = (ImageView) contentView.findViewById(R.id.imageProfile2);
		profileImage3 = (ImageView) contentView.findViewById(R.id.imageProfile3);

		appImagesLayout.setOnClickListener(new LuckyDetailsClickListener(this));

		refreshHeader();
		
		Drawable backgroundDrawable = this.getResources().getDrawable(
				R.drawable.lucky_splash);
		// The cast requires lucky_splash to be a bitmap drawable.
		Bitmap bitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();

		splashOverlay = new SplashOverlayView(this, bitmap);

		// The content stays hidden under the splash until removeSplash shows it.
		contentView.setVisibility(View.INVISIBLE);
		setContentView(contentView);

		splashOverlay.setOnTouchListener(new FeelingLuckyTouchListener(this));

		splashOverlay.setAnimation(null);
		splashOverlay.setVisibility(View.VISIBLE);
		// After splashDelayMs, splashHandler receives what = 1.
		Message message = new Message();
		message.what = 1;
		splashHandler.sendMessageDelayed(message, splashDelayMs);
		// Timeline: fade in from 0 to 850 ms, hold, fade out from 1150 to 2000 ms, while the view
		// grows from 0.3 to 2 times its size about its centre over 3400 ms.
		AnimationSet anims = new AnimationSet(true);
		AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
		fadein.setDuration(850);
		anims.addAnimation(fadein);

		AlphaAnimation fadeout = new AlphaAnimation(1.0f, 0.0f);
		fadeout.setDuration(850);
		fadeout.setStartOffset(1150);

		anims.addAnimation(fadeout);
		ScaleAnimation scale = new ScaleAnimation(.3f, 2f, .3f, 2f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		scale.setDuration(3400);
		anims.addAnimation(scale);
		
		splashOverlay.setAnimation(anims);

		// The overlay is stacked on top of the hidden content.
		addContentView(splashOverlay, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		gamesButton = (Button) findViewById(R.id.buttonFeelluckyGames);
		// Each label has a small first line and a bold second line.
		gamesButton.setText(Html.fromHtml(
				"<small>" + getString(R.string.feelinglucky_give_me_games) + "</small><br/>" +
				"<b>" + getString(R.string.feelinglucky_games) + "</b>"));
		gamesButton.setOnClickListener(new LuckyGameClickListener(this));

		appsButton = (Button) findViewById(R.id.buttonFeelluckyApps);
		appsButton.setText(Html.fromHtml(
				"<small>" + getString(R.string.feelinglucky_give_me_apps) + "</small><br/>" +
				"<b>" + getString(R.string.feelinglucky_apps) + "</b>"));
		appsButton.setOnClickListener(new LuckyAppClickListener(this));

		ImageView cancelButton = (ImageView) findViewById(R.id.buttonFeelluckyCancel);
		cancelButton.setOnClickListener(new LuckyCloseClickListener(this));

		// The popular load goes first with the button treatment; the featured load passes false,
		// so it starts even while the first is marked as loading.
		startLuckyAppsTask(false, true);
		startLuckyAppsTask(true, false);
	}

	void removeSplash() {
		// setContentView replaces the whole window content with contentView, which also removes
		// the overlay added by addContentView.
		splashOverlay.setAnimation(null);
		splashOverlay.setVisibility(View.INVISIBLE);
		setContentView(contentView);
		contentView.setVisibility(View.VISIBLE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case DIALOG_RETRY:
			// Not cancelable, so the dialog closes only through the retry or cancel button
			// listeners.
			result = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_alert).setMessage(
							R.string.message_retry).setCancelable(false).setPositiveButton(
									R.string.button_retry, new FeelingLuckyRetryListener(this))
									.setNegativeButton(android.R.string.cancel, new FeelingLuckyFinishListener(this))
									.create();
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	protected void onStart() {
		// The page view is tracked before the super call.
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/feelinglucky");
		super.onStart();
	}

}
