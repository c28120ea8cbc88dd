package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.lang.reflect.Field;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Resolves resource ids by name through reflection on a host R class chosen at runtime. It also
 * reads the market attributes from an XML resource.
 */
public class RalnevanResource {
	private static final String TAG = "GetActivityResource";

	private static final String DRAWABLE_CLASS_NAME = "drawable";
	private static final String ID_CLASS_NAME = "id";
	private static final String LAYOUT_CLASS_NAME = "layout";
	private static final String XML_CLASS_NAME = "xml";
	private static final String ANIM_CLASS_NAME = "anim";
	private static final String STYLE_CLASS_NAME = "style";
    private static final String STRING_CLASS_NAME = "string";

	private static final String  MARKET_XML = "ralnevan_market";
	private static final String  MARKET_TAG = "market";
	
	private static final String AFFCODE = "affcode";
	private static final String VERSION = "version";
	private static final String CHANNELID = "channelid";
	private static final String SMARTMAD_ID = "smartMadTrackingCode";

	public class ResourceClass {

		private Class mResClass;

		void setClass(Class c) {
			mResClass = c;
		}

		/**
		 * Returns -1 when the field is missing or cannot be read. Callers must check for -1 before
		 * using the value as a resource id.
		 */
		public int get(String name) {
			int parseInt = -1;
			try {
				Field drawf = mResClass.getField(name);
				parseInt = ((Integer) drawf.get(mResClass)).intValue();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
			} catch (Throwable e) {

			};

			return parseInt;
		}
	}

	public ResourceClass drawable;
	public ResourceClass id;
	public ResourceClass layout;
	public ResourceClass xml;
	public ResourceClass anim;
	public ResourceClass style;
	public ResourceClass string;
	
	private String mAffcode;
	private String mVersion;
	private String mChannelId;
	private String mSmartMadTrackingCode;	
	
	private Activity mActivity;
	private static RalnevanResource mInstance = null;
	private Class mRClass = null;

	
	/**
	 * targetPkg must be the fully qualified name of an R class, because its nested classes are
	 * what gets scanned.
	 */
	public void initialize(Activity activity, String targetPkg)
			throws PackageManager.NameNotFoundException, ClassNotFoundException,
			XmlPullParserException, IOException {

		this.mActivity = activity;
		boolean drawbleInitialized = false, idInitialized = false, layoutInitialized = false, xmlInitialized = false, animInitialized = false, styleInitialized = false, stringInitialized = false;

		mRClass = Class.forName(targetPkg);
		Class[] classArr = mRClass.getClasses();
		for (int i = 0, l = classArr.length; i < l; i++) {
			String className = classArr[i].getSimpleName();
			MLog.d(TAG, "----------Class Name:" + className);
			if (DRAWABLE_CLASS_NAME.equals(className)) {
				drawable = new ResourceClass();
				drawable.setClass(classArr[i]);
				drawbleInitialized = true;
			} else if (ID_CLASS_NAME.equals(className)) {
				id = new ResourceClass();
				id.setClass(classArr[i]);
				idInitialized = true;
			} else if (LAYOUT_CLASS_NAME.equals(className)) {
				layout = new ResourceClass();
				layout.setClass(classArr[i]);
				layoutInitialized = true;
			} else if (XML_CLASS_NAME.equals(className)) {
				xml = new ResourceClass();
				xml.setClass(classArr[i]);
				// parseMarketXml runs as soon as the xml class is found, since it needs xml.get.
				// It requires mActivity, which is set above.
				parseMarketXml();
				xmlInitialized = true;
			} else if (ANIM_CLASS_NAME.equals(className)) {
				anim = new ResourceClass();
				anim.setClass(classArr[i]);
				animInitialized = true;
			} else if (STYLE_CLASS_NAME.equals(className)) {
				style = new ResourceClass();
				style.setClass(classArr[i]);
				styleInitialized = true;
			} else if (STRING_CLASS_NAME.equals(className)) {
				string = new ResourceClass();
				string.setClass(classArr[i]);
				stringInitialized = true;
			} 
		}

		// A missing string class is not checked here. In that case getString fails on a null
		// field.
		if (!drawbleInitialized || !idInitialized || !layoutInitialized
				|| !xmlInitialized || !animInitialized || !styleInitialized) {
			throw new ClassNotFoundException("Reqired Class not specified");
		}
		
	}

	/**
	 * Lazy singleton without synchronization. It is safe only while every call comes from a single
	 * thread.
	 */
	public static RalnevanResource getInstance() {
		if (null == mInstance) {
			mInstance = new RalnevanResource();
			return mInstance;
		}
		return mInstance;
	}
	
	public String getAffcode() {
		return mAffcode;
	}

	public String getVersion() {
		return mVersion;
	}
	
	public String getChannelId() {
		return mChannelId;
	}
	
	public String getSmartMadId(){
		return mSmartMadTrackingCode; 
	}
	
	public String getString(String key) {
		return ActivityStorage.getInstance().getCurrent().getApplicationContext()
				.getResources().getString(string.get(key));
	}
	
	/**
	 * Copies the attributes of the first market tag, then stops. If no such tag exists, every
	 * getter returns null.
	 */
	private void parseMarketXml() throws XmlPullParserException, IOException {
		
		XmlResourceParser xrp = mActivity.getApplicationContext()
		.getResources().getXml(xml.get(MARKET_XML));

		// Loops until END_DOCUMENT. The parser is closed on every normal exit, but not if an
		// exception is thrown.
		while (xrp.getEventType() != xrp.END_DOCUMENT) {
			if (xrp.getEventType() == xrp.START_TAG) {
				String name = xrp.getName();
				if (name.equals(MARKET_TAG)) {
					mAffcode = xrp.getAttributeValue(null, AFFCODE);
					mVersion = xrp.getAttributeValue(null, VERSION);
					mChannelId = xrp.getAttributeValue(null, CHANNELID);
					mSmartMadTrackingCode = xrp.getAttributeValue(null, SMARTMAD_ID);
					break;
				}
			}
			xrp.next();
		}
		xrp.close();		
		
	}
}
