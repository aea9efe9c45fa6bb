/*
 * A VideoView that takes whatever size its parent layout offers and stretches the video rather
 * than keeping its aspect ratio.
 */
package assistant.otvcloud.com.virtuallauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FullScreenVideoView extends VideoView {

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * getDefaultSize returns the spec size for EXACTLY and AT_MOST specs, and the given 0 for
     * UNSPECIFIED.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 按父布局给出的尺寸铺满，不保持视频比例
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
    }
}
