/*
 * Measures an ImageView so its size follows its drawable's aspect ratio. The constructor copies
 * scaling flags, an ancestor id and two ratios from XML attributes into final fields. onMeasure
 * may first shrink the space it can use to a fraction of that ancestor's size. It then derives one
 * or both sides from the drawable's intrinsic size and passes EXACTLY specs to
 * ImageView.onMeasure. With no drawable, no scaling flag, or a non-positive intrinsic side, it
 * measures as a plain ImageView.
 */
package com.mivorio.dev614087.app1011310;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
   private final boolean scaleByWidth;
   private final boolean scaleByHeight;
   /**
    * Set to -1 when no ancestor is referenced, which turns off the size cap in onMeasure.
    */
   private final int parentId;
   /**
    * Fractions of the referenced ancestor's width and height. Both default to 1.0, and the cap is
    * skipped unless at least one of them differs from 1.0.
    */
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      // Values are read by their position in the styleable array, so indices 0 to 3 must follow
      // its order. recycle returns the TypedArray once all four values are copied.
      TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // The integer at index 0 is a bit set: bit 1 enables width scaling and bit 2 enables height
      // scaling. A value of 3 sets both, which fits the drawable inside the available box.
      scaleByWidth = (attributes.getInt(0, 0) & 1) == 1;
      scaleByHeight = (attributes.getInt(0, 0) & 2) == 2;
      parentId = attributes.getResourceId(2, -1);
      widthRatio = attributes.getFloat(3, 1.0f);
      heightRatio = attributes.getFloat(1, 1.0f);
      attributes.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);
      int paddingWidth = getPaddingLeft() + getPaddingRight();
      int paddingHeight = getPaddingTop() + getPaddingBottom();
      // Available space excludes padding, so it is negative when padding exceeds the spec size.
      // Every computed size adds the padding back.
      double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
      double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
      // Limit the available size to a fraction of the referenced ancestor's size
      if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
      {
         // Walks up from the direct parent and stops at the first view whose id matches, or when a
         // parent is not a View.
         View view = (View) getParent();
         while (view != null)
         {
            if (view.getId() == parentId)
            {
               ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
               if (layoutParams != null)
               {
                  // A positive layout size is used as the base; otherwise, as with MATCH_PARENT or
                  // WRAP_CONTENT, the ancestor's last measured size is used. For example, width
                  // 1000, widthRatio 0.5 and 20 px of padding cap the width at 480.
                  double cappedWidth = layoutParams.width > 0 ? layoutParams.width * widthRatio - paddingWidth : view.getMeasuredWidth() * widthRatio
                        - paddingWidth;
                  double cappedHeight = layoutParams.height > 0 ? layoutParams.height * heightRatio - paddingHeight : view.getMeasuredHeight()
                        * heightRatio - paddingHeight;
                  // The cap only ever shrinks the available space, and a non-positive cap is
                  // ignored.
                  if (cappedWidth > 0 && availableWidth > cappedWidth)
                  {
                     availableWidth = cappedWidth;
                  }
                  if (cappedHeight > 0 && availableHeight > cappedHeight)
                  {
                     availableHeight = cappedHeight;
                  }
               }
               break;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
         }
      }
      Drawable drawable = getDrawable();
      if (drawable != null)
      {
         if (scaleByWidth && scaleByHeight)
         {
            double intrinsicWidth = (double) drawable.getIntrinsicWidth();
            double intrinsicHeight = (double) drawable.getIntrinsicHeight();
            if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0)
            {
               // The smaller scale makes both sides fit. For example, available 300x200 and
               // intrinsic 100x50 give min(3, 4) = 3, so the view is 300x150 plus padding. abs()
               // keeps the scale positive when padding exceeds the spec size. An UNSPECIFIED side,
               // as in a scroll container, does not limit the scale.
               double ratio = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(availableWidth / intrinsicWidth)
                     : widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(availableHeight / intrinsicHeight)
                     : Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
               // Adding 0.5 before the cast rounds to the nearest pixel. EXACTLY makes ImageView
               // keep the computed size.
               int newWidth = (int) (intrinsicWidth * ratio + 0.5) + paddingWidth;
               int newHeight = (int) (intrinsicHeight * ratio + 0.5) + paddingHeight;
               super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
            }
            else
            {
               // A drawable without an intrinsic size, such as one that reports -1, falls back to
               // normal measuring.
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if (scaleByWidth)
         {
            double intrinsicWidth = (double) drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0.0)
            {
               double intrinsicHeight = (double) drawable.getIntrinsicHeight();
               // The width spec passes through unchanged, so a cap only affects the derived
               // height. For example, available width 300 and intrinsic 100x50 give 150 plus
               // vertical padding.
               int newHeight = (int) (intrinsicHeight * availableWidth / intrinsicWidth + 0.5) + paddingHeight;
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
            }
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if (scaleByHeight)
         {
            double intrinsicHeight = (double) drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0.0)
            {
               double intrinsicWidth = (double) drawable.getIntrinsicWidth();
               // This mirrors the width case: the height spec is kept and the width follows from
               // it. For example, available height 200 and intrinsic 100x50 give 400 plus
               // horizontal padding.
               int newWidth = (int) (intrinsicWidth * availableHeight / intrinsicHeight + 0.5) + paddingWidth;
               super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else
         {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }
      else
      {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
