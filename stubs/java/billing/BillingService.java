// Stand-in for the Google Play billing service that PurchaseManager asks for the user's purchases.
// Nothing can be bought here: it answers with no purchases. Only a test's own call to
// setPurchases records some.
package billing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The purchases of the user (product ids): none, unless a test sets them.
 */
public class BillingService {

	private static final List<String> purchases = new ArrayList<String>();

	public static synchronized List<String> queryPurchases() {
		return new ArrayList<String>(purchases);
	}

	/**
	 * For tests only: replaces the purchased product ids (none to clear them).
	 */
	public static synchronized void setPurchases(String... productIds) {
		purchases.clear();
		purchases.addAll(Arrays.asList(productIds));
	}
}
