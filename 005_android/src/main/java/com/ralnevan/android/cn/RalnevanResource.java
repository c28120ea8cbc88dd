/*
 * Looks up Android resources by name and reads channel settings from a bundled XML file. The
 * shared instance returned by getInstance must be set up with one of the two initialize methods
 * before use. The Context form stores resources and an inflater once and always parses the market
 * XML. The Activity form also loads an R class by reflection, wraps its nested classes in
 * ResourceClass objects, and parses the XML when it meets the nested xml class. The name-based
 * getters resolve names through Resources.getIdentifier against the stored context's package.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.lang.reflect.Field;

import org.xmlpull.v1.XmlPullParserException;

public class RalnevanResource {
	private static final String TAG = "GetActivityResource";

	private static final String DRAWABLE_CLASS_NAME = "drawable";
	private static final String ID_CLASS_NAME = "id";
	private static final String LAYOUT_CLASS_NAME = "layout";
	private static final String XML_CLASS_NAME = "xml";
	private static final String ANIM_CLASS_NAME = "anim";
	private static final String STYLE_CLASS_NAME = "style";
    private static final String STRING_CLASS_NAME = "string";
	private static final String COLOR_CLASS_NAME = "color";

	private static final String  MARKET_XML = "ralnevan_market";
	private static final String  MARKET_TAG = "market";
	
	private static final String AFFCODE = "affcode";
	private static final String VERSION = "version";
	private static final String CHANNELID = "channelid";
	private static final String SMARTMAD_ID = "smartMadTrackingCode";
	public static final String SDK_VERSION = "sdk_version";

	/**
	 * Wraps one nested R class, such as R.drawable, so a resource id can be read by field name at
	 * run time.
	 */
	public class ResourceClass {

		private Class mResClass;

		void setClass(Class c) {
			mResClass = c;
		}

		/**
		 * Reads the public static int field with the given name through reflection; for example,
		 * get("icon") on the drawable wrapper returns the value of R.drawable.icon. Any failure,
		 * including an unknown name, yields -1, so callers test for -1 here but for 0 with the
		 * getIdentifier-based methods.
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

	/**
	 * These are filled only by the Activity form of initialize and stay null after the Context
	 * form, so calling get on them then throws NullPointerException.
	 */
	public ResourceClass drawable;
	public ResourceClass id;
	public ResourceClass layout;
	public ResourceClass xml;
	public ResourceClass anim;
	public ResourceClass style;
	public ResourceClass string;
	public ResourceClass color;
	
	private String mAffcode;
	private String mVersion;
	private String mChannelId;
	private String mSmartMadTrackingCode;	
	private String mSdkVersion;
	
	private Activity mActivity;
	private static RalnevanResource mInstance = null;
	private Class mRClass = null;
	private Context mContext = null;
	private Resources mResources = null;
	private LayoutInflater mInflater = null;
	/**
	 * Returned by the int lookups when no Resources are stored. It equals the 0 that getIdentifier
	 * returns for an unknown name, so callers see both cases alike.
	 */
	private int ErrorCode = 0;
	private boolean bInit = false;

	public void initialize(Context context)
	{
		// Only the first call takes effect; later calls just log. bInit is set even when the XML
		// parse threw, so a failed parse is not retried.
		if( bInit != true)
		{
			mContext = context;
			mResources = mContext.getResources();
			mInflater = LayoutInflater.from(mContext);
			try {
				parseMarketXml();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bInit = true;
		}
		else
		{
			MLog.i(TAG, "init resource again");
		}
	}

	
	/**
	 * targetPkg is the fully qualified name of the R class (for example com.example.app.R) and is
	 * passed to Class.forName. This form always overwrites the stored activity, context, resources
	 * and inflater, and it neither checks nor sets bInit.
	 */
	public void initialize(Activity activity, String targetPkg)
			throws PackageManager.NameNotFoundException, ClassNotFoundException,
			XmlPullParserException, IOException {

		this.mActivity = activity;
		mContext = activity;
		mResources = activity.getResources();
		mInflater = activity.getLayoutInflater();
		boolean drawbleInitialized = false, idInitialized = false, layoutInitialized = false, xmlInitialized = false, animInitialized = false, styleInitialized = false, stringInitialized = false;

		mRClass = Class.forName(targetPkg);
		// getClasses returns the public member classes, which are matched here by simple name; any
		// other name is ignored.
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
				// mResources is already set above, so getXmlForParser can resolve the market file
				// here.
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
			} else if (COLOR_CLASS_NAME.equals(className)) {
				color = new ResourceClass();
				color.setClass(classArr[i]);
			}
		}

		// Drawable, id, layout, xml, anim and style are required; string and color may be absent,
		// leaving their fields null. Wrappers built before the throw stay assigned.
		if (!drawbleInitialized || !idInitialized || !layoutInitialized
				|| !xmlInitialized || !animInitialized || !styleInitialized) {
			throw new ClassNotFoundException("Reqired Class not specified");
		}
		
	}

	/**
	 * Creates the shared instance on first call; it holds no resources until an initialize method
	 * runs.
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
	
	public String getSdkVersion()
	{
		return mSdkVersion;
	}
	
	public String getSmartMadId(){
		return mSmartMadTrackingCode; 
	}
	
	/**
	 * Resolves the key through the string wrapper, then reads the text via the current Activity's
	 * application context. It therefore needs both the Activity form of initialize and a current
	 * Activity in ActivityStorage.
	 */
	public String getString(String key) {
		return ActivityStorage.getInstance().getCurrent().getApplicationContext()
				.getResources().getString(string.get(key));
	}
	
	/**
	 * Scans parser events until the first market start tag, copies its five attributes into the
	 * fields, stops, and closes the parser. An attribute missing from the tag leaves its field
	 * null; if the XML resource is missing, the method returns without changing anything.
	 */
	private void parseMarketXml() throws XmlPullParserException, IOException {
		
		XmlResourceParser xrp = getXmlForParser(MARKET_XML);
		if (xrp == null) {
			return;
		}

		while (xrp.getEventType() != xrp.END_DOCUMENT) {
			if (xrp.getEventType() == xrp.START_TAG) {
				String name = xrp.getName();
				if (name.equals(MARKET_TAG)) {
					mAffcode = xrp.getAttributeValue(null, AFFCODE);
					mVersion = xrp.getAttributeValue(null, VERSION);
					mChannelId = xrp.getAttributeValue(null, CHANNELID);
					mSmartMadTrackingCode = xrp.getAttributeValue(null, SMARTMAD_ID);
					mSdkVersion = xrp.getAttributeValue(null, SDK_VERSION);
					break;
				}
			}
			xrp.next();
		}
		xrp.close();		
		
	}

	/**
	 * Returns the color resource id, not a color value; 0 means the name was not found.
	 */
	public int getColor(String colorname) {

		if (mResources != null) {
			
			int id = mResources.getIdentifier(colorname, "color", mContext.getPackageName());
			return id;
		}
		
		MLog.e(TAG, "this " + colorname + "not found ");
		return ErrorCode;
	}

	/**
	 * Unlike the int lookups, the object getters check for id 0 themselves and return null rather
	 * than passing 0 to Resources, which would throw.
	 */
	public Drawable getDrawable(String drawname) {
		
		if (mResources != null) {
			
			int id = mResources.getIdentifier(drawname, "drawable",  mContext.getPackageName());
			if( id == 0 )
			{
				MLog.e(TAG, "this " + drawname + "not found");
				return null;
			}
			return mResources.getDrawable(id);
		}
		
		MLog.e(TAG, "this " + drawname + "not found");
		return null;
	}

	public int getDrawableForId(String drawname) {
		
		if (mResources != null) {
			
			int id = mResources.getIdentifier(drawname, "drawable", mContext.getPackageName());
			return id;
		}
		
		MLog.e(TAG, "this " + drawname + "not found");
		return ErrorCode;
	}
	
	public int getLayoutForId(String layoutname) {
		
		if (mResources != null) {
			
			int id = mResources.getIdentifier(layoutname, "layout", mContext.getPackageName());
			return id;
		}
		MLog.e(TAG, "LayoutInflater does not init");
		return ErrorCode;
	}
	
	/**
	 * Inflates with a null parent, so the root view's layout parameters are not applied until the
	 * caller attaches it.
	 */
	public View getLayoutForView(String layoutname) {
		
		if (mResources != null) {
			
			int id = mResources.getIdentifier(layoutname, "layout", mContext.getPackageName());
			if (mInflater != null && id != 0) {
				return mInflater.inflate(id, null);
			}
			MLog.e(TAG, "this" + layoutname + "does not init");
			return null;
		}
		MLog.e(TAG, "this " + layoutname + " not found");
		return null;
	}

	public int getId(String idname) {
		
		if (mResources != null) {
			
			int id = mResources.getIdentifier(idname, "id", mContext.getPackageName());
			return id;
		}
		MLog.e(TAG, "this " + idname + "not found");
		return ErrorCode;
	}

	public Bitmap getBitmap(String imgname) {
		
		if (mResources != null) {
			
			int id = mResources.getIdentifier(imgname, "drawable",  mContext.getPackageName());
			if( id == 0 )
			{
				MLog.e(TAG, "this " + imgname + "not found");
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeResource(mResources, id);
			return bitmap;
		}
		MLog.e(TAG, "this " + imgname + "not found");
		return null;
	}
	
	public int getStyle(String stylename) {
		
		if (mResources != null) {
			
			int id = mResources.getIdentifier(stylename, "style", mContext.getPackageName());
			return id;
		}
		MLog.e(TAG, "this " + stylename + "not found");
		return ErrorCode;
	}
	
	public int getAnim(String animname) {
		
		if (mResources != null) {
			
			int id = mResources.getIdentifier(animname, "anim", mContext.getPackageName());
			return id;
		}
		MLog.e(TAG, "this " + animname + "not found");
		return ErrorCode;
	}
	
	
	public XmlResourceParser getXmlForParser(String xmlname) {
		
		if (mResources != null) {
			
			int id = mResources.getIdentifier(xmlname, "xml", mContext.getPackageName());
			if( id == 0 )
			{
				MLog.e(TAG, "this " + xmlname + "not found");
				return null;
			}
						
			XmlResourceParser parser = mResources.getXml(id);
			return parser;
		}
		
		MLog.e(TAG, "this " + xmlname + "not found");
		return null;
	}

	
	public int getXmlForId(String xmlname) {
		
		if (mResources != null) {
			
			int id = mResources.getIdentifier(xmlname, "xml", mContext.getPackageName());
			return id;
		}
		
		MLog.e(TAG, "this " + xmlname + "not found");
		return ErrorCode;
	}
}
