/*
 * Binds a list of string-keyed maps to inflated download rows, copying the value under each key in
 * mFrom into the view whose id sits at the same index in mTo, and adds download-manager behaviour
 * on top. A status button sends the row's download info to the download service, and a left-side
 * layout toggles a per-url trashcan icon. Every inflated row is kept in itemList with the position
 * it last showed, so scroll callbacks and image-download callbacks can find the row now displaying
 * a data index. onScroll records the visible range, minus header rows, and images for those rows
 * load when scrolling stops. Filtering by word prefix replaces mData with a subset of a snapshot.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetableSimpleAdapter<T extends Map<String, ?>> extends BaseAdapter implements Filterable, OnScrollListener{
	private final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	private final String appDataPath;
	/**
	 * Holds one inflated row, the data position it last displayed, and that position's map;
	 * createViewFromResource updates position each time the row view is reused.
	 */
	class Item {
		View item;
		int position;
		Map<String, ?> data;		//数据对象
		Item(int _position, ViewGroup parent, Map<String, ?> data) {
			item = mInflater.inflate(mResource, parent, false);
			position = _position;
			this.data = data;
			
			// Listeners are wired only here, when a row is first inflated, so the setOn...Listener
			// calls must come before rows are created to reach every row.
			if(ocl == null && olcl == null && otl == null)
				return;
			
			if(ocl != null && oclList != null && oclList.length > 0) {
				for(int viewId : oclList) {
					// Each listed id must exist in the row layout, since the findViewById result
					// is used directly.
					item.findViewById(viewId).setOnClickListener(onClickListener);
				}
			}
			if(olcl != null && olclList != null && olclList.length > 0) {
				for(int viewId : olclList) {
					item.findViewById(viewId).setOnLongClickListener(onLongClickListener);
				}
			}
			if(otl != null && otlList != null && otlList.length > 0) {
				for(int viewId : otlList) {
					item.findViewById(viewId).setOnTouchListener(onTouchListener);
				}
			}
		}
		
		/**
		 * These listeners read position when the event fires, so a recycled row reports the
		 * position it shows now, not the one it was inflated for.
		 */
		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				ocl.onClick(v, position);
			}};
			
		OnLongClickListener onLongClickListener = new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The boolean from the caller's listener goes straight back to the framework and
				// decides whether the long click is consumed.
				return olcl.onClick(v, position);
			}};
			
		OnTouchListener onTouchListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return otl.onTouch(v, event, position);
			}};
	}
	private static final String TAG = "NetableSimpleAdapter";
    private List<T> mData;
    private Context mContext;
    private List<Item> itemList;
    /**
     * Created on the constructing thread; image-download callbacks post to it so view updates run
     * back on that thread.
     */
    Handler handler = new Handler();
    private ItemSetters itemSetters;
    private int mDropDownResource;
    private final int mResource;
    private final LayoutInflater mInflater;
    private final String[] mFrom;
    private final int[] mTo;
    private ImageLoaderInterface imageLoader;
    private SimpleFilter mFilter;
    /**
     * Snapshot of mData taken on the first filter pass; later filters always work from it, not
     * from the current mData.
     */
    private ArrayList<Map<String, ?>> mUnfilteredData;
    /**
     * Maps a row's "url" value to View.VISIBLE or View.GONE for its trashcan icon, so the state
     * follows the data rather than the recycled view.
     */
    private Map<String, Integer> mItemClickedMap;

    private int loadingImage = 0;	//载入网络图片时的占位图像资源ID
    /**
     * When true and a placeholder is set, bindView shows the placeholder for non-resource icons,
     * and onScrollStateChanged loads local and asset images once scrolling stops.
     */
    private boolean scrollingBitmap;
	public NetableSimpleAdapter(Context context, List<T> data, int resource, String[] from, int[] to) {
		mContext = context;
		mData = data;
		// The drop-down layout starts out as the same layout as the main rows.
		mDropDownResource = resource;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemList = new ArrayList<Item>();
		// Default loader is the shared ImageLoader instance; setImageLoader can replace it, and it
		// is used to look up cached files and to download http images.
		imageLoader = ImageLoader.getInstance(context.getApplicationContext());
		appDataPath = context.getFilesDir().getAbsolutePath();
		mItemClickedMap = new HashMap<String, Integer>();
	}
	
	/**
	 * Only swaps the list reference; the caller must notify the adapter for the list to redraw.
	 */
	public void setData(List<T> data) {
		mData = data;
	}
	
	private int headerViewCount;
	/**
	 * Number of header views before this adapter's rows, used by onScroll to turn list positions
	 * into mData indices.
	 */
	public void setHeaderViewCount(int count) {
		headerViewCount = count;
	}
	
	public void setImageLoader(ImageLoaderInterface imageLoader) {
		this.imageLoader = imageLoader;
	}
	
	/**
	 * 设置载入网络图片时的占位图片的资源ID
	 * @param resid
	 * @param scrollingBitmap
	 */
	public void setLoadingImage(int resid, boolean scrollingBitmap) {
        loadingImage = resid;
        this.scrollingBitmap = scrollingBitmap;
    }
	
	/**
	 * 往Adapter插入数据
	 * @param list
	 */
	public <L extends List<T>> void addItems(L list) {
		// Appends in place to the current mData list and sends no change notification.
		mData.addAll(list);
	}
	
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
    
    private ItemOnClickListener ocl;
    private int[] oclList;
    private ItemOnLongClickListener olcl;
    private int[] olclList;
    private ItemOnTouchListener otl;
    private int[] otlList;
    /**
     * 为item设置点击事件监听器
     * @param l	实现 ItemOnClickListener 接口的对象实例
     * @param viewId 绑定监听器的View在视图中的ID
     */
    public void setOnClickListener(ItemOnClickListener l, int...viewId) {
    	// Every id given here gets the click listener on each row inflated after this call; the
    	// listener gets the row's current position.
    	ocl = l;
    	oclList = viewId;
    }
    public void setOnLongClickListener(ItemOnLongClickListener l, int...viewId) {
    	olcl = l;
    	olclList = viewId;
    }
    public void setOnTouchListener(ItemOnTouchListener l, int...viewId) {
    	otl = l;
    	otlList = viewId;
    }
    
    /**
     * 设置Item中控件的设置回调
     * @param is
     */
    public void setItemSettings(ItemSetters is) {
    	this.itemSetters = is;
    }
    
    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }
    
    /**
     * 获取下载项的状态
     * @param position
     * @return
     */
    public int getAppState(int position) {
    	// Returns 0 only when position is out of range; a missing key or a non-numeric
    	// version_code still throws.
    	int status = 0;
    	try {
    		Map<String, ?> dataSet = mData.get(position);
    		String url = dataSet.get("url").toString();
    		String packageName = dataSet.get("package_name").toString();
    		int versionCode = Integer.valueOf(dataSet.get("version_code").toString());
    		
    		status = AppManager.getInstance(mContext).getApplicationState(url, packageName, versionCode);
    	}catch(IndexOutOfBoundsException e) {
    		MLog.e(TAG, e.toString());
    	}
    	return status;
	}
    
    /**
     * 由用户设置器实现回调
     * @param item
     * @param position
     */
    private void runSetters(View item, int position) {
    	if(itemSetters != null) {
    		itemSetters.setting(item, position);
    	}
    }
    
    /**
     * A null convertView inflates a new Item and registers it in itemList; a reused view is found
     * in itemList by identity and its position updated, so currItem is non-null only for views
     * this adapter created.
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        if (convertView == null) {
        	Item item = new Item(position, parent, mData.get(position));
            view = item.item;
            itemList.add(item);
        } else {
            view = convertView;
        }
        Item currItem = null;
        // Linear scan over every row ever inflated, done once per getView call.
        for(Item item : itemList)
        	if(item.item.equals(view)) {
        		item.position = position;
        		currItem = item;
        		break;
        	}
        
        final int position_ = position;
        // The status button must exist in the layout; a new listener is set on every bind so it
        // captures this call's position.
        ImageButton btStatus = (ImageButton) view.findViewById(RalnevanResource.getInstance().getId("btStatus"));
        btStatus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// app_id, status and version_code are stored as Strings and must parse as
				// integers, or the click throws.
				int appId = Integer.parseInt((String) mData.get(position_).get("app_id"));
				String appName = (String) mData.get(position_).get("app_name");
				String iconUrl = (String) mData.get(position_).get("icon_url");
				String url = (String) mData.get(position_).get("url");
				int status = Integer.parseInt((String)mData.get(position_).get("status"));
				MLog.e(TAG, "---click status: " + status);
				DownloadInfo di = new DownloadInfo(appId, appName, iconUrl, url, status);
				String packageName = (String) mData.get(position_).get("package_name");
				if(!packageName.equals(""))
					di.setPackageName(packageName);
				int versionCode = Integer.valueOf(((String) mData.get(position_).get("version_code")));
				di.setVersionCode(versionCode);
				
				//检查是否已经安装
				if(AppManager.getInstance(mContext).isAppInstalled(di.getPackageName(), di.getVersionCode())) {
					di.setStatus(11);
					status = 11;
				}
				
				// Status selects the service action: 0 or 7 sends 0, 5 sends 2, 2 or 6 sends 3, 8
				// sends 7, 11 sends 8, and any other status sends nothing; for example status "5"
				// calls startDownloadService(2, di).
				if(0 == status || 7 == status) {
					DmActivity.startDownloadService(0, di);
				}else if(5 == status) {
					MLog.i(TAG, "--to pause");
					DmActivity.startDownloadService(2, di);
				}else if(2 == status || 6 == status) {
					DmActivity.startDownloadService(3, di);
				}else if(8 == status) {
					DmActivity.startDownloadService(7, di);
				}else if (11 == status) {
					DmActivity.startDownloadService(8, di);
				}
				
				//处理已经完成的下载项
				if(DmActivity.TabEnum.TAB_FINISHED.ordinal() == DmActivity.mTab) {
					String filePath = (String) mData.get(position_).get("file_path");
					if(packageName.equals(""))
						packageName = AppManager.getInstance(mContext).getApkPackageName(filePath);
					di.setFilePath(filePath);
					DmActivity.finishedDi = di;
					DmActivity.mFinishedListPosition = position_;
				}
			}
		});
        
        // Default binding runs first and user setters second, so setters can override bound
        // values; the row's cached data is refreshed last.
        bindView(position, view);
        runSetters(view, position);
        currItem.data = mData.get(position);
        return view;
    }

    public void setDropDownViewResource(int resource) {
        this.mDropDownResource = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mDropDownResource);
    }

    /**
     * 通过BINDING，将数据呈现到每个下载项的View中
     * @param position
     * @param view
     */
    private void bindView(int position, View view) {
        // Final so the left-layout click listener below can read this row's url.
        final Map dataSet;
        try {
        	 dataSet = mData.get(position);
             if (dataSet == null) {
                 return;
             }
        }catch(IndexOutOfBoundsException e) {
        	MLog.e(TAG, e.toString());
        	return;
        }
       
        final ViewBinder binder = mViewBinder;
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;

        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);
            if (v != null) {
                Object data = null;
                // Byte counts are parsed from String and formatted; complete_size gets a trailing
                // "/" so it reads as "done/total" beside length, and a value of 0 or less leaves
                // data null, which binds as empty text.
                if (from[i].equals("complete_size") && dataSet.get(from[i])!=null ){
                	int data_ = Integer.parseInt(((String )dataSet.get(from[i])));
                	if(data_ > 0)
                		data = Utils.getLengthString( data_)+"/";
                }else if (from[i].equals("length") && dataSet.get(from[i])!=null){
                	int data_ = Integer.parseInt(((String )dataSet.get(from[i])));
                	if(data_ > 0)
                		data = Utils.getLengthString( data_);
                }else	
                	data = dataSet.get(from[i]);
                // Null data becomes empty text, and non-text values use toString().
                CharSequence text = data == null ? "" : data instanceof CharSequence ? (CharSequence)data : data.toString();
                if (text == null) {
                    text = "";
                }

                boolean bound = false;
                if (binder != null) {
                    // A custom binder gets the first chance; returning true skips all the default
                    // binding below.
                    bound = binder.setViewValue(v, data, text.toString());
                }

                if (!bound) {
                    if (v instanceof Checkable) {
                        if (data instanceof Boolean) {
                            ((Checkable) v).setChecked((Boolean) data);
                        } else if (v instanceof TextView) {
                            // Note: keep the instanceof TextView check at the bottom of these
                            // ifs since a lot of views are TextViews (e.g. CheckBoxes).
                            setViewText((TextView) v, text);
                        } else {
                            throw new IllegalStateException(v.getClass().getName() + " should be bound to a Boolean, not a " + (data == null ? "<unknown type>" : data.getClass()));
                        }
                    } else if (v instanceof TextView) {
                        setViewText((TextView) v, text);
                    } else if (v instanceof ImageView) {
                    	// On an ImageView only the "icon_url" and "trashcan" keys are bound; any
                    	// other key leaves the ImageView unchanged.
                    	if (from[i].equals("icon_url")) {
                    		if (data instanceof Integer) {
	                            // An Integer value is used directly as a drawable resource id.
	                            setViewImage((ImageView) v, (Integer) data);
	                        } else {
	                        	//当滚动的时候，不载入网络保存在文件系统中的位图, 由扩展图片加载库处理
	                        	if(scrollingBitmap && (loadingImage != 0)) {
	                        		setViewImage((ImageView) v, loadingImage);
	                        	}else
	                        		setViewImage((ImageView) v, text.toString(), position);
	                        }
                    	}else if(from[i].equals("trashcan")) {
                    		// Trashcan visibility comes from mItemClickedMap by this row's url and
                    		// defaults to GONE, so a recycled row never shows another row's state.
                    		if(mItemClickedMap.containsKey(dataSet.get("url")))
                    			v.setVisibility(mItemClickedMap.get(dataSet.get("url")));
                    		else
                    			v.setVisibility(View.GONE);
                    	}
                    } else if (v instanceof ImageButton) {
                    	setViewImage((ImageButton)v, (Integer) data);
                    } else if (v instanceof ProgressBar) {
                        // A non-Integer value is parsed from its text; a parse failure, or a null
                        // value whose toString() throws, is caught and gives 0.
                        if (data instanceof Integer) {
                        	((ProgressBar)v).setProgress((Integer)data);
                        } else {
                        	int progress = 0;
                        	try{
                        		progress = Integer.valueOf(data.toString());
                        	}catch(Exception e) {
                        		MLog.e(TAG, e.toString());
                        	}
                        	((ProgressBar)v).setProgress(progress);
                        }
                        
                    } else if (v instanceof RatingBar) {
                        if (data instanceof Integer) {
                            ((RatingBar)v).setProgress((Integer)data);
                        } else {
                        	int progress = 0;
                        	try{
                        		progress = Integer.valueOf(data.toString());
                        	}catch(Exception e) {
                        		MLog.e(TAG, e.toString());
                        	}
                        	((RatingBar)v).setProgress(progress);
                        }
                        
                    } else {
                        // Any other view type mapped in mTo throws, unless a ViewBinder handled it
                        // first.
                        throw new IllegalStateException(v.getClass().getName() + " is not a " + " view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }
        
        //为左侧布局增加点击监听器，切换删除按钮的显示状态
        View i = view.findViewById(RalnevanResource.getInstance().getId("listLeftLayout"));
        // Toggles this url's trashcan between VISIBLE and GONE and applies it at once; an absent
        // key counts as hidden, so the first click shows it.
        i.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String key = (String) dataSet.get("url");
				MLog.d(TAG, "pos: " + position + "  key: "+ key);
				View vTrashcan = view.findViewById(RalnevanResource.getInstance().getId("ivTrashcan"));
				if(mItemClickedMap.containsKey(key) && mItemClickedMap.get(key) == View.VISIBLE) {
					mItemClickedMap.put(key, View.GONE);
				}else {
					mItemClickedMap.put(key, View.VISIBLE);
				}
				vTrashcan.setVisibility(mItemClickedMap.get(key));
			}
		});
    }
    
    /**
     * 清除当前下载项的显示状态(右侧删除按钮的显示与否)
     * @param position
     */
    protected void removeItemClickedStatus(int position) {
		if(mItemClickedMap.containsKey(position)) {
			mItemClickedMap.remove(position);
		}
	}

	/**
	 * Returning true tells bindView the view is fully bound and the default handling must be
	 * skipped.
	 */
	public interface ViewBinder {
        boolean setViewValue(View view, Object data, String textRepresentation);
    }

    /**
     * Called for every row on each getView, after default binding.
     */
    public interface ItemSetters {
    	public void setting(View item, int position);
    }
    /**
     * Receives the clicked view and the row's current data position.
     */
    public interface ItemOnClickListener {
    	void onClick(View view, int position);
    }
    /**
     * The return value becomes the framework's long-click result.
     */
    public interface ItemOnLongClickListener {
    	boolean onClick(View view, int position);
    }
    /**
     * The return value becomes the framework's touch result.
     */
    public interface ItemOnTouchListener {
    	boolean onTouch(View view, MotionEvent event, int position);
    }
    
    
    /**
     * Called when a view created by this adapter has been bound to data.
     *
     * If this method returns true, SimpleAdapter assumes the binding has successfully been performed.
     */
    private ViewBinder mViewBinder;

    /**
     * Returns the {@link ViewBinder} used to bind data to views.
     * @return a ViewBinder or null if the binder does not exist
     */
    public ViewBinder getViewBinder() {
        return mViewBinder;
    }

    /**
     * Called when a view created by this adapter has been bound to data.
     * If this method returns true, SimpleAdapter assumes the binding has successfully been performed.
     * @param viewBinder the binder used to bind data to views
     */
    public void setViewBinder(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    /**
     * Called by bindView() to set the image for an ImageView but only if there is no existing ViewBinder or if the existing ViewBinder cannot  handle binding to an ImageView.
     * This method is called instead of {@link #setViewImage(ImageView, String, int)} if the supplied data is an int or Integer.
     * @param v the ImageView to bind an image to
     * @param value the value associated with this ImageView
     */
    public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }
    
    public void setViewImage(ImageButton v, int value) {
    	v.setImageResource(value);
	}

    /**
     * Called by bindView() to set the image for an ImageView but only if there is no existing ViewBinder or if the existing ViewBinder cannot handle binding to an ImageView.
     * By default,  the value will be treated as an image resource. If the value cannot be used as an image resource, the value is used as an image Uri.<br>
     * This method is called instead of {@link #setViewImage(ImageView, int)} if the supplied data is not  an int or Integer.
     * @param v the ImageView to bind an image to
     * @param value the value associated with this ImageView
     */
    public void setViewImage(ImageView v, String value, int position) {
    	// Parses value as a resource id first; if it is not a number, it is treated as an http
    	// url, then as a path under external storage or the app files directory, and otherwise as
    	// an asset path such as "icons/a.png".
    	try {
    		v.setImageResource(Integer.parseInt(value));
    	}catch(Resources.NotFoundException e) {
    		//没有找到该资源
    		MLog.i(TAG, "SetImage: " + e.toString());
    	} catch (NumberFormatException nfe) {
    		//不是资源ID
    		/**
    		 *  1)网络图片
    		 *  2)文件系统位图
    		 *  3)assets中的位图
    		 */
    		
    		if(value.startsWith("http://")) {	//如果是网络图片
    			String filePath = imageLoader.getLocalPath(value);
        		// Only a file the loader has already cached is shown here; nothing is downloaded,
        		// and the download itself happens in setHttpImage from the scroll callbacks.
        		if(filePath == null || !new File(filePath).exists()) {	//如果图片没有被下载过
        			if(loadingImage != 0)		//没有被下载过的网络图像使用占位图像
        				v.setImageResource(loadingImage);
        		}else {
        			v.setImageURI(Uri.parse(filePath));		//使用已经被下载过的网络图片
        		}
            }else if(value.startsWith(sdcardPath) || value.startsWith(appDataPath)) {
            	File file = new File(value);
            	if(file.exists()) {
            		v.setImageURI(Uri.parse(value));
            	}else if(loadingImage != 0){
            		v.setImageResource(loadingImage);
            	}
            }else {		//加载放置在assets中的位图
            	try {
                	Context context = v.getContext();
                	// Asset paths are relative to the assets root; an IOException shows the
                	// placeholder and is logged.
                	Bitmap bitmap = BitmapFactory.decodeStream(context.getResources().getAssets().open(value));
                	v.setImageBitmap(bitmap);
                }catch(IOException e) {
            		if(loadingImage != 0)
            			v.setImageResource(loadingImage);
            		MLog.e(TAG, "load image:\"" + value +"\"fail!\n" + e.getMessage());
                }
            }
		}
    }
    
    /**
     * Shows a cached copy at once if present; otherwise shows the placeholder and asks the loader
     * to download, updating the row only if it still shows the same position when the download
     * finishes.
     */
    private void setHttpImage(final ImageView v, String value, final int position) {
    	//没有被下载过的网络图片自动下载
		String filePath = imageLoader.getLocalPath(value);
		if(filePath != null && new File(filePath).exists()) {	//如果图片已经被下载过
			v.setImageURI(Uri.parse(filePath));
			return;
		}
		
    	if(loadingImage > 0)
    		v.setImageResource(loadingImage);
    	imageLoader.getImage(value, new ImageLoaderInterface.DownloadCallback() {

			@Override
			public void onSuccess(final String filePath) {
				if(filePath == null) {
					return;
				}else if(filePath.equals(getData(v.getId(), position)))	//有可能本身就是指向网络图片
					return;
				else {		//载入图片
					handler.post(new Runnable() {

						@Override
						public void run() {
							//遍历显示，查找当前仍在显示中的view
							for(Item item : itemList) {
								if(item.position == position) 	{
									ImageView fv = (ImageView)(item.item.findViewById(v.getId()));
									fv.setImageURI(Uri.parse(filePath));
									break;
								}
							}
						}
					});
				}
			}

			@Override
			public void onFailed(int responseCode, String errorMessage) {
				MLog.i(TAG, "image load fail : code: " + responseCode + "  " + errorMessage);
			}});
    	
	}
	 
    public void setViewText(TextView v, CharSequence text) {
        v.setText(text);
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new SimpleFilter();
        }
        return mFilter;
    }
    
    /**
     * 修改资源项的一个项值
     * @param resId		控件Id
     * @param position	数据项位置
     * @param data		新值
     */
    private void changeData(int resId, int position, Object data) {
    	// Finds the key whose mTo entry equals resId (first match) and writes data into that
    	// position's map in place; with no match the key is null.
    	String key = null;
    	for(int i = 0; i < mTo.length; i ++) {
    		if(mTo[i] == resId) {
    			key = mFrom[i];
    			break;
    		}
    	}
    	Map<String, Object> map = (Map<String, Object>) (mData.get(position));
    	map.put(key, data);
    }
    
    /**
     * Reverse lookup from view id to key via the parallel mTo and mFrom arrays, first match wins;
     * returns null for an out-of-range position and expects a String value.
     */
    private String getData(int resId, int position){
    	String key = null;
    	for(int i = 0; i < mTo.length; i ++) {
    		if(mTo[i] == resId) {
    			key = mFrom[i];
    			break;
    		}
    	}
    	try {
    		Map<String, ?> map = (Map<String, ?>) (mData.get(position));
    		return (String) map.get(key);
    	}catch(IndexOutOfBoundsException e) {
    		MLog.i(TAG, e.toString());
    	}
    	return null;
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// Recorded before the early return, so any real state replaces the initial -1 and stops
		// onScroll's one-time load.
		this.scrollState = scrollState;
		MLog.i(TAG, "scroll state changed to " + scrollState);
		if(scrollState != 0)		//仅当处理停止滚动状态
			return;
		
		// Uses the data-index range stored by the last onScroll, already adjusted for header
		// views.
		for(int i = firstVisibleItem; i < visibleItemCount + firstVisibleItem; i++) {
			for(Item item : itemList) {
				if(item.position != i)
					continue;
				for(int to = 0; to < mTo.length; to++) {	//检索每个控件中迫切需要更新的资源
					View v = item.item.findViewById(mTo[to]);
					if(v instanceof ImageView) {
						/**
						 * 载入从网络或sdcard中获取的图片
						 */
						try {
							// Any missing piece skips only this view; the remaining views and
							// visible rows are still loaded on this pass.
							if(mData.size() == 0 || mData.get(i) == null) {
								MLog.e(TAG, "mData is empty or the " + i + " element is null" );
								continue;
							}
							if(mFrom[to] == null){
								MLog.e(TAG, "From[" + to + "] is null!");
								continue;
							}
							if(mData.get(i).get(mFrom[to]) == null) {
								MLog.e(TAG, "Item " + i + ": " + mFrom[to] + " is null!");
								continue;
							}
							// Http urls are fetched through setHttpImage; local and asset images
							// are loaded here only when scrollingBitmap is set, because bindView
							// showed a placeholder for them.
							String url = mData.get(i).get(mFrom[to]).toString();
							if(url.startsWith("http://")) {
								MLog.i(TAG, "setViewImage  " + url);
								setHttpImage((ImageView)v, url, i);
							}else {
								//文件系统位图，assets中的位图在获取item时已经载入
								if(scrollingBitmap) {
									/**
									 * 如果存在图片加载库实现，则不载入
									 */
									setViewImage((ImageView)v, url, i);
								}
							}
						}catch(IndexOutOfBoundsException e) {
							MLog.i(TAG, e.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * -1 means no scroll state has been seen yet; onScroll uses it to load the visible images once
	 * before any scrolling.
	 */
	private int scrollState = -1;
	private int firstVisibleItem = 0;
	/**
	 * Stands in for the visible range until the first onScroll call replaces it.
	 */
	private int visibleItemCount = 15;
	private OnScrollBottomListener onScrollBottomListener;
	public void setOnScrollBottomListener(OnScrollBottomListener onScrollBottomListener) {
		this.onScrollBottomListener = onScrollBottomListener;
	}
	@Override
	public void onScroll(AbsListView view, int _firstVisibleItem, int _visibleItemCount, int totalItemCount) {
		
		/*当前状态下尚未加入ListView*/
		if(itemList.size() == 0)
			return;
		// Converts list positions to data indices; for example with 2 headers, first 1 and 10
		// visible, the header part in view (2 - 1 = 1) is removed, giving first 0 and 9 visible,
		// while first 5 becomes 3.
		if(headerViewCount > 0) {
			if(_firstVisibleItem < headerViewCount) {
				if(_visibleItemCount >= headerViewCount - _firstVisibleItem)
					_visibleItemCount -= headerViewCount - _firstVisibleItem;
				_firstVisibleItem = 0;
			}else {
				_firstVisibleItem -= headerViewCount;
			}
		}
		// The first onScroll after rows exist loads http images for the visible rows once, since
		// no scroll-state change has arrived yet to trigger it.
		if(-1 == scrollState ) {
			scrollState = 0;
			for(int i = _firstVisibleItem; i < _visibleItemCount + _firstVisibleItem; i++) {
				for(Item item : itemList) {
					if(item.position != i) continue;
					for(int to = 0; to < mTo.length; to++) {	//检索每个控件中迫切需要更新的资源
						View v = item.item.findViewById(mTo[to]);
						if(v instanceof ImageView) {
							/**
							 * 载入从网络或sdcard中获取的图片
							 */
							try {
								Object data = mData.get(i).get(mFrom[to]);
								if(data != null && data.toString().startsWith("http://")) {
									MLog.i(TAG, "setViewImage " + i + ", url: " + data.toString());
									setHttpImage((ImageView)v, data.toString(), i);
								}
							}catch(IndexOutOfBoundsException e) {
								MLog.e(TAG, e.toString());
							}
						}
					}
				}
			}
			
		}

		// Stored for onScrollStateChanged, which reloads images for this range when scrolling
		// stops.
		this.firstVisibleItem = _firstVisibleItem;
		this.visibleItemCount = _visibleItemCount;
	}
	
	 /**
     * <p>An array filter constrains the content of the array adapter with 
     * a prefix. Each item in the array that does not satisfy the constraint
     * is filtered out.</p>
     */
    private class SimpleFilter extends Filter {
    	
        /**
         * The snapshot is taken on first use; an empty prefix restores the whole snapshot, and
         * otherwise every mFrom value is split on spaces and matched per word, ignoring case, so
         * prefix "ma" matches "Super Mario".
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<Map<String, ?>>(mData);
            }

            if (prefix == null || prefix.length() == 0) {
                ArrayList<Map<String, ?>> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<Map<String, ?>> unfilteredValues = mUnfilteredData;
                int count = unfilteredValues.size();

                ArrayList<Map<String, ?>> newValues = new ArrayList<Map<String, ?>>(count);

                for (int i = 0; i < count; i++) {
                    Map<String, ?> h = unfilteredValues.get(i);
                    if (h != null) {

                        int len = mTo.length;

                        for (int j=0; j<len; j++) {
                            // Each mapped value is cast to String and split, so every mFrom key
                            // must hold a non-null String.
                            String str =  (String)h.get(mFrom[j]);

                            String[] words = str.split(" ");
                            int wordCount = words.length;

                            for (int k = 0; k < wordCount; k++) {
                                String word = words[k];

                                if (word.toLowerCase().startsWith(prefixString)) {
                                    newValues.add(h);
                                    // The break exits only the word loop, so a map whose values
                                    // match under two keys is added once for each key.
                                    break;
                                }
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            mData = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
    
	/**
	 * Callback type taking a current page number and a total page count.
	 */
	public interface OnScrollBottomListener {
		public void onScrolBottom(int mCurrentPage, int mTotalPage);
	}

	
}
