/*
 * Shows a three-page swipeable help screen that closes itself when the user finishes or skips. The
 * pager adapter inflates one layout per page. The page-change listener keeps position in step with
 * the visible page and relabels the button. The click handlers read position to either advance one
 * page or finish.
 */
package dwnld.vid.apps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class HelpActivity extends Activity {

	ViewPager	viewPager;
	/**
	 * Index of the selected page, updated only by onPageSelected; it starts at 0, matching the
	 * pager's first page before any swipe.
	 */
	int			position;
	TextView	txtNext;
	
	CustomPagerAdapter mCustomPagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		
		txtNext = (TextView)findViewById(R.id.txt_next);
		
		mCustomPagerAdapter = new CustomPagerAdapter(this);
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		viewPager.setAdapter(mCustomPagerAdapter);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				position = pos;
				
				// Index 2 is the last of the three pages from getCount(), so the button reads DONE
				// there and clickEventNext finishes instead of advancing.
				if (pos==2) {
					txtNext.setText("DONE");
				}
				else {
					txtNext.setText("NEXT");
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
	}
	
	public class CustomPagerAdapter extends PagerAdapter {
		 
	    private LayoutInflater mInflater;
	 
	    public CustomPagerAdapter(Context context) {
	        mInflater = LayoutInflater.from(context);
	    }
	 
	    @Override
	    public Object instantiateItem(View container, final int position) {
	        View itemView = null;
	        // Each index from 0 to 2 maps to one layout, and getCount() limits the pager to those
	        // three positions.
	        switch (position) {
			case 0:
				itemView = mInflater.inflate(R.layout.help_a, null);
				break;
			case 1:
				itemView = mInflater.inflate(R.layout.help_b, null);
				break;
			case 2:
				itemView = mInflater.inflate(R.layout.help_c, null);
				break;
			}
	        ((ViewPager)container).addView(itemView,null);
	        return itemView;
	    }
	 
	    @Override
	    public int getCount() {
	        return 3;
	    }
	 
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }
	 
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((View)object);
	    }
	}
	
	public void clickEventNext(View v) {
		if(position==2) {
			finish();
		}
		else {
			// Animates to the next page; onPageSelected then updates position and the label, e.g.
			// going from page 0 to 1 keeps NEXT, and from 1 to 2 shows DONE.
			viewPager.setCurrentItem(position+1,true);
		}
	}
	
	public void clickEventSkip(View v) {
		finish();
	}
}
