/*
 * Host activity that swaps the alarm list and edit fragments in main_container and handles the
 * no-ads purchase. The list fragment calls back through onItemClick, onFabClicked and
 * onPurchaseClicked. When the user lacks premium and da.getCount() exceeds 5, billing setup
 * registers a purchase-update receiver and queries inventory. With no premium purchase, ads and
 * the list's menu item are shown; with a purchase, premium is stored. A completed purchase stores
 * premium and removes the ads.
 */
package com.sellerex.alarm.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sellerex.alarm.R;
import com.sellerex.alarm.data.DataAccess;
import com.sellerex.alarm.data.IDataAccess;
import com.sellerex.alarm.fragment.AlarmListFragment;
import com.sellerex.alarm.fragment.EditAlarmFragment;
import com.sellerex.alarm.model.Alarm;
import com.sellerex.alarm.util.IabBroadcastReceiver;
import com.sellerex.alarm.util.IabHelper;
import com.sellerex.alarm.util.IabResult;
import com.sellerex.alarm.util.Inventory;
import com.sellerex.alarm.util.Purchase;

public class MainActivity extends FragmentActivity 
implements IabBroadcastReceiver.IabBroadcastListener, AlarmListFragment.AlarmListFragmentInterface {

	/**
	 * findFragmentByTag uses these tags to detect a fragment that is already added; the edit tag
	 * also names its back stack entry.
	 */
	private static final String TAG_ALARM_EDIT_FRAGMENT = "com.sellerex.alarm.activity.MainActivity.editAlarmFragment";
	private static final String TAG_ALARM_LIST_FRAGMENT = "com.sellerex.alarm.activity.MainActivity.alarmListFragment";

	private AdView mAdView;
	private IDataAccess da;
	private int primaryColor;

	private IabHelper mHelper;
	private IabBroadcastReceiver mBroadcastReceiver;
	private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";	          
	/**
	 * Request code passed to launchPurchaseFlow; the result returns through onActivityResult to
	 * mHelper.
	 */
	static final int RC_REQUEST = 10077;
	/**
	 * Product id looked up in the inventory and checked on purchase results.
	 */
	private static final String SKU_PREMIUM = "no_ads_islam_alarm"; 

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Nulling mHelper makes later billing callbacks, which all check it, return without
		// acting.
		if (mHelper!=null){
			mHelper.dispose();
			mHelper = null;
		}

		if (mAdView!=null)
			mAdView.destroy();

		// The receiver exists only after billing setup succeeded, hence the null check.
		if (mBroadcastReceiver!=null)
			unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onPause() {	
		super.onPause();

		if (mAdView!=null)
			mAdView.pause();
	}

	@Override
	protected void onResume() {	
		super.onResume();

		if (mAdView!=null)
			mAdView.resume();		
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		da = DataAccess.getInstance(this);       
		setTheme(R.style.IslamAlarmTheme);
		setContentView(R.layout.activity_main);

		// The tag check inside prevents a second list fragment when the activity is recreated with
		// its fragments restored.
		addAlarmListFragment();

		// Billing, and with it ads, starts only for non-premium users with a count above 5; a
		// count of 5 leaves mAdView null and no ads load.
		if (!da.hasPremium() && da.getCount() > 5){		  					
			startIABHelper();
		}	
	}

	private void addEditAlarmFragment(Alarm alarm){

		// The tag check stops a repeated tap from stacking a second edit fragment. The back stack
		// entry lets Back return to the list. A tap runs this 300 ms later, when the state may be
		// saved already.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ALARM_EDIT_FRAGMENT);

		if (fragment==null){

			EditAlarmFragment editAlarmFragment = EditAlarmFragment.newInstance(alarm);			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.main_container, editAlarmFragment, TAG_ALARM_EDIT_FRAGMENT);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(TAG_ALARM_EDIT_FRAGMENT);
			ft.commitAllowingStateLoss();
		}
	}

	private void addAlarmListFragment(){

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ALARM_LIST_FRAGMENT);

		if (fragment==null){

			AlarmListFragment alarmListFragment = AlarmListFragment.newInstance();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.main_container, alarmListFragment, TAG_ALARM_LIST_FRAGMENT);
			ft.commit();
		}
	}

	@Override
	public void onItemClick(final Alarm alarm) {		

		// A list tap opens the edit screen 300 ms later, while the FAB path opens it at once.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				addEditAlarmFragment(alarm);	
			}
		}, 300);		
	}

	@Override
	public void onFabClicked() {

		addEditAlarmFragment(null);	
	}

	private void startIABHelper(){

		mHelper = new IabHelper(this, base64EncodedPublicKey);

		if (mHelper!=null)
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

				@Override
				public void onIabSetupFinished(IabResult result) {

					// A failed setup registers no receiver and queries nothing, so no ads are
					// shown.
					if (!result.isSuccess()) {
						return;
					}							

					// Checked again because onDestroy may have disposed the helper before setup
					// finished.
					if (mHelper != null) {
						mBroadcastReceiver = new IabBroadcastReceiver(MainActivity.this);
						IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
						registerReceiver(mBroadcastReceiver, broadcastFilter);

						mHelper.queryInventoryAsync(mGotInventoryListener);						
					}

				}
			});
	}

	@Override
	public void receivedBroadcast() {				

		// Re-queries the inventory when the purchase-update broadcast arrives, so premium status
		// follows new purchases.
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}

	@Override
	public void onPurchaseClicked() {

		// Does nothing when billing was never started, such as for premium users or counts not
		// above 5.
		if (mHelper!=null)
			try{
				mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST, 							
						mPurchaseFinishedListener, "payload"); 
			}
			catch(Exception e){
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 

		// The billing helper gets the first chance at the result; with no helper, or a result it
		// does not handle, the default handling runs.
		if (mHelper == null){

			super.onActivityResult(requestCode, resultCode, data);
		}
		else if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {			

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			if (mHelper != null && !result.isFailure()) {

				Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);

				// With a premium purchase, premium is stored and ads are never loaded; onCreate
				// then skips billing on later launches.
				if (premiumPurchase == null) 
					startAds();
				else
					da.setPremium(true);
			}
		}
	};	

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
	= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, 
				Purchase purchase) {

			// purchase.getSku is read only after the result is known not to be a failure.
			if (mHelper != null && !result.isFailure() 
					&& purchase.getSku().equals(SKU_PREMIUM)) {				

				da.setPremium(true);
				removeAds();				
			}			
		}
	};		

	private void startAds(){

		// Look up the AdView as a resource and load a request.
		mAdView = (AdView) this.findViewById(R.id.adView);
		mAdView.setVisibility(View.VISIBLE);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);		

		setMenuItemVisibility(true);
	}

	private void removeAds(){

		// A purchase can finish before startAds ran, so the view is looked up here to be hidden.
		if (mAdView==null)
			mAdView = (AdView) this.findViewById(R.id.adView);

		mAdView.setVisibility(View.GONE);
		mAdView.destroy();

		setMenuItemVisibility(false);
	}

	/**
	 * Passes the menu item visibility on to the alarm list fragment, if it is present.
	 * @param show	menu item visibility
	 */
	public void setMenuItemVisibility(boolean show){

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ALARM_LIST_FRAGMENT);

		if (fragment!=null && fragment instanceof AlarmListFragment)
			try{
				((AlarmListFragment) fragment).setMenuItemVisibility(show);
			}
			catch(Exception e){
			}
	}

	public boolean getAdVisibility(){

		// Reads the banner's current visibility, which startAds sets to VISIBLE and removeAds to
		// GONE.
		return mAdView.getVisibility()==View.VISIBLE;
	}

}
