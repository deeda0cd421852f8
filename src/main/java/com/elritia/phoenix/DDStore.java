package com.elritia.phoenix;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * The DDStore class implements common methods for Digital Distribution Platforms (DDP)
 * such as Google Play and Amazon App Store.  This base class provides a consistent interface
 * which is then implemented by a derived class to wrap the API of the relevant DDP.  
 * 
 *
 */
public abstract class DDStore {

	protected static final boolean DEBUG = false;
	
	protected static void logMsg(final String msg){
	}

	// IAP setup states - to determine if and when market ready.
	protected static final int STORE_UNINITIALISED = 0;
	/**
	 * These flags are combined with | and tested with masks, so each must stay a distinct power of
	 * two.
	 */
	protected static final int STORE_IAB_INITIALISED = 1;
	protected static final int STORE_PRODUCTS_LISTED = 2;
	protected static final int STORE_PRODUCT_PRICES_RETRIEVED = 4;
	protected static final int STORE_UNREACHABLE = 8;	
	/**
	 * Milliseconds; 10000 is ten seconds.
	 */
	private static final long STORE_RETRY_DELAY = 10000;

	// Number of decimal places used by each ISO 4217 currency
	private static final Map<String, Integer> ISO_CURRENCY_DECIMAL_COUNTS;

	static {
		Map<String, Integer> map = new HashMap<String, Integer>();
		
		// 4 and 3
		map.put("CLF", 4);
		map.put("BHD", 3);
		map.put("IQD", 3);
		map.put("JOD", 3);
		map.put("KWD", 3);
		map.put("LYD", 3);
		map.put("OMR", 3);
		map.put("TND", 3);

		// 2
		map.put("AED", 2);
		map.put("AFN", 2);
		map.put("ALL", 2);
		map.put("AMD", 2);
		map.put("ANG", 2);
		map.put("AOA", 2);
		map.put("ARS", 2);
		map.put("AUD", 2);
		map.put("AWG", 2);
		map.put("AZN", 2);
		map.put("BAM", 2);
		map.put("BBD", 2);
		map.put("BDT", 2);
		map.put("BGN", 2);
		map.put("BMD", 2);
		map.put("BND", 2);
		map.put("BOB", 2);
		map.put("BOV", 2);
		map.put("BRL", 2);
		map.put("BSD", 2);
		map.put("BTN", 2);
		map.put("BWP", 2);
		map.put("BZD", 2);
		map.put("CAD", 2);
		map.put("CDF", 2);
		map.put("CHE", 2);
		map.put("CHF", 2);
		map.put("CHW", 2);
		map.put("CNY", 2);
		map.put("COP", 2);
		map.put("COU", 2);
		map.put("CRC", 2);
		map.put("CUC", 2);
		map.put("CUP", 2);
		map.put("CZK", 2);
		map.put("DKK", 2);
		map.put("DOP", 2);
		map.put("DZD", 2);
		map.put("EGP", 2);
		map.put("ERN", 2);
		map.put("ETB", 2);
		map.put("EUR", 2);
		map.put("FJD", 2);
		map.put("FKP", 2);
		map.put("GBP", 2);
		map.put("GEL", 2);
		map.put("GHS", 2);
		map.put("GIP", 2);
		map.put("GMD", 2);
		map.put("GTQ", 2);
		map.put("GYD", 2);
		map.put("HKD", 2);
		map.put("HNL", 2);
		map.put("HRK", 2);
		map.put("HTG", 2);
		map.put("HUF", 2);
		map.put("IDR", 2);
		map.put("ILS", 2);
		map.put("INR", 2);
		map.put("IRR", 2);
		map.put("JMD", 2);
		map.put("KES", 2);
		map.put("KGS", 2);
		map.put("KHR", 2);
		map.put("KPW", 2);
		map.put("KYD", 2);
		map.put("KZT", 2);
		map.put("LAK", 2);
		map.put("LBP", 2);
		map.put("LKR", 2);
		map.put("LRD", 2);
		map.put("LSL", 2);
		map.put("MAD", 2);
		map.put("MDL", 2);
		map.put("MKD", 2);
		map.put("MMK", 2);
		map.put("MNT", 2);
		map.put("MOP", 2);
		map.put("MUR", 2);
		map.put("MVR", 2);
		map.put("MWK", 2);
		map.put("MXN", 2);
		map.put("MXV", 2);
		map.put("MYR", 2);
		map.put("MZN", 2);
		map.put("NAD", 2);
		map.put("NGN", 2);
		map.put("NIO", 2);
		map.put("NOK", 2);
		map.put("NPR", 2);
		map.put("NZD", 2);
		map.put("PAB", 2);
		map.put("PEN", 2);
		map.put("PGK", 2);
		map.put("PHP", 2);
		map.put("PKR", 2);
		map.put("PLN", 2);
		map.put("QAR", 2);
		map.put("RON", 2);
		map.put("RSD", 2);
		map.put("RUB", 2);
		map.put("SAR", 2);
		map.put("SBD", 2);
		map.put("SCR", 2);
		map.put("SDG", 2);
		map.put("SEK", 2);
		map.put("SGD", 2);
		map.put("SHP", 2);
		map.put("SLL", 2);
		map.put("SOS", 2);
		map.put("SRD", 2);
		map.put("SSP", 2);
		map.put("STD", 2);
		map.put("SYP", 2);
		map.put("SZL", 2);
		map.put("THB", 2);
		map.put("TJS", 2);
		map.put("TMT", 2);
		map.put("TOP", 2);
		map.put("TRY", 2);
		map.put("TTD", 2);
		map.put("TWD", 2);
		map.put("TZS", 2);
		map.put("UAH", 2);
		map.put("USD", 2);
		map.put("USN", 2);
		map.put("USS", 2);
		map.put("UYU", 2);
		map.put("UZS", 2);
		map.put("VEF", 2);
		map.put("WST", 2);
		map.put("XCD", 2);
		map.put("YER", 2);
		map.put("ZAR", 2);
		map.put("ZMW", 2);

		// 1
		map.put("MGA", 1);
		map.put("MRO", 1);
		
		// 0
		map.put("BIF", 0);
		map.put("BYR", 0);
		map.put("CLP", 0);
		map.put("CVE", 0);
		map.put("DJF", 0);
		map.put("GNF", 0);
		map.put("ISK", 0);
		map.put("JPY", 0);
		map.put("KMF", 0);
		map.put("KRW", 0);
		map.put("PYG", 0);
		map.put("RWF", 0);
		map.put("UGX", 0);
		map.put("UYI", 0);
		map.put("VND", 0);
		map.put("VUV", 0);
		map.put("XAF", 0);
		map.put("XOF", 0);
		map.put("XPF", 0);
		
		// Read-only after class initialisation.
		ISO_CURRENCY_DECIMAL_COUNTS = Collections.unmodifiableMap(map);
	}
	
	/**
	 * Scales micros to the currency's smallest unit by dividing by 10^(6 - decimals), truncating.
	 * For example USD (2 decimals) 990000 micros / 10^4 = 99 cents, JPY (0 decimals) 120000000 /
	 * 10^6 = 120 yen, and CLF (4 decimals) divides by 100. Codes not in the table return the
	 * micros themselves, cast to int.
	 */
	public static int convertMicrosToLeastSignificant(final String currencyCode, final long micros) {
		Integer decimalCount = ISO_CURRENCY_DECIMAL_COUNTS.get(currencyCode);
		if(decimalCount != null) {
			// Scale micros down to the currency's smallest unit
			return (int)(micros / (int)(Math.pow(10, 6 - decimalCount)));
		} else {
			// Unknown currency, return the micros unchanged
			return (int)micros;
		}
	}
	
	
	/**
	 * These are used to encapsulate product properties that may be queried.
	 */
	protected class Product {
		public String m_productID;
		public String m_price;
		// 3 digit alphabetic ISO 4217
		public String m_currencyCode;
		// Millionths of the currency
		public int m_currencyMicros;
	}
	private class ValidateRequest {
		public String userID;
		public String productID;
		public String transactionID;
		public String payload;
		public String token;
		public String currency;
		public int currencyMicros;
		public String customData1;
		public String customData2;
		public boolean restore;
		public boolean delayed;
	}
	private class PendingRequest {
		public String productID;
		public String transactionID;
	}
	private class ErrorRequest {
		public String productID;
		public int errorCode;
	}

	// Product lists
	protected List<Product> m_products = null;
	protected List<Product> m_orphanedProducts = null;
	
	// IAP setup state
	private int m_state = STORE_UNINITIALISED;
	// Universal time after which setup will be retried if called for
	private long m_retryTime = 0;

	// Active game ID
	private int m_gameID = 0;

	/**
	 * Filled from the store's callback threads and drained by update() on the thread that calls
	 * it.
	 */
	private ConcurrentLinkedQueue<ValidateRequest> m_validateRequestQueue = new ConcurrentLinkedQueue<ValidateRequest>();
	private ConcurrentLinkedQueue<PendingRequest> m_pendingRequestQueue = new ConcurrentLinkedQueue<PendingRequest>();
	private ConcurrentLinkedQueue<ErrorRequest> m_errorRequestQueue = new ConcurrentLinkedQueue<ErrorRequest>();

	/**
	 * Constructor - all initialisation is done in setup()
	 */
	protected DDStore() {
		logMsg("DDStore.<init>()");
	}

	/**
	 * IAB setup and initialisation.
	 */
    protected void setup() {
		logMsg("DDStore.setup()");

		setupIAB();
		nativeInit();
	}

	/**
	 * Clears the unreachable state if the store can be reached again,
	 * otherwise schedules another retry.
	 */
	protected void retrySetup() {
		logMsg("retrySetup()");

		if(DCCore.getInstance().getDCReachability().isReachable()) {
			// Zero means no retry is scheduled; update() tests for it.
			m_retryTime = 0;
			removeStateFlag(STORE_UNREACHABLE);
		} else {
			// Still unreachable, so check again STORE_RETRY_DELAY ms from now.
			m_retryTime = System.currentTimeMillis() + STORE_RETRY_DELAY;
		}
	}
	
	/**
	 * Update
	 */
	public void update() {
		// Check if there is a retry
		if(m_retryTime != 0 && System.currentTimeMillis() >= m_retryTime) {
			// A due retry takes the whole update; queued requests wait for the next call.
			retrySetup();
			return;
		}

		// Shift any validate requests that have appeared onto this thread	
		if(!m_validateRequestQueue.isEmpty()) {
			// If there is a validate request then validate into the native store
			ValidateRequest request = m_validateRequestQueue.remove();
			
			// update() must be the only consumer of these queues. Between isEmpty() and remove()
			// another consumer could take the element, and remove() would then throw. Each queue
			// yields at most one request per call, so a backlog drains one per update.
			nativeValidatePurchase(request.userID, request.productID, request.transactionID, 
				request.payload, request.token, request.currency, request.currencyMicros, 
				request.customData1, request.customData2, request.restore, request.delayed);
		}
		
		// Do the same for pending requests
		if(!m_pendingRequestQueue.isEmpty()) {
			PendingRequest request = m_pendingRequestQueue.remove();			
			nativePendingPurchase(request.productID, request.transactionID);
		}
			
		// Do the same for purchase errors
		if(!m_errorRequestQueue.isEmpty()) {
			ErrorRequest request = m_errorRequestQueue.remove();
			nativePurchaseError(request.productID, request.errorCode);
		}
	}

	/**
	 * Returns a specified product if valid, otherwise null.
	 */
	public Product getProduct(int productIndex) {
		// Covers lists not yet set up, out-of-range indices (including -1 from getProductIndex)
		// and null entries.
		if(m_products == null || productIndex < 0 || productIndex >= m_products.size() || m_products.get(productIndex) == null)
			return null;
		
		return m_products.get(productIndex);
	}

	/**
	 * Returns a specified product if valid, otherwise null.
	 */
	public Product getProduct(String productID) {
		return getProduct(getProductIndex(productID));
	}
	
	/**
	 * Returns a specified product ID if valid, otherwise null.
	 */
	public String getProductID(int productIndex) {
		Product product = getProduct(productIndex);
		if(product != null)
			return product.m_productID;
		
		return null;
	}

	/**
	 * Returns the index of a given product ID, -1 if product ID not found.
	 */
	public int getProductIndex(String productID) {
		// Requires setupProducts() to have run, since m_products is null until then.
		for(int i = 0; i < m_products.size(); ++i) {
			if(m_products.get(i).m_productID.equals(productID))
				return i;
		}
		
		return -1;
	}

	/**
	 * Returns a price string for the product (with currency symbol) at the
	 * specified index, if valid.  Otherwise null.
	 */
	public String getProductPrice(int productIndex) {
		Product product = getProduct(productIndex);
		if(product != null)
			return product.m_price;
		
		return null;
	}
	
	/**
	 * Returns the ISO currency code of the price for the product at the
	 * specified index, if valid.  Otherwise null.
	 */
	public String getProductPriceCurrencyName(int productIndex) {
		Product product = getProduct(productIndex);
		if(product != null)
			return product.m_currencyCode;
		
		return null;
	}

	/**
	 * Returns the numerical value of the product price for the product at the
	 * specified index, if valid.  Otherwise 0.
	 */
	public double getProductPriceCurrencyValue(int productIndex) {
		// Products whose price is not yet known keep -1 micros, which gives -0.000001 here rather
		// than 0.
		Product product = getProduct(productIndex);
		if(product != null)
			return product.m_currencyMicros / 1000000.0;
		
		return 0.0;
	}
	
	/**
	 * Returns a price string for the product with productID (with currency symbol) if valid,
	 * otherwise null.
	 */
	public String getProductPrice(String productID) {
		return getProductPrice(getProductIndex(productID));
	}
	
	/**
	 * Returns price string as it should be displayed on screen given a price.
	 */
	public String getPrice(double price) {
		Currency currency = null;
		// Takes the currency of the first product that has one; returns null while no product has
		// been priced. Currency.getInstance() throws IllegalArgumentException for a code it does
		// not know.
		for(int i=0; i<m_products.size(); ++i) {
			if(m_products.get(i).m_currencyCode != null) {
				currency = Currency.getInstance(m_products.get(i).m_currencyCode);
				break;
			}
		}
		if(currency == null) return null;
		// Number layout follows the device locale; only the currency symbol is swapped for the
		// store's currency.
		Locale locale = Locale.getDefault();
		DecimalFormat format = (DecimalFormat)DecimalFormat.getCurrencyInstance(locale);
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);

		// Change the currency symbol
		symbols.setCurrency(currency);
	
		// Format with the updated symbols
		format.setDecimalFormatSymbols(symbols);
		return format.format(price);
	}
	
	/**
	 * Subclasses set up IAB according to their market.
	 */
	protected abstract void setupIAB();
	
	/**
	 * Converts a productID into a store specific version.
	 */
	protected String convertProductID(String productID) {
		return productID;
	}

	/**
	 * If we have already got a product then keep hold of it
	 */
	public boolean adoptProduct(String productID) {
		
		// Returns false if the product is already listed. Otherwise it moves a matching orphan
		// back into m_products or adds an unpriced placeholder, and returns true.
		productID = convertProductID(productID);
		
		for(int i=0; i<m_products.size(); ++i) {
			if(productID.equals(m_products.get(i).m_productID)) {
				return false;
			}
		}
		
		for(int i=0; i<m_orphanedProducts.size(); ++i) {
			if(productID.equals(m_orphanedProducts.get(i).m_productID)) {
				// The orphan keeps its price data when moved back.
				m_products.add(m_orphanedProducts.get(i));
				m_orphanedProducts.remove(i);
				return true;
			}
		}
		
		Product product = new Product();
		product.m_productID = convertProductID(productID);
		product.m_price = null;
		product.m_currencyCode = null;
		// -1 micros marks a price that has not been retrieved.
		product.m_currencyMicros = -1;
		m_products.add(product);
		return true;
	}

	/**
	 * Set up list of products given the game and IAP product IDs provided.
	 */
	public void setupProducts(int gameID, String[] iapProductIDs) {
		logMsg("DDStore.setupProducts(" + gameID + ", [])");

		m_gameID = gameID;

		// Replaces both lists, discarding earlier products and any prices already retrieved for
		// them.
		m_products = new ArrayList<DDStore.Product>();
		m_orphanedProducts = new ArrayList<DDStore.Product>();
		for(int i=0; i < iapProductIDs.length; ++i) {
			Product product = new Product();
			product.m_productID = convertProductID(iapProductIDs[i]);
			product.m_price = null;
			product.m_currencyCode = null;
			product.m_currencyMicros = -1;
			m_products.add(product);
			logMsg("[" + i + "] = " + iapProductIDs[i]);
		}

		// If IAB is already initialised this triggers queryAllProducts() through applyStateFlag().
		applyStateFlag(STORE_PRODUCTS_LISTED);
	}

	/**
	 * Checks if a purchase can be made, returns true if the following conditions are met:
	 *  - In app billing has been set up and a connection to the store established.
	 *  - The local IAP product list has been setup.
	 * Returns false otherwise
	 */
	protected boolean canPurchase() {
		// Masking out the prices bit makes this true for state 3 or 7, that is, before and after
		// prices arrive. Any state carrying STORE_UNREACHABLE (e.g. 11) gives false.
		return (m_state & ~STORE_PRODUCT_PRICES_RETRIEVED) == (STORE_IAB_INITIALISED | STORE_PRODUCTS_LISTED);
	}

	/**
	 * Returns true if setup is complete, including retrieval of the product prices.
	 */
	protected boolean isSetupComplete() {
		// Only the exact value 7 counts as complete, so a set STORE_UNREACHABLE bit makes this
		// false even when the other three bits are set.
		return m_state == (STORE_IAB_INITIALISED | STORE_PRODUCTS_LISTED | STORE_PRODUCT_PRICES_RETRIEVED);
	}

	/**
	 * Applies a purchase market availability state flag. 
	 */
	protected void applyStateFlag(int bits) {
		logMsg("DDStore.applyStateFlag(" + bits + ")");

		// Returns when all the given bits are already set, so nativeEnableIAP() and
		// queryAllProducts() are not triggered twice for the same flag.
		if((m_state & bits) == bits)
			return;

		// The native side is notified only when a single flag is passed on its own; a combined
		// value skips both branches.
		if(bits == STORE_UNREACHABLE)
		{
			nativeEnableIAP(false);
			// Schedules the first reachability check for update().
			m_retryTime = System.currentTimeMillis() + STORE_RETRY_DELAY;
		}
		else if(bits == STORE_IAB_INITIALISED)
		{
			// The native side is told IAP is available as soon as IAB is up, before prices are
			// known.
			nativeEnableIAP(true);
		}
		
		m_state |= bits;
		
		// If the IAB has been set up and the product IDs set up then request the prices
		if(m_state == (STORE_IAB_INITIALISED | STORE_PRODUCTS_LISTED)) {
			// Runs only when the state is exactly 3: no prices yet and not unreachable. Setting
			// STORE_PRODUCTS_LISTED after IAB is ready, or the reverse, both lead here.
			queryAllProducts();
		}
	}

	/**
	 * Removes a purchase market availability state flag. 
	 */
	protected void removeStateFlag(int bits) {
		logMsg("DDStore.removeStateFlag(" + bits + ")");

		// Returns if none of the given bits are set.
		if((m_state & bits) == 0)
			return;

		if(bits == STORE_IAB_INITIALISED)
		{
			// Disables IAP before the flag is cleared and setupIAB() is called again below.
			nativeEnableIAP(false);
		}
		
		m_state &= ~bits;
		
		// With the IAB flag cleared, setup is started again. Otherwise, a listed product set with
		// no prices gets a fresh price query, as when STORE_UNREACHABLE is cleared by
		// retrySetup().
		if((m_state & STORE_IAB_INITIALISED) == 0) {
			setupIAB();
		}
		else
			if((m_state & (STORE_PRODUCTS_LISTED | STORE_PRODUCT_PRICES_RETRIEVED))
				== (STORE_PRODUCTS_LISTED)) {
				queryAllProducts();
			}
	}
	
	/**
	 * Does the actual product validation, stores the requests in a list that is
	 * popped by update() where the calling and handling thread is that which
	 * created the DDStore and necessarily, it's derived classes. Otherwise
	 * the list will remain growing until the native call has happened.
	 */
	protected void doValidatePurchase(String userID, String productID, String transactionID,
		String payload, String token, String currency, int currencyMicros, String customData1, String customData2, boolean restore, boolean delayed) {
		// Push a validation request into the queue for shifting onto the relevant thread
		ValidateRequest request = new ValidateRequest();
		request.userID = userID;
		request.productID = productID;
		request.transactionID = transactionID;
		request.payload = payload;
		request.token = token;
		request.currency = currency;
		request.currencyMicros = currencyMicros;
		request.customData1 = customData1;
		request.customData2 = customData2;
		request.restore = restore;
		request.delayed = delayed;
		// Delivered to nativeValidatePurchase() by a later update() call, never from the calling
		// thread.
		m_validateRequestQueue.add(request);
	}
	
	/**
	 * Does the actual pending request, stores the requests in a list that is
	 * popped by update() when nativePendingPurchase() will be called, where
	 * the calling thread is that which created the DDStore.
	 */
	protected void doPendingPurchase(String productID, String transactionID) {
		// Push a pending request into the queue for shifting onto the relevant thread
		PendingRequest request = new PendingRequest();
		request.productID = productID;
		request.transactionID = transactionID;
		// Delivered to nativePendingPurchase() by a later update() call.
		m_pendingRequestQueue.add(request);
	}
	
	/**
	 * Does the actual purchase error, stores the requests in a list that is
	 * popped by update() when nativePurchaseError() will be called, where
	 * the calling thread is that which created the DDStore.
	 */
	protected void doPurchaseError(String productID, int errorCode) {
		// Push an error request into the queue for shifting onto the relevant thread
		ErrorRequest request = new ErrorRequest();
		request.productID = productID;
		request.errorCode = errorCode;
		// Delivered to nativePurchaseError() by a later update() call.
		m_errorRequestQueue.add(request);
	}
	
	/**
	 * Queries all the products in the m_products list such that their prices
	 * are set appropriately.
	 */
	protected abstract void queryAllProducts();
	
	/**
	 * Initiates the purchase of a product if it is available in the live market.
	 */
	public abstract void buy(int productIndex);
	
	/**
	 * Acknowledges an IAP transaction for the purchased product at productIndex.
	 */
	public abstract void acknowledge(int productIndex);
	
	/**
	 * Initiates a consumption of an IAP transaction.
	 */	
	public abstract void consume(int productIndex);
	
	/**
	 * Restores any purchases that may have since been deleted.
	 */
	protected abstract void restore();
	
	protected native void nativeInit();
	protected native void nativeEnableIAP(boolean enable);
	private native void nativePendingPurchase(String productID, String transactionID);
	private native void nativePurchaseError(String productID, int iapState);
	private native void nativeValidatePurchase(String userID, String productID, String transactionID, 
		String payload, String token, String currency, int currencyMicros, 
		String customData1, String customData2, boolean restore, boolean delayed);
}
