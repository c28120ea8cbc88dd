/*
 * Renders a balance button into an offscreen bitmap and installs it as the view's background.
 * initialize must run first: it fixes the frame, allocates the bitmap, draws a "---" placeholder
 * and calls update. update sends a social API request through JNIProxy with a callback held in
 * CallbackRegistry, and a successful reply redraws the button with the balance. drawImage fits a
 * 3:1 box inside the bitmap, scales base-size styles to it, cuts it into text, coin, currency and
 * amount rectangles, then paints each part. Clicking opens the bank UI and refreshes the balance
 * when it closes.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Platform;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * Restyled BalanceButton class
 */
public class JPBalanceButton extends BalanceButton {
  private static final String TAG = "JPBalanceButton";

  private static final int MIN_WIDTH = 148;
  private static final int MIN_HEIGHT = 50;

  /**
   * Width-to-height ratio of the drawing box computed by getMainRect.
   */
  private static final int ASPECT_RATIO = 3;

  /**
   * Width at which the style sizes set in drawImage apply unscaled.
   */
  private static final int BASE_WIDTH = 148;
  private static final int BASE_HEIGHT = 46;

  /**
   * Copy of the frame rectangle passed to initialize; its width and height fix the bitmap size.
   */
  Rect mRect;
  Bitmap mBitmap;

  public JPBalanceButton(Context context) {
    super(context);
  }

  public JPBalanceButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public JPBalanceButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void initialize(Rect rect) {
    mRect = new Rect(rect);
    setFrame(mRect.left, mRect.top, mRect.right, mRect.bottom);

    this.setAlpha(0xE5);

    // Allocated only here, so every later redraw paints into a bitmap of the size given to
    // initialize.
    mBitmap = Bitmap.createBitmap(mRect.width(), mRect.height(), Bitmap.Config.ARGB_8888);

    // The placeholder stays visible until a balance request succeeds.
    drawButton("---");

    update();

    setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

    this.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reloads the balance after the bank dialog is dismissed, so the amount shown matches any
        // change made there.
        Service.showBankUi(new Service.OnDialogComplete() {
          @Override
          public void onDismiss() {
            update();
          }
        });
      }
    });
  }
  
  @Override
  public void update() {
    // make social api call
    // treat response json and update balance
    getBalance(new OnGetBalanceComplete() {
      @Override
      public void onSuccess(Balance balance) {
        MLog.d(TAG, "getBalance is successed! balance=" + balance.balance + ", limitation=" +
            balance.limitation + ", state=" + balance.state);

        drawButton(Integer.toString(balance.balance));
      }

      @Override
      public void onError(com.ralnevan.android.Error error) {
        MLog.e(TAG, "getBalance error:" + error.toString());
      }
    });
  }

  @Override
  public Bitmap getImage() {
    return mBitmap;
  }

  /**
   * Repaints the shared bitmap, then wraps it in a new BitmapDrawable and sets that as the
   * background.
   */
  private void drawButton(String balance) {
    Canvas canvas = new Canvas(mBitmap);

    drawImage(canvas, balance);

    this.setBackgroundDrawable(new BitmapDrawable(ActivityStorage.getInstance().getCurrent()
        .getResources(), mBitmap));
  }

  class Styles {
    public class Area {
      public float fontSize = 0;
      public float width = 0;
      public float height = 0;
      public RectF margin = new RectF();

      /**
       * Multiplies every size and margin by the same factor, so proportions stay as set at base
       * width.
       */
      public void scale(float scale) {
        fontSize *= scale;
        width *= scale;
        height *= scale;
        margin.top *= scale;
        margin.left *= scale;
        margin.bottom *= scale;
        margin.right *= scale;
      }
    }

    public Area textArea = new Area();
    public Area imageArea = new Area();
    public Area currencyArea = new Area();
    public Area balanceArea = new Area();

    public float cornerRadius;
    public int outlineWidth;

    public void scale(float scale) {
      textArea.scale(scale);
      imageArea.scale(scale);
      currencyArea.scale(scale);
      balanceArea.scale(scale);

      cornerRadius *= scale;
      // outlineWidth is an int, so the compound assignment truncates; for example, 2 scaled by 1.4
      // gives 2.
      outlineWidth *= scale;

    }
  }

  private void drawImage(Canvas canvas, String balance) {
    Styles styles = new Styles();

    styles.textArea.width = 85;
    styles.textArea.height = 40;
    styles.textArea.margin.left = 5;
    styles.textArea.margin.bottom = 2;
    styles.textArea.margin.right = 3;
    styles.textArea.margin.top = 3;

    styles.imageArea.width = 42;
    styles.imageArea.height = 42;
    styles.imageArea.margin.top = 3;
    styles.imageArea.margin.right = 5;
    styles.imageArea.margin.bottom = 1;

    styles.currencyArea.height = 15;
    styles.currencyArea.margin.bottom = 3;
    styles.currencyArea.fontSize = 8;

    styles.balanceArea.fontSize = 11;

    styles.cornerRadius = 6;
    styles.outlineWidth = 2;

    Rect mainRect = getMainRect(mRect);
    // For example, a 296-pixel-wide box gives a ratio of 2.0, so the text area becomes 170 wide
    // and the balance font 22.
    float sizeRatio = mainRect.width() / (float)BASE_WIDTH;

    styles.scale(sizeRatio);

    Rect[] slices;
    Rect rem;

    // divide mainRect
    slices = sliceHorizontal(mainRect,
        (int) Math.floor(styles.textArea.margin.left + styles.textArea.width + styles.textArea.margin.right));
    rem = slices[1];
    slices = sliceHorizontal(slices[0], (int) Math.floor(styles.textArea.margin.left + styles.textArea.width));
    slices = sliceVertical(slices[0], (int) Math.floor(styles.textArea.margin.top + styles.textArea.height));
    slices = sliceHorizontal(slices[0], (int) Math.floor(styles.textArea.margin.left));
    slices = sliceVertical(slices[1], (int) Math.floor(styles.textArea.margin.top));
    Rect textRect = slices[1];

    // The image column starts where the text column ends (x 93 at base size), takes 42 pixels of
    // width, and then drops the top margin, giving y 3–45.
    slices = sliceHorizontal(rem, (int) Math.floor(styles.imageArea.width));
    rem = slices[1];
    slices = sliceVertical(slices[0], (int) Math.floor(styles.imageArea.margin.top + styles.imageArea.width));
    slices = sliceVertical(slices[0], (int) Math.floor(styles.imageArea.margin.top));
    Rect imageRect = slices[1];

    // Splits textRect top to bottom: currency label first, then its bottom margin, and the
    // remainder goes to the amount. At base size that is y 3–18 for the label and y 21–43 for the
    // amount.
    slices = sliceVertical(textRect,
        (int) Math.floor(styles.currencyArea.height + styles.currencyArea.margin.bottom));
    rem = slices[1];
    slices = sliceVertical(slices[0], (int) Math.floor(styles.currencyArea.height));
    Rect currencyRect = slices[0];

    Rect balanceRect = rem;

    // DEBUG
    dFillRect(canvas, mainRect, 0xff000000);
    dFillRect(canvas, textRect, 0xffff0000);
    dFillRect(canvas, imageRect, 0xff0000ff);
    dFillRect(canvas, currencyRect, 0xffff6600);
    dFillRect(canvas, balanceRect, 0xffffcc00);

    // The background is bounded by mRect, not mainRect, so it covers more than the scaled content
    // box.
    drawBackground(canvas, mRect, styles.cornerRadius, styles.outlineWidth);

    drawCoinImage(canvas, imageRect);

    drawCurrencyName(canvas, currencyRect, (int) styles.currencyArea.fontSize);

    drawCurrencyAmount(canvas, balanceRect, (int) styles.balanceArea.fontSize, balance);
  }

  /**
   * Returns the largest 3:1 box centred in a rectangle of rect's size, with coordinates relative
   * to the bitmap origin. For example, 300×60 gives 180×60 at left 60, and 300×120 gives 300×100
   * at top 10.
   */
  private Rect getMainRect(Rect rect) {
    int height = rect.height();
    int width = rect.width();
    int mainRectHeight;
    int mainRectWidth;

    if (height * ASPECT_RATIO > width) {
      mainRectHeight = width / ASPECT_RATIO;
      mainRectWidth = width;
    } else {
      mainRectHeight = height;
      mainRectWidth = height * ASPECT_RATIO;
    }

    Rect mainRect = new Rect();
    mainRect.top = (height - mainRectHeight) / 2;
    mainRect.left = (width - mainRectWidth) / 2;
    mainRect.bottom = mainRect.top + mainRectHeight;
    mainRect.right = mainRect.left + mainRectWidth;

    return mainRect;
  }

  private void setWidth(Rect rect, int width) {
    rect.right = rect.left + width;
  }

  private void addWidth(Rect rect, int width) {
    rect.right += width;
  }

  private void setHeight(Rect rect, int height) {
    rect.bottom = rect.top + height;
  }

  private void addHeight(Rect rect, int height) {
    rect.bottom += height;
  }

  /**
   * Returns {sliced, rest}. A positive width cuts from the left edge and a negative width cuts
   * from the right. For src x 0–100, a width of 30 gives 0–30 and 30–100, while a width of −30
   * gives 70–100 and 0–70.
   */
  private Rect[] sliceHorizontal(Rect src, int width) {
    Rect rest = new Rect(src);
    Rect sliced = new Rect(src);
    if (width < 0) {
      setWidth(sliced, -width);
      addWidth(rest, width);
      sliced.offset(rest.width(), 0);
    } else {
      setWidth(sliced, width);
      rest.offset(width, 0);
      addWidth(rest, -width);
    }
    Rect ret[] = {sliced, rest};
    return ret;
  }

  /**
   * Same as sliceHorizontal on the vertical axis: a positive height cuts from the top and a
   * negative height cuts from the bottom.
   */
  private Rect[] sliceVertical(Rect src, int height) {
    Rect rest = new Rect(src);
    Rect sliced = new Rect(src);
    if (height < 0) {
      setHeight(sliced, -height);
      addHeight(rest, height);
      sliced.offset(0, rest.height());
    } else {
      setHeight(sliced, height);
      rest.offset(0, height);
      addHeight(rest, -height);
    }
    Rect ret[] = {sliced, rest};
    return ret;
  }

  /**
   * Decoded on the first draw and reused on later redraws. mCoinBitmapRect covers the whole source
   * image so it scales into the target rect.
   */
  Bitmap mCoinBitmap = null;
  Rect mCoinBitmapRect = null;

  private void drawCoinImage(Canvas canvas, Rect rect) {
    if (mCoinBitmap == null) {
      BitmapFactory.Options opts = new BitmapFactory.Options();
      mCoinBitmap = BitmapFactory.decodeResource(ActivityStorage.getInstance().getCurrent()
          .getResources(), Platform.getInstance().getCoinWhiteId(), opts);
      mCoinBitmapRect = new Rect(0, 0, mCoinBitmap.getWidth(), mCoinBitmap.getHeight());
    }
    Paint paint = new Paint(
        android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG
            | android.graphics.Paint.DITHER_FLAG);
    canvas.drawBitmap(mCoinBitmap, mCoinBitmapRect, rect, paint);
  }

  String mCurrencyName;
  private static final String NAMESPACE = "Bank.Jp.Balance";

  private void drawCurrencyName(Canvas canvas, Rect rect, int fontSize) {
    final String txt = getCurrencyName();
    Paint textPaint = new Paint(
        android.graphics.Paint.SUBPIXEL_TEXT_FLAG | android.graphics.Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(fontSize);
    textPaint.setTypeface(Typeface.create("DroidSansJapanese", Typeface.NORMAL));

    Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();

    int x = rect.left;
    // Puts the baseline so the text's lowest extent (metrics.bottom) sits on the rect's bottom
    // edge.
    int y = rect.bottom - metrics.bottom;

    canvas.drawText(txt, x, y, textPaint);
  }

  private void drawCurrencyAmount(Canvas canvas, Rect rect, int fontSize, String balance) {
    final String txt = balance;
    Paint textPaint = new Paint(
        android.graphics.Paint.SUBPIXEL_TEXT_FLAG | android.graphics.Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(0xfff7da10);
    textPaint.setTextSize(fontSize);
    textPaint.setTypeface(Typeface.create("DroidSans-Bold", Typeface.BOLD));

    Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();

    int x = rect.left;
    // metrics.top is negative, so subtracting it moves the baseline down until the tallest glyphs
    // touch rect.top.
    int y = rect.top - metrics.top;

    canvas.drawText(txt, x, y, textPaint);
  }

  private void dFillRect(Canvas canvas, Rect rect, int color) {
    Paint pnt = new Paint();
    pnt.setColor(color);
    pnt.setAlpha(0x33);
  }

  private void drawBackground(Canvas canvas, Rect rect, float cornerRadius, int outlineWidth) {
    // Clears the whole bitmap first so text from the previous balance does not show through the
    // translucent gradient.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

    GradientDrawable gradDraw = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xff2359af, 0xff1d3760});
    gradDraw.setCornerRadius(cornerRadius);
    gradDraw.setStroke(outlineWidth, 0xff000a15);
    gradDraw.setBounds(rect);

    gradDraw.setAlpha(0xE5);
    gradDraw.draw(canvas);
  }

  public static class Balance {
    public String state;
    public int limitation;
    public int balance;

    public static Balance createFromJson(JSONObject json) {
      Balance ret = new Balance();
      ret.setFromJson(json);
      return ret;
    }

    /**
     * Missing keys fall back to org.json's defaults: an empty string for state and 0 for the
     * numbers.
     */
    public void setFromJson(JSONObject json) {
      this.state = json.optString("state");
      this.limitation = json.optInt("limitation");
      this.balance = json.optInt("balance");
    }
  }

  public interface OnGetBalanceComplete {
    void onSuccess(final Balance balance);

    void onError(com.ralnevan.android.Error error);
  }

  /**
   * Registers onComplete under a request id, then sends a JSON request naming the namespace and
   * method through JNIProxy. Any exception while building or sending is only logged, and
   * onComplete is not called from here.
   */
  private void getBalance(final OnGetBalanceComplete onComplete) {
    final int reqId = CallbackRegistry.getInstance().push(onComplete);

    try {
      JSONObject actionObj = new JSONObject();

      /* request_id identifies the callback registered above. */
      actionObj.put("request_id", Integer.toString(reqId));

      actionObj.put("namespace", NAMESPACE);

      /* this method value maps to the numeric constant. */
      actionObj.put("method", JNIProxy.SocialAPIs.BANK_JP_BALANCE_GET_BALANCE.ordinal());

      MLog.v(TAG, "sending social api request:" + actionObj.toString());

      JNIProxy.sendSocialAPIRequest(actionObj.toString());
    } catch (Exception e) {
      MLog.e(TAG, "json serialize error:", e);
    }
  }

  /**
   * Returns a fixed label and caches it in mCurrencyName on the first call.
   */
  private String getCurrencyName() {
    if (mCurrencyName != null) return mCurrencyName;
    mCurrencyName = "コイン";
    return mCurrencyName;
  }

}
