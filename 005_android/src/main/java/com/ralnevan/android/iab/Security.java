package com.ralnevan.android.iab;

import android.text.TextUtils;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.utils.Base64;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Security-related methods: decoding of purchase data, signature checks and
 * nonce handling.
 */
public class Security {
    /**
     * Tag for every log line written by this class.
     */
    private static final String TAG = "Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Nonces handed out by generateNonce() that have not yet been seen in
     * purchase data.
     */
    protected static HashSet<Long> sKnownNonces = new HashSet<Long>();

    /**
     * A class to hold the verified purchase information.
     */
    public static class VerifiedPurchase {
    	public Consts.PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;
        public String key = "";
        public String type = "";
        public String unitPrice = "";
        
        public VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId, String productId,
                String orderId, long purchaseTime, String developerPayload) {
        	this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
            
            // extract key, type, unitPrice from developerPayload
            PreferencesUtils pu = new PreferencesUtils(ActivityStorage.getInstance().getCurrent());
        	// The payload string is used as a preference key, and the stored value is expected to
        	// be JSON with key, type and unit_price. If nothing is stored or the JSON does not
        	// parse, all three stay "".
        	String strJson = pu.getCommonString(developerPayload);
        	try {
        		MLog.d(TAG, "" + developerPayload);
        		if (strJson != null) {
        			JSONObject json0 = new JSONObject(strJson);
        			this.key = json0.optString("key", "");
        			this.type = json0.optString("type", "");
        			this.unitPrice = json0.optString("unit_price", "");
    			}
        	} catch (JSONException e) {
        		MLog.e(TAG, "cannot parse developerPayload:"+strJson, e);
        	}
        }
    }

    public static void removeNonce(long nonce) {
    	sKnownNonces.remove(nonce);
    }
    
    public static boolean isNonceKnown(long nonce) {
        return sKnownNonces.contains(nonce);
    }
    
    // Use to decode data only, must use verifyPurchase(String signedData, String signature)
    /**
     * Decodes the purchase data without a signature check. The data is in
     * JSON format and contains a nonce and a list of orders.
     * 
     * @param signedData the signed JSON string (signed, not encrypted)
     * @return the list of purchases, or null on error
     */
    public static ArrayList<VerifiedPurchase> decodePurchase(String signedData) {
    	MLog.d(TAG, "decoding purchase data:" + signedData);
    	
    	// A null signature makes the nonce check below only warn, so data with an unknown nonce
    	// still decodes.
    	return verifyPurchase(signedData, null);
    }
    
    // Full flow; a non-empty signature is rejected since it cannot be checked here
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        // Null or empty data returns null, not an empty list; callers must tell the two apart.
        if (signedData == null || signedData.equals("")) {
            MLog.e(TAG, "data is null");
            return null;
        }
        MLog.i(TAG, "signedData: " + signedData);
        
        boolean verified = false;
        // Any non-empty signature returns null before parsing, so only a null or empty signature
        // reaches the code below.
        if (!TextUtils.isEmpty(signature)) {
        	MLog.e(TAG, "Signature verification is not supported here.");
        	return null;
        }
        else {
        	verified = true;
        }

        JSONObject jObject;
        JSONArray jTransactionsArray = null;
        int numTransactions = 0;
        long nonce = 0L;
        try {
            jObject = new JSONObject(signedData);

            // Get the nonce from the data
            nonce = jObject.optLong("nonce");
            MLog.d(TAG, "nonce: " + nonce);
            
            jTransactionsArray = jObject.optJSONArray("orders");
            if (jTransactionsArray != null) {
                numTransactions = jTransactionsArray.length();
            }
            MLog.d(TAG, "numTransactions: " + numTransactions);
        } catch (JSONException e) {
        	MLog.e(TAG, "Signed data decode error", e);
            return null;
        }
        
		// Only a null signature gets past an unknown nonce; an empty-string signature passes the
		// check above but returns null here.
		if (!isNonceKnown(nonce)) {
			MLog.w(TAG, "Nonce not found: " + nonce);
			if (signature != null) {
				return null;
			}
			else {
				MLog.w(TAG, "For decoding use, ignoring previous warning.");
			}
		}
        
        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        try {
            for (int i = 0; i < numTransactions; i++) {
            	MLog.d(TAG, "Transaction:# " + i);
                // A missing purchaseState, productId, packageName or purchaseTime throws, so the
                // whole call returns null with no partial list and the nonce stays known.
                JSONObject jElement = jTransactionsArray.getJSONObject(i);

                int response = jElement.getInt("purchaseState");
                MLog.d(TAG, "  response: " + response);
                Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(response);
                String productId = jElement.getString("productId");
                String packageName = jElement.getString("packageName");
                long purchaseTime = jElement.getLong("purchaseTime");
                String orderId = jElement.optString("orderId", "");
                String notifyId = null;
                if (jElement.has("notificationId")) {
                    notifyId = jElement.getString("notificationId");
                }
                String developerPayload = jElement.optString("developerPayload", null);

                MLog.d(TAG, "  productId: " + productId);
                MLog.d(TAG, "  packageName: " + packageName);
                MLog.d(TAG, "  purchaseTime: " + purchaseTime);
                MLog.d(TAG, "  orderId: " + orderId);
                MLog.d(TAG, "  notifyId: " + notifyId);
                MLog.d(TAG, "  developerPayload" + developerPayload);
                
                // If the purchase state is PURCHASED, then we require
                // verified data.
                if (purchaseState == Consts.PurchaseState.PURCHASED && !verified) {
                    continue;
                }
                purchases.add(new VerifiedPurchase(purchaseState, notifyId, productId,
                        orderId, purchaseTime, developerPayload));
            }
        } catch (JSONException e) {
            MLog.e(TAG, "JSON exception: ", e);
            return null;
        }
        // The nonce is removed only after every order parsed. Removing a nonce that is not known
        // has no effect.
        removeNonce(nonce);
        return purchases;
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     * 
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // After Base64 decoding, the key must be an X.509 SubjectPublicKeyInfo encoding;
            // anything else becomes an IllegalArgumentException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
        	MLog.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     * 
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match, false otherwise
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        MLog.i(TAG, "signature: " + signature);
        Signature sig;
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // Uses the platform default charset, so these bytes must match the bytes the server
            // signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature, 0))) {
            	MLog.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
        	MLog.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
        	MLog.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
        	MLog.e(TAG, "Signature exception.");
        }
        // Any exception is reported as false, the same as a signature mismatch.
        return false;
    }

    /**
     * Pool of nonces not yet handed out. Each nonce taken from the pool is
     * added to the known nonces until the matching purchase data removes it.
     */
    private static final int numNonces = 10;
    /**
     * LIFO: the most recently pushed nonce is handed out first.
     */
    private static Stack<Long> sUnusedNonces = new Stack<Long>();

    /**
     * Adds the given nonces to the pool of unused nonces.
     */
    public static void setKnownNonces(HashSet<Long> nonces) {
    	// Pushes in the set's iteration order. Values already in the pool are not removed, so the
    	// pool can hold the same value twice.
    	Iterator<Long> iter = nonces.iterator();
    	while (iter.hasNext())
    		sUnusedNonces.push(iter.next());
    }
    
    private static Random sRandom = new Random(new Date().getTime());
    
    private static void loadMoreNonces() {
    	for (int i = 0; i < numNonces; i++) {
    		// Nonce = current time + pseudo random
    		long baseTime = new Date().getTime();
    		int randomTime = sRandom.nextInt(1000);
    		// Example: baseTime 5,000 and randomTime 37 give 5,000,037. The loop usually runs
    		// within one millisecond, so two nonces are equal whenever their random parts match.
    		long nonce = baseTime * 1000 + randomTime;
    		
    		MLog.d(TAG, "Generated nonce: " + nonce);
    		sUnusedNonces.push(nonce);
    	}
    }
    
    public static long generateNonce() {
    	// Refills only when empty; a pop on an empty stack would throw.
    	if (sUnusedNonces.size() < 1) {
    		MLog.d(TAG, "Nonce pool has no available nonces");
    		loadMoreNonces();
    	}
    	
    	long nonce = sUnusedNonces.pop();
        // Recorded as known before it is returned, so the purchase data that carries it passes
        // isNonceKnown.
        addToKnownNonces(nonce);
        MLog.d(TAG, "Nonce pool has " + sUnusedNonces.size() + " nonces");
        // Starting from empty: 10 loaded, one popped leaves 9. The sixth pop leaves 4, which is
        // below 5, so 10 more are loaded, giving 14.
        if (sUnusedNonces.size() < (numNonces / 2)) {
        	loadMoreNonces();
        }
        return nonce;
    }

    public static void addToKnownNonces(long nonce) {
        sKnownNonces.add(nonce);
    }
}
