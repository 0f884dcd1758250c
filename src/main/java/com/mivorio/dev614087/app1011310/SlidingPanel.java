/*
 * Vertical or horizontal LinearLayout that reads an animation duration from its styled attributes
 * and loads a fade animation. Its listener sets the panel to GONE when an animation it is attached
 * to ends. SavedState carries one int through a Parcel alongside the base view state.
 */
package com.mivorio.dev614087.app1011310;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean isHidden = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Index 0 of the SlidingPanel styleable holds the duration; 300 is used when the attribute
		// is absent.
		duration = a.getInt(0, 300);		
		a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

    /**
     * Attached to an animation, it hides the panel only once the animation finishes, so the fade
     * stays visible while it runs.
     */
    Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int savedValue;
        /**
         * The int must be read after the super constructor, in the same order writeToParcel writes
         * it.
         */
        private SavedState(Parcel in) {
            super(in);
            this.savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.savedValue);
        }
    }
}
