/*
 * Supplies the tutorial's pages to a ViewPager, inflating one of four layouts per position with
 * the activity's inflater. Page 1 shakes its swipe hint and page 4 pulses its button, and both
 * pages' buttons report clicks to the activity. Because getItemPosition returns POSITION_NONE,
 * every data change rebuilds all pages, and finishUpdate restarts the activity's animation after
 * each update.
 */
package com.torneza.activities;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.torneza.R;

final class TutorialPagerAdapter extends PagerAdapter {

	private TutorialActivity activity;
	
	TutorialPagerAdapter(TutorialActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final int getCount() {
		// The page count is shared with the activity; only positions 0 to 3 have layouts below.
		return TutorialActivity.pageCount;
	}
	
	@Override
	public final Object instantiateItem(View collection,int position) {
		ViewPager viewPager = (ViewPager)collection;
		
		View view = null;
		switch (position) {
			case (0) : 				
				// attachToRoot is false because the view is added to the pager explicitly after
				// the switch.
				view = activity.inflater.inflate(R.layout.view_tutorial_page1,viewPager,false);
				
				//Shake the text so the user knows they need to swipe
				Animation animationShake = AnimationUtils.loadAnimation(activity,R.anim.shake);
				animationShake.setRepeatCount(Animation.INFINITE);
				TextView textSwipe = (TextView)view.findViewById(R.id.textSwipe);
				textSwipe.startAnimation(animationShake);
				
				Button buttonSkip1 = (Button)view.findViewById(R.id.buttonStart);
				buttonSkip1.setOnClickListener(activity);
				
				break;
			case (1) : 
				view = activity.inflater.inflate(R.layout.view_tutorial_page2,viewPager,false);
				break;
			case (2) : 
				view = activity.inflater.inflate(R.layout.view_tutorial_page3,viewPager,false);
				break;
			case (3) : 
				view = activity.inflater.inflate(R.layout.view_tutorial_page4,viewPager,false);
				
				Button buttonNotifications = (Button)view.findViewById(R.id.buttonStart);
				buttonNotifications.setOnClickListener(activity);
				
				Animation animationPulse = AnimationUtils.loadAnimation(activity,R.anim.pulse);
				animationPulse.setRepeatCount(Animation.INFINITE);
				// The pulse starts two seconds after the page is built and then repeats without
				// end.
				animationPulse.setStartTime(AnimationUtils.currentAnimationTimeMillis()+2000);
				buttonNotifications.startAnimation(animationPulse);
				break;
		}
		
		// The view itself serves as the page key, which isViewFromObject checks by identity and
		// destroyItem removes.
		viewPager.addView(view);
		return view;
	}
	
	//Removes a page's view from the pager
	@Override
	public final void destroyItem(View collection,int position,Object o) {
		ViewGroup viewGroup = (ViewGroup)collection;
		viewGroup.removeView((View)o);
	}
	
	@Override
	public final boolean isViewFromObject(View v,Object o) {
		return (v == o);
	}
	
	//Always recreates the pages when the data changes
	@Override
	public final int getItemPosition(Object object) {
		return (POSITION_NONE);
	}
	
	//Starts the activity's animation once the pages have been updated
	@Override
	public final void finishUpdate(View collection) {
		if (activity.animation != null) {
			activity.animation.start();
		}
	}
}
