/*
 * Shows one reused popup near the top of the current activity's window after login. It holds an
 * icon picked by account type and region, plus the user name partly masked and followed by a
 * welcome string from resources. The class is a holder-based singleton, and the PopupWindow and
 * its views are inflated on the first show and then reused. Each show recycles the previous icon
 * bitmap, sets a new one and restarts a 2-second dismiss timer, so repeated calls keep a single
 * popup up longer instead of stacking.
 */
package com.evvenia.gup.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvenia.gup.utils.UIUtils;
import com.ztgame.mobileappsdk.common.IZTLibBase;
import com.ztgame.mobileappsdk.common.ResourceUtil;
import com.ztgame.mobileappsdk.common.ZTGiantTools;
import com.ztgame.mobileappsdk.utils.DipUtils;

public class GiantToast {
	/**
	 * 游客
	 */
	private static final int TYPE_GEUST = 0;
	/**
	 * 行者账号
	 */
	private static final int TYPE_PASSPORT = 1;
	/**
	 * 手机账号
	 */
	private static final int TYPE_MOBILE = 2;

	/**
	 * Built once in initToast and not set back to null by dismiss, so later shows reuse these
	 * views even when a different Context is passed.
	 */
	private PopupWindow toast;

	/**
	 * Only the most recent icon is kept; showToast recycles it before picking the next one.
	 */
	private Bitmap toastBitmap;
	/*
	 * 隐藏Toast的消息
	 */
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			if (toast != null)
				dismiss();
		}
	};

	private ImageView evvenia_gup_toast_img;
	private TextView evvenia_gup_toast_txt;

	/**
	 * Nested holder: the JVM creates INSTANCE once, the first time getInstance reads
	 * SingletonHolder.
	 */
	private static class SingletonHolder {
		private static GiantToast INSTANCE = new GiantToast();
	}

	public static GiantToast getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Views are found by resource name through ResourceUtil at runtime. setFocusable(false) below
	 * overrides the true passed to the PopupWindow constructor.
	 */
	private void initToast(Context context) {
		if (toast == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(ResourceUtil.getLayoutId(context, "evvenia_gup_enter_game_toast"),
					null);
			evvenia_gup_toast_img = view
					.findViewById(ResourceUtil.getId(context, "evvenia_gup_toast_img"));
			evvenia_gup_toast_txt = view.findViewById(ResourceUtil.getId(context, "evvenia_gup_toast_txt"));
			// 创建toast
			toast = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, true);
			toast.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			toast.setOutsideTouchable(false);
			toast.setFocusable(false);
		}
	}

	private void showToast(Context context, CharSequence text, int type, boolean isQr) {

		// Recycles the old bitmap before any new one is assigned, so a type with no branch below
		// ends up with no icon rather than the stale one.
		if (toastBitmap != null) {
			toastBitmap.recycle();
			toastBitmap = null;
		}
		initToast(context);
		// The overseas branch handles codes 0, 1, 5, 6, 9, 10 and 20, and the domestic branch
		// handles 0–7 except 3 and 4 abroad, plus 9, 10, 12, 17, 19 and 20. Any other code leaves
		// toastBitmap null, and setImageBitmap(null) then shows no icon. For example, TYPE_MOBILE
		// (2) gets no icon overseas.
		if (ZTGiantTools.isOverseas()) {
			if (type == TYPE_PASSPORT) {
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_abroadgup_image_e_s"),
						100, 100);
			} else if (type == TYPE_GEUST) {
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_abroadgup_image_g_s"),
						100, 100);
			} else if (type == 5) { // 谷歌
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_abroadgup_image_gp_s"),
						100, 100);
			} else if (type == 6) { // fb
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_abroadgup_image_f_s"),
						100, 100);
			} else if (type == 9) { // tw
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_abroadgup_image_t_s"),
						100, 100);
			} else if (type == 10) { // line
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_abroadgup_image_l_s"),
						100, 100);
			} else if (type == 20) { // taptap
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_abroadgup_image_tap_s"),
						100, 100);
			}
		} else {
			if (type == TYPE_PASSPORT) {
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_giantsmell_nor"),
						100, 100);
			} else if (type == TYPE_MOBILE) {
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_phone_nor"),
						100, 100);
			} else if (type == TYPE_GEUST) {
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_uesr_nor"),
						100, 100);
			} else if (type == 3) { // 微信
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_wechat_icon_nor"),
						100, 100);
			} else if (type == 4) { // QQ
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_qq_icon_nor"),
						100, 100);
			} else if (type == 5) { // 谷歌
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_google_icon_nor"),
						100, 100);
			} else if (type == 6) { // fb
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_facebook_icon_nor"),
						100, 100);
			} else if (type == 7) { // 微博
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_weibo_icon_nor"),
						100, 100);
			} else if (type == 9) { // tw
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_twitter_icon_nor"),
						100, 100);
			} else if (type == 10) { // line
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_line_icon_nor"),
						100, 100);
			} else if (type == 12) { // tik tok
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_tik_icon_nor"),
						100, 100);
			} else if (type == 17) { // 企业微信
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_qw_icon_nor"),
						100, 100);
			} else if (type == 19) { // feishu 飞书
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_feishu_icon_nor"),
						100, 100);
			} else if (type == 20) { // taptap
				toastBitmap = UIUtils.setViewBackground(context.getResources(),
						ResourceUtil.getDrawableId(context, "evvenia_gup_image_taptap_icon_nor"),
						100, 100);
			}
		}
		// Always runs, so a null bitmap clears the icon left over from an earlier show.
		evvenia_gup_toast_img.setImageBitmap(toastBitmap);

		// Overseas always uses the abroad welcome string and ignores isQr. Otherwise isQr picks
		// the QR welcome over the normal one. text must be non-null, because toString runs outside
		// the try.
		String welcomeStr = ZTGiantTools.isOverseas() ? getFormatString(text.toString())
				+ ResourceUtil.getStringForResName(context, "evvenia_abroadgup_string_weicome")
				: isQr ? getFormatString(text.toString()) + ResourceUtil.getStringForResName(context, "evvenia_gup_string_qr_welcome")
				: getFormatString(text.toString()) + ResourceUtil.getStringForResName(context, "evvenia_gup_string_weicome");

		evvenia_gup_toast_txt.setText(welcomeStr);
		try {
			// The popup is shown only if it is not already visible. It is anchored to the decor
			// view of the activity held by IZTLibBase, at the top and 40dp down. If that activity
			// is null, the call throws and the catch below only prints it.
			if (!toast.isShowing()) {
				toast.showAtLocation(
						IZTLibBase.getInstance().getActivity().getWindow().getDecorView(),
						Gravity.TOP, 0, DipUtils.dip2px(40, context));
			}
			// 延迟消息（先移除上一次的，新的 toast 完整显示 2 秒）
			toast.getContentView().removeCallbacks(mRunnable);
			toast.getContentView().postDelayed(mRunnable, 2000);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * The three-argument form always uses the non-QR welcome text.
	 */
	public void showText(Context context, CharSequence text, int type) {
		showToast(context, text, type, false);
	}
	
	public void showText(Context context, CharSequence text, int type, boolean isQr) {
		showToast(context, text, type, isQr);
	}

	/**
	 * Names longer than 5 characters keep their first 3 and last 2 characters with four asterisks
	 * between them. For example, "abcdefgh" gives "abc" + "****" + "gh" = "abc****gh". Null, empty
	 * or names of up to 5 characters are returned unchanged.
	 */
	private static String getFormatString(String userName) {
		if (!TextUtils.isEmpty(userName) && userName.length() > 5) {

			return userName.substring(0, 3) + "****"
					+ userName.substring(userName.length() - 2);
		} else {
			return userName;
		}
	}

	/**
	 * Cancels the pending timer first, so a manual dismiss is not followed by a stale callback.
	 * The PopupWindow is kept for the next show.
	 */
	public void dismiss() {
		try {
			if (toast != null) {
				// 移除消息
				toast.getContentView().removeCallbacks(mRunnable);
				toast.dismiss();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void clearToastImg() {
	}
}
