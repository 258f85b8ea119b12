/*
 * Hosts one Google Play purchase: it caches a new order for the product id from the intent, then
 * starts the purchase through the shared BillingManager with its own listener. The listener
 * forwards purchases, errors and verification results to MF.mfContext.listener, and an error or a
 * verified purchase closes the activity.
 */
package com.dropbox.mfsdk.google;

import app.api.AppConfig;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.model.OrderCache;

import app.permission.Logger;
import app.permission.OrderCacheStore;

import com.android.billingclient.api.Purchase;
import com.dropbox.mfsdk.base.MF;

import java.util.Date;
import java.util.List;

public class GPBridgeActivity extends Activity{

	/**
	 * Setup finish and consume finish do nothing here; only onError and onVerifySuccess end the
	 * activity.
	 */
	private final BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {
		@Override
		public void onBillingClientSetupFinished() {
		}

		@Override
		public void onPurchasesUpdated(List<Purchase> results) {
			for (Purchase result : results) {
				MF.mfContext.listener.onPurchasesUpdate(result);
			}
			// The spinner appears once the store reports purchases and stays until onError or
			// onVerifySuccess hides it.
			if(progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onConsumeFinished(String token, int result, String orderId) {

		}

		@Override
		public void onError(int errCode, String message) {
			MF.mfContext.listener.onFailed(3,errCode,message);
			if(progressBar != null)
				progressBar.setVisibility(View.GONE);
			finish();
		}

		@Override
		public void onVerifySuccess(String message){
			MF.mfContext.listener.onSuccess(3,message);
			if(progressBar != null)
				progressBar.setVisibility(View.GONE);
			finish();
		}
	};

	private ProgressBar progressBar = null;

	public void finish() {
		super.finish();
		MF.hideNav(this);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setBackgroundDrawable(null);
		progressBar = new ProgressBar(this);
		linearLayout.addView(progressBar);
		progressBar.setVisibility(View.GONE);
		// Returning true consumes every touch on the layout, so taps during the purchase do
		// nothing.
		linearLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		setContentView(linearLayout);

		final String productIdentifier = getIntent().getStringExtra("sku");
		String extInfo = getIntent().getStringExtra("extInfo");
		String price = getIntent().getStringExtra("price");

		String nowExtInfo = extInfo;

		// A missing or empty extInfo is cached as fixed placeholder text instead.
		if(extInfo == null || extInfo.isEmpty()){
			nowExtInfo = "null or empty";
		}

		// The price is null when the intent has no "price" extra; startPurchase then fills it from
		// the store.
		OrderCache orderCache = new OrderCache.OrderCacheBuilder()
				.withExtInfo(nowExtInfo)
				.withCreateTime(new Date().toString())
				.withUuid(AppConfig.uuid)
				.withChannel("Google")
				.withPrice(price)
				.build();
		// The same key BillingManager uses to load, update and remove the order, so saving here
		// replaces any earlier order for this product.
		final String cacheKey = "Google" + productIdentifier;
		OrderCacheStore.save(GPBridgeActivity.this, cacheKey, orderCache);
		Logger.info("WriteOrderExtInfo", orderCache.toString());

		// The shared manager is reused, and setListener replaces any earlier listener with this
		// activity's.
		BillingManager billingManager = BillingManager.getOrCreate(this);
		billingManager.setListener(billingListener).startPurchase(productIdentifier);
	}

}
