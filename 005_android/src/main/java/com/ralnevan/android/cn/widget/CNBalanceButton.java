/*
 * Renders a balance button as a bitmap that becomes the view's own background, and keeps it in
 * step with a balance fetched through a native social API request. initialize sizes the frame,
 * creates the bitmap, draws a placeholder and asks for the balance. update also runs when the
 * window regains focus or the bank dialog closes; it sends the request and redraws the bitmap with
 * the returned amount. Each redraw computes a 3:1 layout box, scales base pixel styles to it,
 * slices it into coin, currency-name and amount areas, then paints onto the same bitmap.
 */
package com.ralnevan.android.cn.widget;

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
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

public class CNBalanceButton extends BalanceButton {
    
    private final static String TAG = "CNBalanceButton";
    
    private static final int MIN_WIDTH = 148;
    private static final int MIN_HEIGHT = 50;
    private static final int ASPECT_RATIO = 3;
    /**
     * Width in pixels that the base sizes in drawImage are designed for; the scale factor is the
     * actual main-rect width divided by this value.
     */
    private static final int BASE_WIDTH = 148;
    private static final int BASE_HEIGHT = 46;
    
    /**
     * Copy of the frame made in initialize, so later changes to the caller's Rect do not affect
     * it; the bitmap size and all layout derive from it.
     */
    Rect mRect;
    /**
     * Drawing target reused by every redraw and returned by getImage; it is created in initialize,
     * so drawButton needs initialize to have run first.
     */
    Bitmap mBitmap;
    
    public CNBalanceButton(Context context) {
        super(context);
    }

    public CNBalanceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CNBalanceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize(Rect rect) {
        mRect = new Rect(rect);
        this.setFrame(mRect.left, mRect.top, mRect.right, mRect.bottom);
        this.setAlpha(229);

        // The bitmap matches the frame exactly, so the frame needs a positive width and height;
        // createBitmap rejects zero or negative sizes.
        mBitmap = Bitmap.createBitmap(mRect.width(), mRect.height(), Bitmap.Config.ARGB_8888);
        // Shows a placeholder until a successful balance reply replaces it.
        drawButton("---");
        update();

        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(param);

        // The bank UI can change the balance, so the button refreshes when that dialog is
        // dismissed.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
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
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Refreshes only on gaining focus, not on losing it.
        if (hasWindowFocus) {
            MLog.v(TAG, "update in onWindowFocusChanged");
            update();
        }
    }

    @Override
    public void update() {
        // The result arrives through the callback; only success redraws, and on error the previous
        // image is left as it was.
        getBalance(new OnGetBalanceComplete() {
            @Override
            public void onSuccess(Balance balance) {
                MLog.d(TAG, "getBalance is successed! balance=" + balance.balance + ", limitation=" + balance.limitation + ", state=" + balance.state);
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
     * Redraws the whole image in place, then installs it again as the background so the view shows
     * the new pixels.
     */
    private void drawButton(String balance) {
        Canvas canvas = new Canvas(mBitmap);
        drawImage(canvas, balance);

        this.setBackgroundDrawable(new BitmapDrawable(ActivityStorage.getInstance().getCurrent().getResources(), mBitmap));
    }

    /**
     * Base layout sizes in pixels for a button 148 px wide, scaled as a whole to the real size.
     */
    class Styles {
        public class Area {
            public float fontSize = 0;

            public float width = 0; // px;
            public float height = 0; // px;
            public RectF margin = new RectF(); // in px;

            public void scale(float gain) {
                fontSize *= gain;
                width *= gain;
                height *= gain;
                margin.top *= gain;
                margin.left *= gain;
                margin.bottom *= gain;
                margin.right *= gain;
            }
        }

        public Area textArea = new Area();
        public Area imageArea = new Area();
        public Area currencyArea = new Area();
        public Area balanceArea = new Area();

        public float cornerRadius;
        public int outlineWidth;

        /**
         * outlineWidth is an int, so the compound multiply truncates: 2 at gain 0.9 becomes 1, and
         * any gain below 0.5 gives 0.
         */
        public void scale(float gain) {
            textArea.scale(gain);
            imageArea.scale(gain);
            currencyArea.scale(gain);
            balanceArea.scale(gain);
            cornerRadius *= gain;
            outlineWidth *= gain;
        }
    }

    /**
     * Paints in a fixed order, background first, so the coin and text land on top of it; all area
     * rects are in bitmap coordinates because getMainRect starts at the origin.
     */
    private void drawImage(Canvas ca, String balance) {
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

        Rect rect = getMainRect(mRect);
        // Example: a 296x100 frame gives a main rect of 296x98 at top 1, so gain is 296 / 148 =
        // 2.0 and the text area becomes 170x80 px.
        float gain = (float)rect.width() / (float)BASE_WIDTH;
        styles.scale(gain);
    
        // Splits off the text column with its margins, 186 px at gain 2, and keeps the rest in tmp
        // for the coin. The next slices drop the right and bottom margins, then the left and top
        // ones, leaving textRect at (10,7)-(180,87).
        Rect textContainer[] = sliceHorizontal(rect, (int)Math.floor(styles.textArea.margin.left + styles.textArea.width + styles.textArea.margin.right)); 
        Rect tmp = textContainer[1];
        textContainer = sliceHorizontal(textContainer[0], (int)Math.floor(styles.textArea.margin.left + styles.textArea.width));
        textContainer = sliceVertical(textContainer[0], (int)Math.floor(styles.textArea.margin.top + styles.textArea.height));
    
        // Descent for the text
        textContainer = sliceHorizontal(textContainer[0], (int)Math.floor(styles.textArea.margin.left));
        textContainer = sliceVertical(textContainer[1], (int)Math.floor(styles.textArea.margin.top));
        Rect textRect = textContainer[1];
    
        // Takes the coin area from the left of the remaining column, cuts its height to top margin
        // plus width (width and height are equal), then drops the top margin, giving an 84x84
        // square at (186,7) for gain 2.
        Rect imageContainer[] = sliceHorizontal(tmp, (int)Math.floor(styles.imageArea.width));
        tmp = imageContainer[1];
        imageContainer = sliceVertical(imageContainer[0], (int)Math.floor(styles.imageArea.margin.top + styles.imageArea.width));

        // Descent for the image
        imageContainer = sliceVertical(imageContainer[0], (int)Math.floor(styles.imageArea.margin.top));
        Rect imageRect = imageContainer[1];
    
        // Splits the text area into the currency line plus its bottom margin and the amount area
        // below; at gain 2 the currency line is (10,7)-(180,37) and the amount area
        // (10,43)-(180,87).
        Rect currencyContainer[] = sliceVertical(textRect, (int)Math.floor(styles.currencyArea.height + styles.currencyArea.margin.bottom));
        tmp = currencyContainer[1];

        // Descent for the currency name
        currencyContainer = sliceVertical(currencyContainer[0], (int)Math.floor(styles.currencyArea.height));
        Rect currencyRect = currencyContainer[0];

        Rect balanceContainer = tmp;
    
        dFillRect(ca, rect, Color.BLACK);
        dFillRect(ca, textRect, Color.RED);
        dFillRect(ca, imageRect, Color.BLUE);
        dFillRect(ca, currencyRect, 0xFFFF6600);
        dFillRect(ca, balanceContainer, 0xFFFFCC00);
    
        // Draw background of the button.
        rect = mRect;
        // Only the frame's width and height are used, so the background covers the whole bitmap,
        // not just the 3:1 main rect.
        drawBackground(ca, rect, styles.cornerRadius, styles.outlineWidth);
    
        // Draw coin image.
        drawCoinImage(ca, imageRect);
    
        // Draw currency name.
        drawCurrencyName(ca, currencyRect, (int)styles.currencyArea.fontSize);

        // Draw currency amount.
        drawCurrencyAmount(ca, balanceContainer, (int)styles.balanceArea.fontSize, balance);
    }

    /**
     * Returns the largest 3:1 rect that fits in the input, centred, with coordinates from the
     * origin rather than the input's own left and top. Example: 300x120 gives 300x100 at top 10;
     * 200x50 gives 150x50 at left 25.
     */
    private Rect getMainRect(Rect input) {
        int h = input.height();
        int w = input.width();
        int mainWidth;
        int mainHeight;

        // calculates the mainArea's aspect ratio
        if (h * ASPECT_RATIO > w) {
            // Aspect ration is too big;
            mainHeight = w / ASPECT_RATIO;
            mainWidth = w;
        } else {
            mainHeight = h;
            mainWidth = h * ASPECT_RATIO;
        }

        Rect ret = new Rect();

        ret.top = (h - mainHeight) / 2;
        ret.left = (w - mainWidth) / 2;

        ret.bottom = ret.top + mainHeight;
        ret.right = ret.left + mainWidth;
        return ret;
    }

    private void setWidth(Rect rect, int width) {
        rect.right = rect.left + width;
    }

    private void addWidth(Rect rect, int add) {
        rect.right += add;
    }

    private void setHeight(Rect rect, int height) {
        rect.bottom = rect.top + height;
    }

    private void addHeight(Rect rect, int add) {
        rect.bottom += add;
    }

    /**
     * Cuts source along x and returns the cut piece first: a positive width takes pixels from the
     * left, a negative one from the right, and the remainder comes second. For (0,0)-(100,10) and
     * 30 the result is (0,0)-(30,10) and (30,0)-(100,10).
     */
    private Rect[] sliceHorizontal(Rect source, int width) {
        Rect r1 = new Rect(source);
        Rect r2 = new Rect(source);
        if (width < 0) {
            setWidth(r2, -width);
            addWidth(r1, width);
            r2.offset(r1.width(), 0);
        } else {
            setWidth(r2, width);
            r1.offset(width, 0);
            addWidth(r1, -width);
        }
        Rect[] ret = { r2, r1 };
        return ret;
    }

    /**
     * Same split along y: a positive height takes the top strip, a negative one the bottom strip,
     * and the strip comes first.
     */
    private Rect[] sliceVertical(Rect source, int height) {
        Rect r1 = new Rect(source);
        Rect r2 = new Rect(source);
        if (height < 0) {
            setHeight(r2, -height);
            addHeight(r1, height);
            r2.offset(0, r1.height());
        } else {
            setHeight(r2, height);
            r1.offset(0, height);
            addHeight(r1, -height);
        }
        Rect[] ret = { r2, r1 };
        return ret;
    }
    
    Bitmap mCoinBitmap = null;
    Rect mCoinBitmapRect = null;
    private static final String NAMESPACE = "Bank.Cn.Balance";
    String mCurrencyName;
    /**
     * Decodes the coin resource once and caches it with a source rect covering the whole image,
     * then scales it into r on every redraw.
     */
    private void drawCoinImage(Canvas ca, Rect r) {
        if (mCoinBitmap == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            mCoinBitmap = BitmapFactory.decodeResource(ActivityStorage.getInstance()
                    .getCurrent().getResources(), Platform.getInstance().getCoinWhiteId(),
                    opts);
            mCoinBitmapRect = new Rect(0, 0, mCoinBitmap.getWidth(),
                    mCoinBitmap.getHeight());
        }

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        ca.drawBitmap(mCoinBitmap, mCoinBitmapRect, r, p);
    }

    private void drawCurrencyName(Canvas ca, Rect r, int fontSize) {
        String name = getCurrencyName();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.create("DroidSansJapanese", Typeface.NORMAL));
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // A baseline at r.bottom minus the font's lowest extent keeps descenders inside r, so the
        // name sits on the bottom edge of its area.
        ca.drawText(name, r.left, r.bottom - metrics.bottom, paint);
    }

    private void drawCurrencyAmount(Canvas ca, Rect r, int fontSize, String amount) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(0xFFF7DA10);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.create("DroidSans-Bold", Typeface.BOLD));
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // metrics.top is negative, so this baseline puts the tallest glyph extent at r.top and the
        // amount hangs from the top of its area.
        ca.drawText(amount, r.left, r.top - metrics.top, paint);
    }

    // Debug helper for layout areas; the actual drawing is disabled.
    private void dFillRect(Canvas ca, Rect r, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAlpha(51);
    }

    private void drawBackground(Canvas ca, Rect r, float cornerRadius, int outlineWidth) {
        // The bitmap is reused across redraws, so clearing it first removes the old amount before
        // drawing again.
        ca.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // transparent the color
        GradientDrawable mGradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                        0xFF2359AF, 0xFF1D3760 });
        mGradient.setCornerRadius(cornerRadius);
        mGradient.setStroke(outlineWidth, 0xFF000A15);

        Rect rc = new Rect(0, 0, r.width(), r.height());
        mGradient.setBounds(rc);
        mGradient.setAlpha(229);
        mGradient.draw(ca);
    }

    public static class Balance {
        public String state;
        public int limitation;
        public int balance;

        public static Balance createFromJson(JSONObject json) {
            Balance balance = new Balance();
            balance.setFromJson(json);
            return balance;
        }

        /**
         * Missing keys do not throw: the opt methods yield an empty state and 0 for both numbers.
         */
        public void setFromJson(JSONObject json) {
            state = json.optString("state");
            limitation = json.optInt("limitation");
            balance = json.optInt("balance");
        }
    }

    public interface OnGetBalanceComplete {
        public void onSuccess(Balance balance);

        public void onError(com.ralnevan.android.Error error);
    }

    private void getBalance(final OnGetBalanceComplete onComplete) {
        // The callback is stored under a numeric id, which is sent as a string in request_id
        // together with the namespace and the method's ordinal.
        int registry = CallbackRegistry.getInstance().push(onComplete);
        try {
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(registry));
            json.put("namespace", NAMESPACE);
            json.put("method", JNIProxy.SocialAPIs.BANK_CN_BALANCE_GET_BALANCE.ordinal());
            MLog.v(TAG, "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            // Errors while building or sending are only logged; onComplete is not invoked from
            // this method.
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Loads the localized currency label once and returns the cached string afterwards; a null
     * result is not cached, so the lookup repeats next time.
     */
    private String getCurrencyName() {
        if (mCurrencyName != null) {
            return mCurrencyName;
        }
        mCurrencyName = RalnevanResource.getInstance().getString("mbga_CNBalanceButton_MCoin");
        return mCurrencyName;
    }
}
