/*
 * Shows a dimmed overlay that marks a screen rectangle with a blinking mask and places a message
 * balloon below it. The rectangle and text come from the intent, and onCreate passes its own
 * launch intent through onNewIntent so later intents reuse the same layout code. A tap on the
 * content closes it.
 */
package com.torneza.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torneza.R;

public class HintBalloonActivity extends Activity implements View.OnClickListener {

	private View maskView;
	private View balloonView;

	private TextView messageView;

	public void dismissBalloon(View view) {
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// The window behind is dimmed to 60%.
		getWindow().getAttributes().dimAmount = 0.6f;
		setContentView(R.layout.activity_hint_balloon);
		maskView = findViewById(R.id.blinkingMask);
		balloonView = findViewById(R.id.balloon);
		messageView = (TextView) findViewById(R.id.messageView);
		// A tap anywhere on the content finishes the activity.
		findViewById(android.R.id.content).setOnClickListener(this);
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// The source bounds must be set on the intent. For example, bounds (20,100)-(120,150) give
		// a 100x50 mask with margins left 20, top 100.
		final Rect target = intent.getSourceBounds(); // target

		FrameLayout.LayoutParams maskLayout = (FrameLayout.LayoutParams) maskView.getLayoutParams();
		maskLayout.setMargins(target.left, target.top, 0, 0);
		maskLayout.width = target.width();
		maskLayout.height = target.height();
		maskView.setLayoutParams(maskLayout);
		maskView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
		messageView.setText(intent.getStringExtra("com.torneza.HintBalloonActivity.EXTRA_MESSAGE"));
		FrameLayout.LayoutParams balloonLayout = (FrameLayout.LayoutParams) balloonView.getLayoutParams();
		// The balloon is placed 10 px below the rectangle's bottom, so a bottom of 150 gives a top
		// margin of 160.
		balloonLayout.setMargins(0, target.bottom + 10, 0, 0);

	}
}
