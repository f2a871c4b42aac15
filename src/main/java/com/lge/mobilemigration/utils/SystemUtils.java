/*
 * Groups static helpers for screen-unit conversion, date formatting, account, locale and carrier
 * checks, system property reads through reflection, drawable rendering and split APK detection.
 * Most methods keep no state and read the Context, Build or Locale fresh on each call. The phone
 * image pair is the exception: initialPhoneImageSize measures one image and stores its height and
 * a second image's margins, in dp, in static fields, and setGradationProgress later turns a 0 to
 * 100 progress into a top margin from those stored values, so it must run after initialization.
 * isTablet and isOperator both read values through getSystemProperty, and hasMultipleAPK relies on
 * getSplitCodePaths.
 */
package com.lge.mobilemigration.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * System Utility Help Class <br>
 */
public class SystemUtils {
	public static final int KOREA_MCC = 450;
	/**
	 * Baseline density in dpi, where one dp equals one pixel; densityDpi divided by it gives the
	 * scale factor.
	 */
	private static final float DISPLAY_METERICS = 160.f;
	private static final String CHARACTERISTICS_PROPERTY = "ro.build.characteristics";
	private static final String TABLET_PROPERTY_VALUE = "tablet";

	/**
	 * Covert Dp to Pixels <br>
	 *
	 * @param dp
	 * @param context
	 * @return Pixels
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// The float divisor keeps the division fractional; for example, at densityDpi 480 the
		// scale is 3, so 10 dp becomes 30 px.
		float px = dp * (metrics.densityDpi / DISPLAY_METERICS);
		return px;
	}

	/**
	 * Covert Pixels to dp <br>
	 *
	 * @param px
	 * @param context
	 * @return dp
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of convertDpToPixel; at densityDpi 480, 90 px becomes 30 dp.
		float dp = px / (metrics.densityDpi / DISPLAY_METERICS);

		return dp;
	}

	/**
	 * get current work time <br>
	 *
	 * @return String format
	 */
	public static String getCurrentWorkTime(String dateFormat) {
		long d=System.currentTimeMillis();
		Date date = new Date(d);
		// The pattern is formatted with the default locale, so month and day names follow the
		// device language.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat,
				Locale.getDefault());
		return sdf.format(date);
	}

	/**
	 * Joins the names of all accounts of the given type with commas, or returns null when there
	 * are none.
	 */
	public static String getAccountName(Context context, String type) {
		StringBuilder acctNameBuilder = new StringBuilder();

		AccountManager accMgr = AccountManager.get(context);

		Account[] accounts = accMgr.getAccountsByType(type);

		String DELIMITER = ",";
		for (Account account : accounts) {
			acctNameBuilder.append(account.name).append(DELIMITER);
		}
		String acctNames = acctNameBuilder.toString();
		if (!acctNames.equals("")) {
			// Drops the trailing delimiter; for accounts "a" and "b" the builder holds "a,b," and
			// the result is "a,b".
			String result = acctNames.substring(0, acctNames.length() - 1);
			return result;
		}
		return null;
	}

	/**
	 * Replaces each digit with the default locale's form of that digit and leaves other characters
	 * as they are.
	 */
	public static String decimalNumberLocalization(String _text) {
		char[] NumberInput = _text.toCharArray();
		char[] Localized = new char[_text.length()];

		try {
			for (int outCnt = 0, inCnt = 0, j = NumberInput.length; outCnt < j; outCnt++) {
				char input = NumberInput[outCnt];

				if (Character.isDigit(input)) {
					// Formats the single digit value with %d in the default locale and keeps its
					// first character, so the output has the same length as the input.
					input = String.format(Locale.getDefault(), "%d", Character.getNumericValue(input)).charAt(0);
				}
				Localized[inCnt++] = input;
			}
			_text = new String(Localized);
		} catch (Exception e) {
			// On any failure the input string is returned unchanged.
			MMLog.e("fail to Localize Numbers ==> " + e.getMessage());
		}

		return _text;
	}

	/**
	 * Get the system properties<br>
	 *
	 * @param propertyName
	 *            Property Name<br>
	 * @return property Value<br>
	 */
	public static String getSystemProperty(String propertyName) {
		String response = null;
		try {

			// android.os.SystemProperties is not public SDK API, so its static get(String) method
			// is looked up and invoked through reflection.
			Class<?> SystemProperties = Class
					.forName("android.os.SystemProperties");

			// Parameters Types
			Class<?>[] paramTypes = { String.class };

			Method get = SystemProperties.getDeclaredMethod("get", paramTypes);

			// Parameters
			Object[] params = { propertyName };
			if (get != null){
				response = (String) get.invoke(null, params);
			}else{
				response = "";
			}
		} catch (Exception e) {
			// Any reflection failure makes the method return the property name itself instead of a
			// value.
			response = propertyName;
		}

		return response;
	}

	/**
	 * Should check this device is TABLET.<br>
	 * <br>
	 *
	 * @return true, If this device is TABLET.
	 */
	public static boolean isTablet() {
		String property = getSystemProperty(CHARACTERISTICS_PROPERTY);

		if (TABLET_PROPERTY_VALUE.equals(property)) {
			return true;
		}
		return false;
	}

	/**
	 * Check the operator.<br>
	 *
	 * @param target operator name to use in if statement. not case sensitive.<br>
	 * @return
	 */
	public static boolean isOperator(String target) {
		// Reads the vendor operator property when the manufacturer is LGE and either the platform
		// type is "lamplite" or the SDK is Pie or later, and the plain build property otherwise; a
		// null target always gives false.
		if ( target != null && target.equalsIgnoreCase(getSystemProperty(("LGE".equalsIgnoreCase(Build.MANUFACTURER) && ("lamplite".equals(getSystemProperty("ro.vendor.lge.platform.type")) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P))?
			   "ro.vendor.lge.build.target_operator" : "ro.build.target_operator"))) {
			return true;
		}
		return false;
	}

	/**
	   * Check the mobile country code<br>
	   *
	   * @param context Context<br>
	   * @param CountryCode Mobile country code
	   * @return boolean
	   */
	public static boolean isCountry(Context context, int CountryCode) {
		boolean bCountry = false;
		// A zero country code or a null context gives false without reading the configuration.
		if (context != null && CountryCode != 0) {
			int country = context.getResources().getConfiguration().mcc;
			MMLog.d("country : " + country);
			if (country == CountryCode) {
				bCountry = true;
			}
		}
		return bCountry;
	}
	
	/**
   * Check the country code of the current locale<br>
   *
   * @param context Context<br>
   *
   * @param countryCode Country code, not case sensitive<br>
   *
   * @return boolean
   */
   public static boolean isCountry(Context context, String countryCode) {
       boolean bCountry = false;
       // Compares against the locale's two-letter region, so "kr" and "KR" both match a Korean
       // locale.
       if (context != null && countryCode != null) {
           String country = context.getResources().getConfiguration().locale.getCountry();
           MMLog.d("country : " + country);
           if (countryCode.equalsIgnoreCase(country)) {
               bCountry = true;
           }
       }
       return bCountry;
   }

	/**
	 * Check the country KOREA <br>
	 * 
	 * @param context Context<br>
	 * @return boolean
	 */
	public static boolean isCountryKorea(Context context) {
		// True when either the SIM or network country code is 450 or the locale region is "KR".
		return isCountry(context, KOREA_MCC) || isCountry(context, Locale.KOREA.getCountry());
	}

	/**
	 * Get the line 1 phone number<br>
	 * 
	 * @param ctx
	 *            1st Param : Context<br>
	 * @return String
	 */
	public static String getPhoneNumber(Context ctx) {
		String line1Number = null;

		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

		boolean hasPermission = PermissionUtil.hasPermissions(ctx);
		if (hasPermission) {
			line1Number = tm.getLine1Number();
			return line1Number;
		}else {
			MMLog.e("permission error");
		}

		return line1Number;
	}

	// Return "lg_device_name" if exist in the system, else "MODEL".
	public static String getDeviceNameOrModelName(Context context) {
		// get name from lg_device_name
		String deviceName = Settings.System.getString(context.getContentResolver(),
			        "lg_device_name");
		// A setting that is blank after trimming also falls back to Build.MODEL.
		if (deviceName != null && deviceName.trim().length() >= 1) {
		    return deviceName;
		}
		return Build.MODEL;
	}

	/**
	 * Phone image height in dp, stored by initialPhoneImageSize and read by setGradationProgress;
	 * it stays 0 until initialization runs.
	 */
	private static float sPhoneHeight;
	private static int sGradationMarginTop;
	private static int sGradationMarginBottom;

	/**
	 * Measures baseImg at the screen width minus its horizontal margins with an unbounded height,
	 * then stores that height and gradationImg's vertical margins converted to dp.
	 */
	public static void initialPhoneImageSize(Context context, ImageView baseImg, ImageView gradationImg) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) baseImg.getLayoutParams();
		int right = lp.rightMargin;
		int left = lp.leftMargin;
		int measureWidth = metrics.widthPixels - (right + left);
		// An UNSPECIFIED spec lets the image choose its own height for the exact width, which
		// keeps its aspect ratio.
		int measureHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		baseImg.measure(View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY), measureHeight);
		sPhoneHeight = baseImg.getMeasuredHeight();
		sPhoneHeight = convertPixelsToDp(sPhoneHeight, context);
		MMLog.i("EmptyPhoneImage Height dp = " + sPhoneHeight);

		ViewGroup.MarginLayoutParams gradationLayoutParam = (ViewGroup.MarginLayoutParams) gradationImg.getLayoutParams();
		sGradationMarginTop = gradationLayoutParam.topMargin;
		sGradationMarginBottom = gradationLayoutParam.bottomMargin;
		sGradationMarginTop = (int) convertPixelsToDp(sGradationMarginTop, context);
		sGradationMarginBottom = (int) convertPixelsToDp(sGradationMarginBottom, context);
		MMLog.i("Gradation Image Top margin dp = " + sGradationMarginTop);
		MMLog.i("Gradation Image Bottom margin dp = " + sGradationMarginBottom);
	}

	/**
	 * Set Position of gradation image to progress<br>
	 *
	 * @param context
	 * @param view
	 * @param progress between 0 to 100
	 * @param isReverseDirection
	 */
	public static void setGradationProgress(Context context, ImageView view, int progress, boolean isReverseDirection) {
		int tmpProgress;
		float marginValue;
		if (!isReverseDirection) {
			// By default progress moves the image upward: 0 puts it at the bottom of the range and
			// 100 at the top margin.
			tmpProgress = 100 - progress;
		} else {
			tmpProgress = progress;
		}
		// Example with height 400 dp, margins 20 and 30, progress 40 not reversed: tmpProgress 60
		// gives 20 + 350 * 60 * 0.01 = 230 dp, which is 690 px at density 480.
		marginValue = sGradationMarginTop
				+ (float) ((sPhoneHeight - (sGradationMarginTop + sGradationMarginBottom)) * tmpProgress * 0.01);
		marginValue = SystemUtils.convertDpToPixel(marginValue, context);
		// The view's layout params must be RelativeLayout.LayoutParams, or the cast throws
		// ClassCastException.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.topMargin = (int) marginValue;
		view.setLayoutParams(params);
	}

	/**
	 * Set Position of gradation image to progress<br>
	 *
	 * @param context
	 * @param view
	 * @param progress between 0 to 100
	 */
	public static void setGradationProgress(Context context, ImageView view, int progress) {
		setGradationProgress(context, view, progress, false);
	}

	/**
	 * Checks the default locale's language for "ar" or "fa" only.
	 */
	public static boolean isRTLLanguage() {
		return "ar".equals(Locale.getDefault().getLanguage())
			   || "fa".equals(Locale.getDefault().getLanguage());
	}

	public static boolean isEnglishDigitRTLLanguage() {
		return "iw".equals(Locale.getDefault().getLanguage())
			   || "ku".equals(Locale.getDefault().getLanguage());
	}

	public static boolean isArabicLanguage(String language) {
		// Accepts all four codes that the two locale checks above use between them.
		if ("ar".equals(language) || "iw".equals(language) || "fa".equals(language) || "ku".equals(language)) {
			return true;
		}
		return false;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable that has a bitmap returns that same bitmap object, so changes to the
		// result also affect the drawable.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if(bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap = null;
		// Drawables with no intrinsic size, such as plain colors, report -1, so a 1x1 bitmap is
		// used instead.
		if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0){
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// Sets the drawable's bounds to the canvas size, which stays set on the drawable after the
		// call.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * True only when at least one split path exists and the SDK is Lollipop or later. Below
	 * Lollipop this always returns false.
	 */
	public static boolean hasMultipleAPK(Context ctx, String pkgName){

		String[] apkPaths = null;
		boolean hasMultipleApk = false;

		apkPaths = getSplitCodePaths(ctx, pkgName);
		if(apkPaths != null){

			if(apkPaths.length >= 1){
				hasMultipleApk = true;
			}else{
				hasMultipleApk = false;
			}
			MMLog.d(pkgName + " : apk size -> "+apkPaths.length);
		}else{
			hasMultipleApk = false;
		}
		if(hasMultipleApk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			return hasMultipleApk;
		}else{
			return false;
		}
	}
	/**
	 * Returns the split APK paths of an installed package through the hidden
	 * ApplicationInfo.getSplitCodePaths method, or null when the package is missing or the call
	 * fails.
	 */
	public static String[] getSplitCodePaths(Context ctx, String pkgName){
		String[] apkPaths = null;
		PackageManager pm = ctx.getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo = pm.getApplicationInfo(pkgName, 0);
			// hidden API, looked up by reflection
			Method method = appInfo.getClass().getDeclaredMethod("getSplitCodePaths");
			if (method != null) {
				apkPaths = (String[]) method.invoke(appInfo);
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return apkPaths;
	}

}
