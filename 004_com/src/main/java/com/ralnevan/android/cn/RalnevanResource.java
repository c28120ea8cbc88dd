/*
 * Looks up resources of the host package by name and reads market attributes from an XML resource,
 * all through one lazily created shared instance. initialize(Context) runs once under the bInit
 * guard: it sets the Resources and LayoutInflater and parses the market XML. initialize(Activity,
 * String) instead loads the named R class, wraps its nested classes and leaves bInit alone. The
 * name-based getters call Resources.getIdentifier against mContext's package, so they give 0 or
 * null for an unknown name and before any initialize call. The market getters return null until
 * parseMarketXml has found a market tag.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ralnevan.android.utils.MLog;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Looks up resources by name at runtime through getIdentifier or reflection on a generated R
 * class. It also reads market attributes from the ralnevan_market XML resource.
 */
public class RalnevanResource {

	private static final String TAG = "GetActivityResource";
	private static final String SMARTMAD_ID = "smartMadTrackingCode";

	private static final String DRAWABLE_CLASS_NAME = "drawable";
	private static final String ID_CLASS_NAME = "id";
	private static final String LAYOUT_CLASS_NAME = "layout";
	private static final String XML_CLASS_NAME = "xml";
	private static final String ANIM_CLASS_NAME = "anim";
	private static final String STYLE_CLASS_NAME = "style";
	private static final String STRING_CLASS_NAME = "string";
	private static final String COLOR_CLASS_NAME = "color";
	private ResourceClass drawable;
	private ResourceClass id;
	private ResourceClass layout;
	private ResourceClass xml;
	private ResourceClass anim;
	private ResourceClass style;
	private ResourceClass string;
	private ResourceClass color;	
	
	private static RalnevanResource mInstance = null; 

	/**
	 * Set only by the Activity initializer; the getters below use getIdentifier rather than this
	 * class or the ResourceClass fields.
	 */
	private Class mRClass = null;
	private Context mContext = null;
	private Resources mResources = null;
	private LayoutInflater mInflater = null;
	private Activity mActivity;
	/**
	 * The int getters return this when no Resources are set; it equals the 0 that getIdentifier
	 * returns for an unknown name, so callers cannot tell the two cases apart.
	 */
	private int ErrorCode = 0;
	
	public static final String INIT_XML = "ralnevan_init";
	public static final String MARKET_XML = "ralnevan_market";
	public static final String ALLIANCE_XML = "ralnevan_alliance";
	public static final String MARKET_TAG = "market";
	private static final String AFFCODE = "affcode";
	private static final String VERSION = "version";
	private static final String CHANNELID = "channelid";
	public static final String SDK_VERSION = "sdk_version";
	private String mAffcode;
	private String mVersion;
	private String mChannelId;
	private String mSdkVersion;
	/**
	 * Guards only initialize(Context), so a later call is logged and ignored even when it passes a
	 * different Context.
	 */
	private boolean bInit = false;
	
	/**
	 * Wraps one nested class of the R class, such as R.drawable, and reads its int fields by name.
	 */
	public class ResourceClass {

		private Class mResClass;

		void setClass(Class clazz) {
			mResClass = clazz;
		}

		/**
		 * Returns the public static int field named property, or -1 on any failure. That covers an
		 * unknown name and also a call before setClass, where the null class throws
		 * NullPointerException and the outer Throwable handler catches it. A miss here gives -1,
		 * unlike the 0 that getIdentifier gives.
		 */
		public int get(String property) {
			int ret = -1;
			try {
				try {
					// getField finds only public fields, the object argument is ignored for a
					// static field, and the cast unboxes the Integer.
					ret = (Integer) mResClass.getField(property).get(mResClass);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
				}
			} catch (Throwable e) {
			}
			return ret;
		}
	}

	public void initialize(Context context)
	{
		if( bInit != true)
		{
			mContext = context;
			mResources = mContext.getResources();
			mInflater = LayoutInflater.from(mContext);
			try {
				// Parse errors are printed and swallowed and bInit is still set, so the market
				// values stay null for good.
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
	 * mResources is assigned before the loop because parseMarketXml runs inside it when the xml
	 * class is found and looks the resource up through mResources.
	 */
	public void initialize(Activity activity, String rsClassName)
			throws PackageManager.NameNotFoundException, ClassNotFoundException,
			XmlPullParserException, IOException {
		
		mActivity = activity;
		mContext = activity;
		mResources = activity.getResources();
		mInflater = activity.getLayoutInflater();

		boolean bInitDrawable = false;
		boolean bInitId = false;
		boolean bInitLayout = false;
		boolean bInitXml = false;
		boolean bInitAnim = false;
		boolean bInitStyle = false;
		boolean bInitString = false;
		boolean bInitColor = false;

		// Needs a fully qualified name, such as a package name followed by ".R"; an unknown name
		// throws ClassNotFoundException out of this method.
		mRClass = Class.forName(rsClassName);

		// getClasses returns the public member classes, which in a generated R class are the
		// per-type classes such as drawable and layout.
		Class[] clazz = mRClass.getClasses();
		String strRClassName = null;

		for (int i = 0; i < clazz.length; ++i) {
			strRClassName = clazz[i].getSimpleName();
			MLog.d(TAG, "----------Class Name:" + strRClassName);

			if (DRAWABLE_CLASS_NAME.equals(strRClassName)) {
				drawable = new ResourceClass();
				drawable.setClass(clazz[i]);
				bInitDrawable = true;
			} else if (ID_CLASS_NAME.equals(strRClassName)) {
				id = new ResourceClass();
				id.setClass(clazz[i]);
				bInitId = true;
			} else if (LAYOUT_CLASS_NAME.equals(strRClassName)) {
				layout = new ResourceClass();
				layout.setClass(clazz[i]);
				bInitLayout = true;
			} else if (XML_CLASS_NAME.equals(strRClassName)) {
				xml = new ResourceClass();
				xml.setClass(clazz[i]);
				// XML parse errors here propagate out of this method, unlike in
				// initialize(Context).
				parseMarketXml();
				bInitXml = true;
			} else if (ANIM_CLASS_NAME.equals(strRClassName)) {
				anim = new ResourceClass();
				anim.setClass(clazz[i]);
				bInitAnim = true;
			} else if (STYLE_CLASS_NAME.equals(strRClassName)) {
				style = new ResourceClass();
				style.setClass(clazz[i]);
				bInitStyle = true;
			} else if (STRING_CLASS_NAME.equals(strRClassName)) {
				string = new ResourceClass();
				string.setClass(clazz[i]);
				bInitString = true;
			} else if (COLOR_CLASS_NAME.equals(strRClassName)) {
				color = new ResourceClass();
				color.setClass(clazz[i]);
				bInitColor = true;
			}

		}

		// All eight resource classes must exist. An R class built without any anim resources has
		// no anim member class, so it fails here after the classes it did find have already been
		// assigned.
		if (!(bInitDrawable && bInitId && bInitLayout && bInitXml && bInitAnim
				&& bInitStyle && bInitColor && bInitString)) {
			MLog.d(TAG, "res initial fail");
			throw new ClassNotFoundException("Reqired Class not specified");
		} else {
			MLog.d(TAG, "every res initial success");
		}
	
	}
	
	/**
	 * Creates the shared instance on the first call; one of the initialize methods must still run
	 * before the getters return anything.
	 */
	public static RalnevanResource getInstance(){
		if( mInstance == null){
			mInstance = new RalnevanResource();
		}
		return mInstance;
	}

	public String getAffcode()
	{
		return mAffcode;
	}
	
	public String getVersion()
	{
		return mVersion;
	}
	
	public String getChannelId()
	{
		return mChannelId;
	}
	
	public String getSdkVersion()
	{
		return mSdkVersion;
	}
	
	/**
	 * Reads the first market start tag in the ralnevan_market XML resource and stores its affcode,
	 * version, channelid and sdk_version attributes.
	 */
	private void parseMarketXml() throws XmlPullParserException, IOException
	{
		// get a XML pull parser
		XmlResourceParser xrp = this.getXmlForParser(MARKET_XML);
		// When the resource is absent, the fields keep their previous values, which are null on
		// the first run.
		if( xrp == null )
		{
			return;
		}
		
		// parse the xml
		while(xrp.getEventType() != XmlPullParser.END_DOCUMENT)
		{
			if( xrp.getEventType() == XmlPullParser.START_TAG )
			{
				String name = xrp.getName();
				// Stopping at the first market tag means any later market tags are never read, and
				// a missing attribute gives null.
				if( name.equals(MARKET_TAG) )
				{
					mAffcode = xrp.getAttributeValue(null, AFFCODE);
					mVersion = xrp.getAttributeValue(null, VERSION);
					mChannelId = xrp.getAttributeValue(null, CHANNELID);
					mSdkVersion = xrp.getAttributeValue(null, SDK_VERSION);
					break;
				}
			}
			xrp.next();
		}
		// Closes the parser from getXmlForParser on both exits, the break and the end of the
		// document.
		xrp.close();
		
		Log.d(TAG, "mAffcode is " + mAffcode);
		Log.d(TAG, "mVersion is " + mVersion);
		Log.d(TAG, "mChannelId is " + mChannelId);
	}
	
	/**
	 * Returns the resource id, not the color value; the caller resolves it through Resources.
	 */
	public int getColor(String colorname) {

		if (mResources != null) {
			
			int id = mResources.getIdentifier(colorname, "color", mContext.getPackageName());
			return id;
		}
		
		MLog.e(TAG, "this " + colorname + "not found ");
		return ErrorCode;
	}

	public String getString(String strname) {
		
		if (mResources != null) {
			
			int id = mResources.getIdentifier(strname, "string", mContext.getPackageName());
			// getIdentifier returns 0 for an unknown name, and that is the only not-found signal.
			if( id == 0 )
			{
				MLog.e(TAG, "this " + strname + "not found");
				return null;
			}
			return mResources.getString(id);
		}
		
		MLog.e(TAG, "this " + strname + "not found");
		return null;
	}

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

	/**
	 * Works like getDrawable but returns the id instead, which is 0 for an unknown name.
	 */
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
	
	public View getLayoutForView(String layoutname) {
		
		if (mResources != null) {
			
			int id = mResources.getIdentifier(layoutname, "layout", mContext.getPackageName());
			// Needs both an inflater and a known layout. With no parent passed, the view is not
			// attached and its root layout_ attributes have no parent to apply to.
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
			// decodeResource returns null for a drawable it cannot decode as a bitmap, such as an
			// XML shape.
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
	
	
	/**
	 * The caller owns the returned parser and must close it, as parseMarketXml does.
	 */
	public XmlResourceParser getXmlForParser(String xmlname) {
		
		if (mResources != null) {
			
			int id = mResources.getIdentifier(xmlname, "xml", mContext.getPackageName());
			if( id == 0 )
			{
				MLog.e(TAG, "this " + xmlname + "not found");
				return null;
			}
						
			// getXml throws Resources.NotFoundException for an invalid id, and the zero check
			// above stops unknown names before this call.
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
