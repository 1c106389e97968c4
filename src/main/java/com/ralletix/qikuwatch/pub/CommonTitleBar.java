/*
 * Builds a three-part title bar (left, middle, right) in code and places it into slots that the
 * activity's or view's layout already provides. Each public add… method creates its views through
 * the private new… factories, collects them into per-side lists and passes them to one of the two
 * addTitle overloads. Those overloads look up each container by resource id, make it visible and
 * append the views. Sizes are read once from dimension resources when the class loads, so the
 * application context must be available before first use. Views are appended, not replaced, so
 * removeAllViews is needed to clear the slots before a bar is rebuilt.
 */
package com.ralletix.qikuwatch.pub;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.base.FontTextView;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.toolbox.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 标题栏公用类 
 *
 */
public class CommonTitleBar {
	public static final boolean debug_mode = false;
	/**
	 * Font size for the middle title: the pixel dimension goes through DensityUtil.px2sp, and the
	 * result is later passed to TextView.setTextSize, which reads its argument as sp.
	 */
	public final static  int  textSize ;
	/**
	 * Font size for the side texts, derived the same way as textSize; addAllTitle also uses it for
	 * the left text.
	 */
	public final static  int  righttextSize ;
	/**
	 * Width in pixels of each right-side image button.
	 */
	public final static  int  imgWidth ;
	/**
	 * Height in pixels shared by the back button and the right-side image buttons, so they line up
	 * vertically.
	 */
	public final static  int  imgHeight ;
	/**
	 * Right padding, in pixels, inside each right-side image button; it also spaces adjacent right
	 * buttons apart.
	 */
	public final static  int  rightimgpadding ;
	/**
	 * Right padding, in pixels, of the back button; its other three sides use a fixed 5 px.
	 */
	public final static  int  rpadding ;
	
	//标题栏各子视图的id值
	public static final int leftId = 0;
	/**
	 * These ids are set on the generated views so callers can find them with findViewById. leftId
	 * is shared by the back button and the left text view, and the two right image buttons get
	 * rightDrawableId and secondrightId respectively.
	 */
	public static final int midId = 1;
	public static final int rightId = 2;
	public static final int rightDrawableId = 3;
	public static final int secondrightId = 4;
	
	static{
		// Runs when the class loads and assigns every final size above from dimension resources,
		// so SmartWatchApplication.getAppContext() must already return a context or class
		// initialisation throws.
		DensityUtil d = new DensityUtil(SmartWatchApplication.getAppContext());
		// getDimensionPixelSize rounds to whole pixels; the int is widened to float before
		// conversion.
		float fp = SmartWatchApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.commontitlebar_font_size);
		textSize = d.px2sp(fp);
	
		float frp = SmartWatchApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.commontitlebar_rightfont_size);
		righttextSize = d.px2sp(frp);
		
		imgWidth = SmartWatchApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.commontitle_imgwidth_dimen);
		imgHeight = SmartWatchApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.commontitle_imgheigth_dimen);
		
		rightimgpadding = SmartWatchApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.commontitle_rightimgpadding_dimen);
		rpadding = SmartWatchApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.commontitle_rpadding_dimen);
		Debugger.d("font", textSize);
	}
	/**
	 * Finds the left slot in the activity's content and forces it visible as a side effect, so any
	 * lookup through these getters shows the slot even if the layout hides it. The layout must
	 * contain R.id.layout_left; otherwise findViewById gives null and setVisibility throws.
	 */
	public static LinearLayout getTitleLayoutLeft(Activity context) {
		LinearLayout ll_left = (LinearLayout) context.findViewById(R.id.layout_left);
		ll_left.setVisibility(View.VISIBLE);
		return ll_left;
	}
	/**
	 * Same lookup, but searched under the given view instead of the whole activity.
	 */
	public static LinearLayout getTitleLayoutLeft(View v) {
		LinearLayout ll_left = (LinearLayout) v.findViewById(R.id.layout_left);
		ll_left.setVisibility(View.VISIBLE);
		return ll_left;
	}
	
	
	/**
	 * Right-slot counterpart of getTitleLayoutLeft, with the same visibility side effect and id
	 * precondition.
	 */
	public static LinearLayout getTitleLayoutRight(Activity context) {
		LinearLayout ll_right = (LinearLayout) context.findViewById(R.id.layout_right);
		ll_right.setVisibility(View.VISIBLE);
		return ll_right;
	}
	public static LinearLayout getTitleLayoutRight(View v) {
		LinearLayout ll_right = (LinearLayout) v.findViewById(R.id.layout_right);
		ll_right.setVisibility(View.VISIBLE);
		return ll_right;
	}
	
	
	/**
	 * Middle-slot counterpart, also forcing the slot visible.
	 */
	public static LinearLayout getTitleLayoutMid(Activity context) {
		LinearLayout ll_mid = (LinearLayout) context.findViewById(R.id.layout_mid);
		ll_mid.setVisibility(View.VISIBLE);
		return ll_mid;
	}
	
	public static LinearLayout getTitleLayoutMid(View v) {
		LinearLayout ll_mid = (LinearLayout) v.findViewById(R.id.layout_mid);
		ll_mid.setVisibility(View.VISIBLE);
		return ll_mid;
	}
	
	
	/**
	 * Returns the whole bar container without touching visibility. The activity overload casts it
	 * to LinearLayout and the view overload to RelativeLayout, so each overload needs a
	 * linear_parent of that type.
	 */
	public static LinearLayout getTitleLayout(Activity context) {
		LinearLayout ll_title = (LinearLayout) context.findViewById(R.id.linear_parent);
		return ll_title;
	}
	
	public static  RelativeLayout getTitleLayout(View v) {
		RelativeLayout ll_title = (RelativeLayout) v.findViewById(R.id.linear_parent);
		return ll_title;
	}
	
	/**
	 * Empties all three slots so that a later add… call starts from a blank bar. The getters it
	 * uses also make each slot visible. Only an Activity overload exists.
	 */
	public static void removeAllViews(Activity context) {
		LinearLayout leftLayout = getTitleLayoutLeft(context);
		LinearLayout midLayout = getTitleLayoutMid(context);
		LinearLayout rightLayout = getTitleLayoutRight(context);
		
		leftLayout.removeAllViews();
		midLayout.removeAllViews();
		rightLayout.removeAllViews();
	}
	
	/**
	 * Horizontal padding for the side text views, read from resources in declaration order after
	 * the static block.
	 */
	private final static int margin_left_size = SmartWatchApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.commontitle_marginleft_dimen);
	private final static int margin_right_size = SmartWatchApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.commontitle_marginright_dimen);
	/**
	 * 展示中间标题和右边的图标
	 * @param context
	 * @param midtitle
	 * @param rightresId
	 * @param rightlistener
	 */
	public static void addMidTitleAndRightImg(Activity context,
			String midtitle, int rightresId ,OnClickListener rightlistener) {
		// The middle title uses textSize, and a textcolor of 0 selects the default white.
		TextView tv_title = newMidTextView(context,midtitle,textSize,0);
		
		
		List<View> mids = new ArrayList<View>();
		mids.add(tv_title);
		
		List<View> rights = new ArrayList<View>();
		ImageButton rightButton = newRightImageButton(context,rightresId,rightlistener);
		rights.add(rightButton);
		// Passing null lefts adds nothing on the left, but addTitle still fetches that slot and so
		// makes it visible.
		addTitle(context,null,mids,rights);
	}
	
	/**
	 * 展示中间标题和右边的图标
	 * @param context
	 * @param v
	 * @param midtitle
	 * @param rightresId
	 * @param rightlistener
	 */
	public static void addMidTitleAndRightImg(Activity context,View v,
			String midtitle, int rightresId ,OnClickListener rightlistener) {
		// The activity serves only as the context for creating views; the slots are looked up
		// under v.
		TextView tv_title = newMidTextView(context,midtitle,textSize,0);
		
		
		List<View> mids = new ArrayList<View>();
		mids.add(tv_title);
		
		List<View> rights = new ArrayList<View>();
		ImageButton rightButton = newRightImageButton(context,rightresId,rightlistener);
		rights.add(rightButton);
		addTitle(v,null,mids,rights);
	}
	/**
	 * 初始化返回键和中间标题栏
	 * @param context
	 * @param midtitle
	 */
	public static void addLeftBackAndMidTitle(Activity context,String midtitle) {
		// Resource id 0 and a null listener select the default back drawable and a back button
		// that finishes the activity.
		addLeftBackAndMidTitle(context,0,null,midtitle);
	}
	
	/**
	 * 初始化返回键和中间标题栏
	 * @param context
	 * @param leftresId
	 * @param leftlistener
	 * @param midtitle
	 */
	public static void addLeftBackAndMidTitle(Activity context,int leftresId ,OnClickListener leftlistener ,String midtitle) {
		ImageButton leftBtn = newLeftBackButton(context,leftresId,leftlistener);
		List<View> lefts = new ArrayList<View>();
		lefts.add(leftBtn);
		
		TextView tv_title = newMidTextView(context,midtitle,textSize,0);
		List<View> mids = new ArrayList<View>();
		mids.add(tv_title);
		addTitle(context,lefts,mids,null);
	}
	/**
	 * 初始化返回键和右边的文字标题
	 * @param context
	 * @param righttitle 文字
	 */
	public static void addLeftBackAndRightText(Activity context, String righttitle,OnClickListener rightlistener) {
		// Delegates with 0 and null, giving the default back icon with finish-on-tap.
		addLeftBackAndRightText(context,0,null,righttitle,rightlistener);
	}
	/**
	 * 初始化返回键和右边的文字标题
	 * @param context
	 * @param leftresId
	 * @param leftlistener
	 * @param righttext
	 */
	public static void addLeftBackAndRightText(Activity context, int leftresId ,OnClickListener leftlistener , String righttext,OnClickListener rightlistener) {
		ImageButton leftBtn = newLeftBackButton(context,leftresId,leftlistener);
		List<View> lefts = new ArrayList<View>();
		lefts.add(leftBtn);
		
		TextView rightText = newRightTextView(context,righttext,righttextSize,0,rightlistener);
		List<View> rights = new ArrayList<View>();
		rights.add(rightText);
		// Null mids, so no middle title is added.
		addTitle(context,lefts,null,rights);
	}
	
	/**
	 * 初始化标题栏
	 * @param context
	 * @param midtitle
	 */
	public static void addLeftBackAndMidTitleAndRightText(Activity context,String midtitle,String righttext,OnClickListener rightlistener) {
		// Delegates with the default back icon and finish-on-tap behaviour.
		addLeftBackAndMidTitleAndRightText(context,0,null,midtitle,righttext, rightlistener);
	}
	
	/**
	 * 初始化返回键中间的标题
	 * @param context
	 * @param leftresId
	 * @param leftlistener
	 * @param midtitle
	 */
	public static void addLeftBackAndMidTitleAndRightText(Activity context,int leftresId ,OnClickListener leftlistener ,String midtitle,String righttext,OnClickListener rightlistener) {
		ImageButton leftBtn = newLeftBackButton(context,leftresId,leftlistener);
		List<View> lefts = new ArrayList<View>();
		lefts.add(leftBtn);
		
		TextView tv_title = newMidTextView(context,midtitle,textSize,0);
		List<View> mids = new ArrayList<View>();
		mids.add(tv_title);
		
		TextView rightText = newRightTextView(context,righttext,righttextSize,0,rightlistener);
		List<View> rights = new ArrayList<View>();
		rights.add(rightText);
		
		addTitle(context,lefts,mids,rights);
	}
	
	public static void addLeftBackAndMidTitleAndRightText(Activity context,View vp,int leftresId ,OnClickListener leftlistener ,String midtitle,String righttext,OnClickListener rightlistener) {
		ImageButton leftBtn = newLeftBackButton(context,leftresId,leftlistener);
		List<View> lefts = new ArrayList<View>();
		lefts.add(leftBtn);
		
		TextView tv_title = newMidTextView(context,midtitle,textSize,0);
		List<View> mids = new ArrayList<View>();
		mids.add(tv_title);
		
		TextView rightText = newRightTextView(context,righttext,righttextSize,0,rightlistener);
		List<View> rights = new ArrayList<View>();
		rights.add(rightText);
		
		addTitle(vp,lefts,mids,rights);
	}
	
	public static void addLeftBackAndMidTitleAndRightImg(Activity context,String midtitle,int rightresId ,OnClickListener rightlistener) {
		// Same defaults: resource id 0 and a null left listener.
		addLeftBackAndMidTitleAndRightImg(context,0,null,midtitle,rightresId, rightlistener);
	}
	
	/**
	 * 添加到标题栏
	 * @param context
	 * @param leftresId
	 * @param leftlistener
	 * @param midtitle
	 */
	public static void addLeftBackAndMidTitleAndRightImg(Activity context,int leftresId ,OnClickListener leftlistener ,String midtitle,int rightresId ,OnClickListener rightlistener) {
		ImageButton leftBtn = newLeftBackButton(context,leftresId,leftlistener);
		List<View> lefts = new ArrayList<View>();
		lefts.add(leftBtn);
		
		TextView tv_title = newMidTextView(context,midtitle,textSize,0);
		List<View> mids = new ArrayList<View>();
		mids.add(tv_title);

		List<View> rights = new ArrayList<View>();
		ImageButton rightButton = newRightImageButton(context,rightresId,rightlistener);
		rights.add(rightButton);
		
		addTitle(context,lefts,mids,rights);
	}
	
	public static void addLeftBackAndMidImgAndRightText() {
		
	}
	
	public static void addLeftBackAndMidImgAndRightImg() {
		
	}
	
	/**
	 * 添加标题栏的左边的回退键和一个中间的标题，和二个右边的图标
	 * @param context
	 * @param midtitle
	 * @param right1resId
	 * @param right1Listener
	 * @param right2resId
	 * @param right2Listener
	 */
	public static void addLeftAndMidTitleAndRightTwoImg(Activity context ,String midtitle,
			int right1resId,OnClickListener right1Listener,
			int right2resId,OnClickListener right2Listener) {
		// Delegates with the default back button; both right icons keep their own listeners.
		addLeftAndMidTitleAndRightTwoImg(context,0,null,midtitle,
				right1resId,right1Listener,right2resId,right2Listener);
	}
	
	/**
	 * 添加标题栏的左边的回退键和一个中间的标题，和二个右边的图标
	 * @param context
	 * @param leftresId
	 * @param leftListener
	 * @param midtitle
	 * @param right1resId
	 * @param right1Listener
	 * @param right2resId
	 * @param right2Listener
	 */
	public static void addLeftAndMidTitleAndRightTwoImg(Activity context ,
			int leftresId,OnClickListener leftListener,String midtitle,
			int right1resId,OnClickListener right1Listener,
			int right2resId,OnClickListener right2Listener) {
		ImageButton leftBtn = newLeftBackButton(context,leftresId,leftListener);
		List<View> lefts = new ArrayList<View>();
		lefts.add(leftBtn);
		
		TextView tv_title = newMidTextView(context,midtitle,textSize,0);
		List<View> mids = new ArrayList<View>();
		mids.add(tv_title);

		List<View> rights = new ArrayList<View>();
		ImageButton rightButton1 = newRightImageButton(context,right1resId,right1Listener);
		rights.add(rightButton1);
		// The second button is appended after the first, so it follows it in the right slot's
		// child order.
		ImageButton rightButton2 = newRightSecondImageButton(context,right2resId,right2Listener);
		rights.add(rightButton2);
		
		addTitle(context,lefts,mids,rights);
	}
	
	public static void addAllTitle(Activity context ,String lefttitle,String midtitle,String righttitle ,OnClickListener rightlistener) {
		// A null leftListener makes the left text finish the activity when tapped.
		addAllTitle(context, lefttitle, midtitle, righttitle, null, rightlistener);
	}
	
	/**
	 * 同时添加ABC三个标题
	 * @param context
	 * @param lefttitle
	 * @param midtitle
	 * @param righttitle
	 */
	public static void addAllTitle(Activity context ,String lefttitle,String midtitle,String righttitle, OnClickListener leftListener , OnClickListener rightlistener) {
		// The left text uses righttextSize, matching the right text rather than the middle title.
		TextView leftText = newLeftTextView(context,lefttitle,righttextSize,0,leftListener);
		List<View> lefts = new ArrayList<View>();
		lefts.add(leftText);
		
		TextView tv_title = newMidTextView(context,midtitle,textSize,0);
		List<View> mids = new ArrayList<View>();
		mids.add(tv_title);

		List<View> rights = new ArrayList<View>();
		TextView rightText = newRightTextView(context, righttitle, righttextSize, 0, rightlistener);
		rights.add(rightText);
		
		addTitle(context,lefts,mids,rights);
	}

	/**
	 * 生成左边的返回按钮
	 * @param context
	 * @param leftResId
	 * @param l
	 * @return
	 */
	private static ImageButton newLeftBackButton(final Activity context,int leftResId, OnClickListener l) {
		ImageButton leftBtn = new ImageButton(context);
		// Width wraps the drawable, while height is fixed to imgHeight so the back button lines up
		// with the right image buttons.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, imgHeight);
		leftBtn.setId(CommonTitleBar.leftId);
		lp.gravity = Gravity.CENTER_VERTICAL;
		leftBtn.setLayoutParams(lp);
		// These padding literals are raw pixels and are not scaled for screen density.
		leftBtn.setPadding(5, 5, rpadding, 5);
		
		int res = leftResId;
		// A zero or negative id means no icon was given, so the default back selector is used; the
		// short overloads reach this branch by passing 0.
		if(res <= 0) {
			res = R.drawable.selector_common_back;
		}
		// The transparent background removes the stock ImageButton frame, so only the icon shows.
		leftBtn.setBackgroundColor(Color.TRANSPARENT);
		leftBtn.setImageResource(res);
		
		// Without a listener, tapping the button closes the activity it was built for.
		if(l == null) {
			leftBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(context != null) {
						context.finish();
					}
				}
			});
		} else {
			leftBtn.setOnClickListener(l);
		}
		
		return leftBtn;
	}


	/**
	 * 生成中间的文字
	 * @param context
	 * @param title
	 * @return
	 */
	private static TextView newMidTextView(Activity context, String title,float textsize,int textcolor) {
		FontTextView tv_title = new FontTextView(context);
		
		tv_title.setId(CommonTitleBar.midId);
		tv_title.setTextSize(textsize);
		tv_title.setSingleLine(true);//单行表示
		// Long titles are cut in the middle with an ellipsis, which keeps both ends visible on the
		// single line.
		tv_title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		
		// textcolor is read as a color resource id, not an ARGB value; 0, which every caller here
		// passes, falls back to R.color.white.
		if(textcolor <= 0) {
			tv_title.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			tv_title.setTextColor(context.getResources().getColor(textcolor));
		}
		// Match-parent height combined with CENTER gravity centres the text vertically within the
		// middle slot.
		tv_title.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		tv_title.setGravity(Gravity.CENTER);
		tv_title.setText(title);
		return tv_title;	
	}
	
	private static  TextView newLeftTextView(Activity context, String leftTitle,float textsize,int textcolor , OnClickListener l) {
		FontTextView leftBar = new FontTextView(context);
		
		leftBar.setId(CommonTitleBar.leftId);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		leftBar.setLayoutParams(lp);
		// margin_right_size is applied on the left edge and margin_left_size on the right, the
		// reverse of newRightTextView.
		leftBar.setPadding(margin_right_size, 0, margin_left_size, 0);
		leftBar.setText(leftTitle);
		leftBar.setTextSize(textsize);
		leftBar.setGravity(Gravity.CENTER);
		if(textcolor <= 0) {
			leftBar.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			leftBar.setTextColor(context.getResources().getColor(textcolor));
		}
		leftBar.setSelected(false);
		
		// Same fallback as the back button: without a listener, a tap finishes the activity.
		if(l == null) {
			leftBar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(context != null) {
						context.finish();
					}
				}
			});
		} else {
			leftBar.setOnClickListener(l);
		}
		return leftBar;
	}
	/**
	 * 生成右边的文字按钮
	 * @param context
	 * @param rightTitle
	 * @param l
	 * @return
	 */
	public static TextView newRightTextView(Activity  context , String rightTitle,float textsize,int textcolor,OnClickListener l) {
		FontTextView rightBar = new FontTextView(context);
		rightBar.setId(CommonTitleBar.rightId);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		rightBar.setLayoutParams(lp);
		rightBar.setPadding(margin_left_size, 0, margin_right_size, 0);
		rightBar.setText(rightTitle);
		rightBar.setTextSize(textsize);
		rightBar.setGravity(Gravity.CENTER);
		if(textcolor <= 0) {
			rightBar.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			rightBar.setTextColor(context.getResources().getColor(textcolor));
		}
		rightBar.setSelected(false);
		// Unlike the image buttons, the listener is set as given, so a null listener gives no
		// finish fallback and a tap does nothing.
		rightBar.setOnClickListener(l);
		return rightBar;
	}
	
	/**
	 * 生成一个右边的imageButton
	 * @param context
	 * @param rightResId
	 * @param l
	 * @return
	 */
	public static ImageButton newRightImageButton(Activity context,int rightResId,OnClickListener l) {
		ImageButton rightBtn = new ImageButton(context);
		// A fixed imgWidth by imgHeight box; CENTER_INSIDE scales the icon down to fit but never
		// enlarges it.
		LayoutParams lp = new LayoutParams(imgWidth, imgHeight);
		rightBtn.setId(CommonTitleBar.rightDrawableId);
		lp.gravity = Gravity.CENTER_VERTICAL;
		rightBtn.setLayoutParams(lp);
		rightBtn.setPadding(0, 0, rightimgpadding, 0);
		rightBtn.setScaleType(ScaleType.CENTER_INSIDE);
		rightBtn.setBackgroundColor(Color.TRANSPARENT);
		// rightResId is used as given, with no default icon as the back button has.
		rightBtn.setImageResource(rightResId);
		
		if(l == null) {
			rightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(context != null) {
						context.finish();
					}
				}
			});
		} else {
			rightBtn.setOnClickListener(l);
		}
		
		
		return rightBtn;
	}
	/**
	 * Identical to newRightImageButton except for the id secondrightId, which lets callers tell
	 * the two right buttons apart.
	 */
	private static ImageButton newRightSecondImageButton(Activity context,int rightResId,OnClickListener l) {
		ImageButton rightBtn = new ImageButton(context);
		LayoutParams lp = new LayoutParams(imgWidth, imgHeight);
		rightBtn.setId(CommonTitleBar.secondrightId);
		lp.gravity = Gravity.CENTER_VERTICAL;
		rightBtn.setLayoutParams(lp);
		rightBtn.setPadding(0, 0, rightimgpadding, 0);
		rightBtn.setScaleType(ScaleType.CENTER_INSIDE);
		rightBtn.setBackgroundColor(Color.TRANSPARENT);
		rightBtn.setImageResource(rightResId);
		
		if(l == null) {
			rightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(context != null) {
						context.finish();
					}
				}
			});
		} else {
			rightBtn.setOnClickListener(l);
		}
		
		
		return rightBtn;
	}
	
	/**
	 * Appends each list, in order, to its slot. A null list is skipped, though its slot is still
	 * made visible by the getter. Nothing is removed first, so a second call on the same bar adds
	 * a second set of views.
	 */
	private static void addTitle(Activity context,List<View> lefts,List<View> mids,List<View> rights) {
		LinearLayout leftLayout = getTitleLayoutLeft(context);
		LinearLayout midLayout = getTitleLayoutMid(context);
		LinearLayout rightLayout = getTitleLayoutRight(context);
		
		if(lefts != null) {
			for(View l : lefts) {
				leftLayout.addView(l);
			}
		}
		
		if(mids != null) {
			for(View l : mids) {
				midLayout.addView(l);
			}
		}
		
		if(rights != null) {
			for(View l : rights) {
				rightLayout.addView(l);
			}
		}
	}
	
	/**
	 * Same as the Activity overload, except that the slots are found under v.
	 */
	private static void addTitle(View v,List<View> lefts,List<View> mids,List<View> rights) {
		LinearLayout leftLayout = getTitleLayoutLeft(v);
		LinearLayout midLayout = getTitleLayoutMid(v);
		LinearLayout rightLayout = getTitleLayoutRight(v);
		
		if(lefts != null) {
			for(View l : lefts) {
				leftLayout.addView(l);
			}
		}
		
		if(mids != null) {
			for(View l : mids) {
				midLayout.addView(l);
			}
		}
		
		if(rights != null) {
			for(View l : rights) {
				rightLayout.addView(l);
			}
		}
	}
}
