/*
 * Hosts the app's four tabs and talks to the in-app billing service. onCreate binds the billing
 * service, reads the caller's id from the launching intent and adds tab listeners that create each
 * fragment on first selection and then attach or detach it. Purchase requests go through the bound
 * service, and their outcome comes back through onActivityResult under request code 1001, where it
 * is handed to the matching tab's fragment through finishPurchase. The billing methods dereference
 * billingService, which is null until the connection callback runs and again after a disconnect,
 * so they must run after binding completes.
 */
package com.nordevan.beeech;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Id taken from the launching intent's "fbID" extra in onCreate; null if the extra is absent.
	 */
	protected String facebookId;
	
	/**
	 * Kept in a field so the billing paths can reach the matching fragment through its fragment
	 * field; that field is null until the tab has been selected once.
	 */
	private MainTabListener<MatchingListActivity> matchListActivity;
	private MainTabListener<SettingsActivity> settingActivity;
	
	// Billing関連
	// Response
	public static final Integer BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * These are boxed Integers, so comparing one with an int response unboxes it and == compares
	 * the numeric values.
	 */
	public static final Integer BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final Integer BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final Integer BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final Integer BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final Integer BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final Integer BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final Integer BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	/**
	 * Developer payload sent with every buy intent request.
	 */
	private String		mPayloadContents = "beeech";
	/**
	 * Written only by the connection callbacks: null before the service connects and again after
	 * it disconnects.
	 */
	private IInAppBillingService billingService = null;
	/**
	 * Set before bindService is called; onDestroy unbinds only when it is non-null.
	 */
	private ServiceConnection serviceConnection = null;
	
	/**
	 * SKU of the in-app item, in the form getBuyIntent expects for productId.
	 */
	protected static final String in_app_Product = "com.nordevan.beeech.item.openmatching";

	
	/**
	 * Binding is asynchronous, so billingService stays null until onServiceConnected runs some
	 * time after this returns.
	 */
	private void connectInAppBilling() {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				billingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// asInterface wraps the binder in the AIDL proxy that every later billing call
				// goes through.
				billingService = IInAppBillingService.Stub.asInterface(service);
			}
		};
		// setPackage turns the action intent into an explicit one, which bindService requires on
		// newer Android versions; BIND_AUTO_CREATE starts the service if it is not running.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	
    /**
     * In tab navigation mode the first tab added is selected automatically, so the friends-list
     * fragment is created while these tabs are being added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // in App-Billing接続
        connectInAppBilling();
        
        facebookId = getIntent().getStringExtra("fbID");
        
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


        // FriendsList
        actionBar.addTab(
        		actionBar.newTab()
        		.setText(getString(R.string.TAB_ITEM_1))
        		.setTabListener(new MainTabListener<>(this, "f1", FriendsListActivity.class)));
        
        // Loveletter
        actionBar.addTab(
        		actionBar.newTab()
        		.setText(getString(R.string.TAB_ITEM_4))
        		.setTabListener(new MainTabListener<>(this, "f4", LoveletterListActivity.class)));
        
        // Matching
        matchListActivity = new MainTabListener<>(this, "f2", MatchingListActivity.class);
        // Only this listener and the settings one are stored; purchase results reach the matching
        // fragment through this one.
        actionBar.addTab(
        		actionBar.newTab()
        		.setText(getString(R.string.TAB_ITEM_2))
        		.setTabListener(matchListActivity));
                
        
        // Profile
        settingActivity = new MainTabListener<>(this, "f3", SettingsActivity.class);
        actionBar.addTab(
        		actionBar.newTab()
        		.setText(getString(R.string.TAB_ITEM_3))
        		.setTabListener(settingActivity));
    }

	/**
	 * Unbinding here keeps the service connection from leaking when the activity goes away; the
	 * null check covers an activity destroyed before connectInAppBilling ran.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}
	}

	
	/**
	 * Requests a buy intent for productId (billing API version 3, item type inapp). On OK it
	 * launches the purchase screen, and its outcome arrives later in onActivityResult; on
	 * already-owned it calls finishPurchase right away with state 0 and no token. Any other
	 * response code does nothing.
	 */
	protected void requestPurchace(String productId) {
		Bundle	buy_intent_bundle = null;
		try {
			buy_intent_bundle = billingService.getBuyIntent(3, getPackageName(), productId, "inapp", mPayloadContents);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		int	response = buy_intent_bundle.getInt("RESPONSE_CODE");
		if (response == BILLING_RESPONSE_RESULT_OK) {
			PendingIntent	pending_intent = buy_intent_bundle.getParcelable("BUY_INTENT");
		    try {
				// Request code 1001 is what onActivityResult matches on; the flag mask, flag
				// values and extra flags are all zero, so the sender's intent is launched as it is
				// apart from the empty fill-in intent.
				startIntentSenderForResult(pending_intent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			} catch (SendIntentException e) {
				e.printStackTrace();
			}
		}else if(response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){
			// The cast needs the matching tab's fragment to exist, which holds only after that tab
			// has been shown once.
			MatchingListActivity m =  (MatchingListActivity)matchListActivity.fragment;
			m.finishPurchase(0, null);
		}
	}

	/**
	 * Consumes the purchase named by purchaceToken so that the same inapp item can be bought
	 * again; no result is returned to the caller.
	 */
	protected void requestConsumePurchase(String purchaceToken) {

		int	response = 0;
		try {
			response = billingService.consumePurchase(3, getPackageName(), purchaceToken);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		response = BILLING_RESPONSE_RESULT_OK;
	}
	
	/**
	 * Fetches the owned inapp items with a null continuation token, so only the first page the
	 * service returns, and consumes each item with one synchronous call.
	 */
	protected void resetConsumePurchase() {
		Bundle	owned_items = null;
		try {
			owned_items = billingService.getPurchases(3, this.getPackageName(), "inapp", null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		int		response = owned_items.getInt("RESPONSE_CODE");
		
		if (response == BILLING_RESPONSE_RESULT_OK) {
			// Each entry is one purchase as a JSON string; a malformed entry is logged and
			// skipped, and the loop goes on with the next one.
			ArrayList<String> ownedSkus = owned_items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

			for (int i = 0; i < ownedSkus.size(); ++i) {
				String purchaseData = ownedSkus.get(i);
				try {
					JSONObject purchase = new JSONObject(purchaseData);
					requestConsumePurchase(purchase.getString("purchaseToken"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	

	/**
	 * Handles only request code 1001 from requestPurchace and acts only when the response is OK.
	 * The purchaseState in the returned JSON decides what finishPurchase receives: 0 (purchased)
	 * passes the purchaseToken, and every other state passes null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1001) {
			// A result without this extra defaults to 0, so it is treated as OK.
			int	responseCode = intent.getIntExtra("RESPONSE_CODE", 0);
			if(Utilitys.Debug) Log.v("result","responseCode = " + responseCode);
			if (responseCode == BILLING_RESPONSE_RESULT_OK) {
				String	purchase_data = intent.getStringExtra("INAPP_PURCHASE_DATA");

				JSONObject purchase;
				try {
					purchase = new JSONObject(purchase_data);
					String sku = purchase.getString("productId");
					int purchaseState = purchase.getInt("purchaseState");
					
					if(purchaseState == 0){
			        	MatchingListActivity m =  (MatchingListActivity)matchListActivity.fragment;
			        	m.finishPurchase(purchaseState, purchase.getString("purchaseToken"));
						
					}else if(purchaseState == 1){
			        	MatchingListActivity m =  (MatchingListActivity)matchListActivity.fragment;
			        	m.finishPurchase(purchaseState, null);
			        	
					}else if(purchaseState == 2){
			        	MatchingListActivity m =  (MatchingListActivity)matchListActivity.fragment;
			        	m.finishPurchase(purchaseState, null);
			        	
					}else{
			        	MatchingListActivity m =  (MatchingListActivity)matchListActivity.fragment;
			        	m.finishPurchase(purchaseState, null);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
	}


    /**
     * A TabListener receives event callbacks from the action bar as tabs are
     * deselected, selected, and reselected. A FragmentTransaction is provided
     * to add or remove fragments as appropriate.
     */
    public static class MainTabListener<T extends Fragment> implements ActionBar.TabListener {
        /**
         * Created on first selection and reused afterwards; MainActivity reads it directly, so it
         * stays null until this tab has been selected.
         */
        private Fragment fragment;
        private final Activity activity;
        private final String tag;
        private final Class<T> cls;
        
        
        /**
         * Constructor used each time a new tab is created.
         * @param activity  The host Activity, used to instantiate the fragment
         * @param tag  The identifier tag for the fragment
         * @param cls  The fragment's Class, used to instantiate the fragment
         */
        public MainTabListener(Activity activity, String tag, Class<T> cls) {
            this.activity = activity;
            this.tag = tag;
            this.cls = cls;
        }

        /* The following are each of the ActionBar.TabListener callbacks */
        public void onTabSelected(Tab tab, FragmentTransaction ft) {

        	
            // Check if the fragment is already initialized
            if (fragment == null) {
                // If not, instantiate and add it to the activity
                fragment = Fragment.instantiate(activity, cls.getName());
                // Added to the activity's root content view under tag; later selections attach
                // this same instance instead of making a new one.
                ft.add(android.R.id.content, fragment, tag);
            } else {
                // If it exists, simply attach it in order to show it
                ft.attach(fragment);
            }
        }

        /**
         * Detach tears down the fragment's view but keeps the fragment in the manager, so its
         * state survives until the tab is attached again.
         */
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            if (fragment != null) {
                // Detach the fragment, because another one is being attached
                ft.detach(fragment);
            }
        }

        public void onTabReselected(Tab tab, FragmentTransaction ft) {
            // User selected the already selected tab. Usually do nothing.
        }
    }



}
