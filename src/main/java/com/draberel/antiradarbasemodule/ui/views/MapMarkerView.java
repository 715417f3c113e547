/*
 * Renders a map marker from an inflated layout: a template image, an optional highlight behind it,
 * either a danger icon or a speed-limit road sign, a user-danger label and a cross. Each
 * constructor runs init, which caches the child views and the highlight margin, so every setter
 * relies on it having run. The setters can be called in any order. The icon and speed-limit
 * setters replace each other, and the last one called decides which of the two is visible.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;

public class MapMarkerView extends LinearLayout {

    public enum HighlightType {
        NONE,
        FIRST,
        SECOND
    }

    private View mapMarkerRootView = null;
    private ImageView mapMarkerHighlightImageView = null; // подсветка метки
    private ImageView mapMarkerTemplateImageView = null; // шаблон метки
    private ImageView mapMarkerDangerIconImageView = null; // иконка опасности
    private RoadSignView roadSignView = null; // вид дорожного знака
    private TextView mapMarkerMyDangerTextView = null; // иконка пользовательской опасности
    private ImageView mapMarkerCrossImageView = null; // крестик

    /**
     * Pixel value from a dimension resource, truncated to int; it is applied as the template's top
     * margin only while a highlight is shown.
     */
    private int mapMarkerIconImageViewMarginTop = 0; // верхний отступ шаблона при подсветке

    public MapMarkerView(Context context) {
        super(context);
        init(context);
    }

    public MapMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapMarkerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Hides the road sign as well, undoing any earlier setDangerSpeedLimit, so only the image
     * resource remains visible.
     */
    public void setDangerImage(int resourceID) {
        // показываем иконку опасности
        roadSignView.setVisibility(GONE);
        mapMarkerDangerIconImageView.setImageResource(resourceID);
        mapMarkerDangerIconImageView.setVisibility(VISIBLE);
    }

    /**
     * Works the opposite way to setDangerImage: the road sign gets the value and is shown, and the
     * plain icon is hidden.
     */
    public void setDangerSpeedLimit(int speedLimit) {
        // показываем знак ограничения скорости
        roadSignView.setValue(speedLimit);
        roadSignView.setVisibility(VISIBLE);
        mapMarkerDangerIconImageView.setVisibility(GONE);
    }

    /**
     * NONE hides the highlight and removes the template's offset; FIRST picks mark_first and
     * SECOND picks mark_second, and both push the template down by the cached margin.
     */
    public void setHighlight(HighlightType type) {
        if (type == HighlightType.NONE) {
            mapMarkerHighlightImageView.setVisibility(GONE);
            // The cast requires the template's parent in the layout to be a RelativeLayout;
            // setMargins overwrites all four margins, so any left, right or bottom margin set in
            // XML is replaced by zero.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mapMarkerTemplateImageView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            mapMarkerTemplateImageView.setLayoutParams(layoutParams);
        } else {
            int resource = type == HighlightType.FIRST ? R.drawable.mark_first : R.drawable.mark_second;
            mapMarkerHighlightImageView.setImageResource(resource);
            mapMarkerHighlightImageView.setVisibility(VISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mapMarkerTemplateImageView.getLayoutParams();
            layoutParams.setMargins(0, mapMarkerIconImageViewMarginTop, 0, 0);
            mapMarkerTemplateImageView.setLayoutParams(layoutParams);
        }
    }

    public void setMyDanger(boolean isMy) {
        mapMarkerMyDangerTextView.setVisibility(isMy ? VISIBLE : GONE);
    }

    public void setTransparent(boolean isTransparent) {
        // рисуем метку полупрозрачной
        if (isTransparent) {
            // A zero-length animation from 0.5 to 0.5 with fillAfter keeps the whole marker at
            // half opacity after it ends; clearAnimation removes it and restores full opacity.
            AlphaAnimation animation = new AlphaAnimation(0.5F, 0.5F);
            animation.setDuration(0);
            animation.setFillAfter(true);
            mapMarkerRootView.startAnimation(animation);
        } else {
            mapMarkerRootView.clearAnimation();
        }
        invalidate();
    }

    public void setCrossVisibility(boolean visible){
        mapMarkerCrossImageView.setVisibility(visible ? VISIBLE : GONE);
    }

    private void init(Context context) {
        inflate(context, R.layout.marker, this);

        mapMarkerRootView = findViewById(R.id.mapMarkerRootView);
        mapMarkerHighlightImageView = findViewById(R.id.mapMarkerHighlightImageView);
        mapMarkerTemplateImageView = findViewById(R.id.mapMarkerTemplateImageView);
        mapMarkerDangerIconImageView = findViewById(R.id.mapMarkerDangerIconImageView);
        roadSignView = findViewById(R.id.mapMarkerRoadSignView);
        mapMarkerMyDangerTextView = findViewById(R.id.mapMarkerMyDangerTextView);
        mapMarkerCrossImageView = findViewById(R.id.mapMarkerCrossImageView);
        // The cross starts hidden until setCrossVisibility(true) is called.
        mapMarkerCrossImageView.setVisibility(GONE);

        mapMarkerIconImageViewMarginTop = (int) getResources().getDimension(R.dimen.map_marker_template_image_view_margin_top);
    }
}
