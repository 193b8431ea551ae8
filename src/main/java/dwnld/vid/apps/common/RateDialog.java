/*
 * Shows an untitled rating prompt with two buttons. One button only closes it. The other records
 * in the default shared preferences that rating is done, opens the app's store page and then
 * closes. Both paths end in dismiss.
 */
package dwnld.vid.apps.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import dwnld.vid.apps.R;

public class RateDialog extends Dialog{

	Context mContext;
	SharedPreferences sp;
	SharedPreferences.Editor ed;
	
	public RateDialog(Context context) {
		super(context);
		mContext = context;
		sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		ed = sp.edit();
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window, so only the inflated layout's own background shows.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	

		RelativeLayout mRootLayout = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.dialog_rate, null);
		RelativeLayout layout_back = (RelativeLayout)mRootLayout.findViewById(R.id.layout_back);
		RelativeLayout layout_rate = (RelativeLayout)mRootLayout.findViewById(R.id.layout_rate);

		this.setContentView(mRootLayout);
		// Back and outside taps do not close the prompt, so only the two buttons can.
		this.setCancelable(false);
		
		layout_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		
		layout_rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				try{
					// The flag is committed before the store link opens, so it stays set even if
					// no activity can handle the link. That failure is swallowed and the dialog
					// still closes.
					ed.putBoolean("rate_complete", true);
					ed.commit();
					mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=dwnld.vid.apps")));
				}catch(Exception e){
					
				}
				
				dismiss();
			}
		});
	}	
}
