/*
 * A LinearLayout that measures itself square. After LinearLayout has measured its children with
 * the original specs, onMeasure overrides only its own size. With neither side constrained it uses
 * a default side from resources; with both constrained it takes the smaller size; with one
 * constrained it takes the larger. Children are not measured again at the square size.
 */
package com.drarirel.drarirel.shared.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.drarirel.drarirel.R;

public class SquareLLayout extends LinearLayout
{

	public SquareLLayout(Context context)
	{
		super(context);
	}

	public SquareLLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SquareLLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public SquareLLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		

		// SpecSize strips the mode bits and leaves the pixel size.
		int width = SpecSize(widthMeasureSpec);
		int height = SpecSize(heightMeasureSpec);
		// These placeholders are overwritten in every branch below.
		int finalWidth = MeasureSpec.UNSPECIFIED;
		int finalHeight = MeasureSpec.UNSPECIFIED;
		
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		
		if(modeWidth == MeasureSpec.UNSPECIFIED && modeHeight == MeasureSpec.UNSPECIFIED)
		{
			int side = getContext().getResources().getDimensionPixelSize(R.dimen.size_default_square_llayout);
			finalWidth = side;
			finalHeight = side;
		}
		else if((modeWidth != MeasureSpec.UNSPECIFIED && modeHeight != MeasureSpec.UNSPECIFIED) || (modeWidth == MeasureSpec.UNSPECIFIED && modeHeight == MeasureSpec.UNSPECIFIED))
		{
			// Both constrained at 400 by 300 gives 300 by 300.
			if(width > height)
				finalWidth = finalHeight = height;
			else
				finalWidth = finalHeight = width;
		}
		else
		{
			// only one dimension is constrained: take the larger size
			if(width <= height)
				finalWidth = finalHeight = height;
			else
				finalWidth = finalHeight = width;
		}

		// Width 300 EXACTLY with height UNSPECIFIED at size 0 reaches the last branch and gives
		// 300 by 300.
		setMeasuredDimension(finalWidth, finalHeight);
	}
	
	private int SpecSize(int widthMeasureSpec)
	{
		return MeasureSpec.getSize(widthMeasureSpec);
	}
}
