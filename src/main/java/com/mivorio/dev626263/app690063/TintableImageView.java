/*
 * An ImageView that tints its drawable with a ColorStateList applied as a colour filter. The tint
 * is read from styleable index 0, either as a colour resource through AppCompatResources or as an
 * inline colour. It is re-applied whenever the drawable state changes and the list is stateful.
 * setTint replaces both the list and the blend mode at runtime, and a null list clears the filter.
 */
package com.mivorio.dev626263.app690063;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList = null;
    /**
     * With SRC_IN, the drawable's alpha is kept and its colours are replaced by the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadTint(context, attrs, defStyleAttr);
	}
	
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTint(context, attrs, 0);
	}
	
	private void applyTint() {
		if (tintList != null) {
			// Falls back to 0 (transparent) when no state in the list matches.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}
	
	private void loadTint(Context context, AttributeSet attrs, int defStyleAttr) {  
        if (context != null) {
	    	try {
		        TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
		        // A resource id is preferred so that colour state list resources load through
		        // AppCompatResources; a literal colour value falls back to getColorStateList.
		        int colorId = a.getResourceId(0, 0);
		        if (colorId != 0) {
		            tintList = AppCompatResources.getColorStateList(context, colorId);
				} else {
					tintList = a.getColorStateList(0);
				}
				a.recycle();

	            applyTint();
	    	} catch (Resources.NotFoundException e) {}
        }
    }
	
	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;

		if (tintList != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
			return;
		}
		super.clearColorFilter();
	}

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list has one colour, so there is nothing to recompute when the state
        // changes.
        if (tintList != null && tintList.isStateful()) {
	        applyTint();
        }
    }
}
