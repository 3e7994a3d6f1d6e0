/*
 * Sizes a TextureView so it keeps a width-to-height ratio set at run time. setAspectRatio stores
 * the ratio in two fields and asks for a new layout. onMeasure then shrinks one side of the size
 * it is offered so that the result fits that ratio.
 */
package com.welnorex.unplugalarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    /**
     * A ratio of 0 in either field means no ratio is set, and onMeasure then keeps the offered
     * size unchanged.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    //------------------------------------------------------------------
    public void setAspectRatio(int width, int height)
    {

       // Zero is accepted here and turns the ratio off, while negative values are rejected before
       // any field changes.
       if ( (width < 0) || (height < 0) )
       {
          throw new IllegalArgumentException("Size cannot be negative.");
       }
       mRatioWidth = width;
       mRatioHeight = height;
      requestLayout();
    }
    //----------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
       int w_Measured;
       int h_Measured;

       super.onMeasure(widthMeasureSpec, heightMeasureSpec);
       int w = MeasureSpec.getSize(widthMeasureSpec);
       int h = MeasureSpec.getSize(heightMeasureSpec);
       if ((mRatioWidth == 0) || (mRatioHeight == 0))
       {
          w_Measured = w;// El ratio no está definido.
          h_Measured = h;
       }
       else
       {
          // The view fits the ratio inside the offered box, using integer division. For example,
          // with w=1080, h=1920 and a 4:3 ratio, 1920*4/3 is 2560, which is more than 1080, so the
          // width stays at 1080 and the height becomes 1080*3/4 = 810.
          if (w < h * mRatioWidth / mRatioHeight)
          {
             // Ancho Ajustado.
             w_Measured =  w;
             h_Measured =  w * mRatioHeight /mRatioWidth;
          }
          else
          {
             // Alto Ajustado.
             w_Measured =  h * mRatioWidth / mRatioHeight;
             h_Measured =  h;
          }
       }
       setMeasuredDimension(w_Measured, h_Measured);
    }
}
