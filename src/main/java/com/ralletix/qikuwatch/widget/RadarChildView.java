/*
 * Shows one nearby friend as a radar entry: it inflates a layout with a logo image, an add image
 * and a name, and gives itself a random UUID tag. A "fall" animation on the logo is posted to run
 * after construction. A click or a triggedAddFriend call plays a "fall out" animation, and when
 * that animation ends or is cancelled, the listener receives this view's tag and its friend model.
 * updateNearFriend fills the name and logo from the model.
 */
package com.ralletix.qikuwatch.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.effect.BaseEffects;
import com.ralletix.qikuwatch.effect.Effectstype;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;

import java.util.UUID;

public class RadarChildView extends RelativeLayout implements View.OnClickListener {

	View childView;
	ImageView logoImage;
	ImageView addImage;
	TextView name;
	/**
	 * Random UUID set in init; it identifies this entry to the listener and is also returned by
	 * getTag.
	 */
	String tag;
	
	/**
	 * Stays null until updateNearFriend is called, and the listener receives whatever is stored
	 * here.
	 */
	FirendModel firendModel;

	public static interface OnRadarViewClickListener{
		public void onRadarViewClick(String tag,FirendModel model);
	}
	
	OnRadarViewClickListener mOnRadarViewClickListener;
	
	public RadarChildView(Context context) {
		super(context);
		init();
	}

	public RadarChildView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addChild();
		// setTag stores the same string, so View code that reads the tag sees the UUID too.
		tag = makeTag();
		setTag(tag);
		setFocusable(false);
		// Goes through the override below, which registers this view itself.
		setOnClickListener(this);
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);
		// The super call measures the inflated child, which a RelativeLayout needs before it can
		// lay it out.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// the view always handles its own clicks
		super.setOnClickListener(this);
	}

	private void addChild() {
		childView = LayoutInflater.from(getContext()).inflate(
				R.layout.widget_radar_child, null);
		logoImage = (ImageView) childView.findViewById(R.id.iv_radar_logo);
		addImage = (ImageView) childView.findViewById(R.id.iv_radar_add);
		name = (TextView) childView.findViewById(R.id.tv_radar_name);
		addView(childView);
		// Handler() binds to the calling thread's Looper, so the animation starts on a later pass
		// of that loop, after the constructor has returned.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				startShowAnimation();
			}
		});
	}

	private void startShowAnimation() {
		BaseEffects effect = Effectstype.Fall.getAnimator();
		effect.setDuration(250);
		effect.start(logoImage);
		Debugger.d("radar", "start showAniamtion");
	}

	private void startDimissAnimation() {
		BaseEffects effect = Effectstype.FallOut.getAnimator();
		effect.setDuration(250);
		// Both onAnimationEnd and onAnimationCancel notify, so the listener still hears of a
		// cancelled dismiss.
		effect.getAnimatorSet().addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (mOnRadarViewClickListener != null) {
					mOnRadarViewClickListener
							.onRadarViewClick(tag, firendModel);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				if (mOnRadarViewClickListener != null) {
					mOnRadarViewClickListener
							.onRadarViewClick(tag, firendModel);
				}
			}
		});
		effect.start(logoImage);
	}

	/**
	 * A null model clears the stored model but leaves the old name and image on screen.
	 */
	public void updateNearFriend(FirendModel model) {
		firendModel = model;
		if (model != null) {
			// An empty or null remark name falls back to the plain name.
			String firendName = TextUtils.isEmpty(model.getRemarkname()) ? model
					.getName() : model.getRemarkname();
			name.setText(firendName);
			UniversalImageLoadTool.displayImage(model.getImg(), logoImage,
					R.drawable.face_default_small);
		}
	}

	/**
	 * trigged the dismiss the child
	 */
	public void triggedAddFriend() {
		startDimissAnimation();
	}

	@Override
	public String getTag() {
		return tag;
	}

	/**
	 * Each call returns a fresh random UUID string, so two entries get distinct tags in practice.
	 */
	public static String makeTag() {
		return UUID.randomUUID().toString();
	}
	
	public void setRadarViewClickListener(OnRadarViewClickListener clickListener){
		mOnRadarViewClickListener=clickListener;
	}

	@Override
	public void onClick(View v) {
		// A click does not notify the listener at once; notification waits for the dismiss
		// animation to end or be cancelled.
		startDimissAnimation();
	}

}
