package app.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import billing.BillingService;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.util.List;

import localization.Localizer;

/**
 * The in-app purchases of the user, as the billing service reports them.
 */
public class PurchaseManager {

	private final GuideAtHandApplication app;

	public PurchaseManager(GuideAtHandApplication app) {
		this.app = app;
	}

	/**
	 * Shows the purchased products one a line, or the text "NoPurchases" when there are none.
	 */
	public void launchPurchases(Activity activity) {
		Localizer localizer = app.getRegistrableSingleton(Localizer.class);
		List<String> purchases = BillingService.queryPurchases();
		String message = purchases.isEmpty() ? localizer.getString("NoPurchases") : TextUtils.join("\n", purchases);
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setNeutralButton(localizer.getString("Close"), null)
				.show();
	}
}
