/*
 * Draws one danger on the radar canvas from bitmaps decoded once in the constructor. It first
 * draws a direction sector chosen by the danger's direction type and rotated relative to the
 * course. It then draws the danger or user-danger icon on top, tinted with the given colour.
 * RadarView supplies the screen position, course and colour for each call.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.tools.Functions;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;

public class RadarViewDangerDrawing {

    private Bitmap dangerIconBitmap = null; // Битмапа значка опасности
    private Bitmap myDangerIconBitmap = null; // Битмапа значка пользовательского маркера
    private Bitmap viewsightAllDirectionsBitmap = null; // Битмапа сектора в виде окружности
    private Bitmap viewsightTwoDirectionsBitmap = null; // Битмапа сектора для двух направлений
    private Bitmap viewsightOneDirectionBitmap = null; // Битмапа сектора опасности в виде одного сектора с заданным углом

    public RadarViewDangerDrawing(Context context) {
        dangerIconBitmap = createBitmapForImage(context, R.drawable.radar_danger);
        myDangerIconBitmap = createBitmapForImage(context, R.drawable.radar_my_danger);
        viewsightAllDirectionsBitmap = createBitmapForImage(context, R.drawable.all_directions);
        viewsightTwoDirectionsBitmap = createBitmapForImage(context, R.drawable.two_directions);
        viewsightOneDirectionBitmap = createBitmapForImage(context, R.drawable.direction);
    }

    /**
     * position is the danger's centre in view pixels and course is in degrees; both bitmaps are
     * centred on position.
     */
    public void drawDanger(Danger danger, Canvas canvas, PointF position, double course, int color) {

        Bitmap dangerBitmap = danger.isMyDanger() ? myDangerIconBitmap : dangerIconBitmap;

        Bitmap viewsightBitmap;
        // Defined uses the single-sector bitmap and TwoDirections the two-sector one; every other
        // type, All included, falls back to the full-circle bitmap.
        switch (danger.getDirectionType()) {
            case Defined:
                viewsightBitmap = viewsightOneDirectionBitmap;
                break;
            case TwoDirections:
                viewsightBitmap = viewsightTwoDirectionsBitmap;
                break;
            default:
                viewsightBitmap = viewsightAllDirectionsBitmap;
                break;
        }

        // рисуем сектор направления
        if (danger.getDirectionType() == DangerDirectionType.All) {
            canvas.drawBitmap(viewsightBitmap, position.x - viewsightBitmap.getWidth() / 2, position.y - viewsightBitmap.getHeight() / 2, null);
        } else {
            double relativeAngle = Functions.normalize180(danger.getDirection() - course) + 180; // поворачиваем направление с учетом курса
            Matrix matrix = rotateMatrix(viewsightBitmap, position, (float) relativeAngle);
            canvas.drawBitmap(viewsightBitmap, matrix, null);
        }

        // рисуем значок опасности
        Paint paint = new Paint();
        // SRC_ATOP paints the colour only over the icon's existing pixels and keeps its shape and
        // transparency, so one bitmap serves every colour the radar passes in.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(dangerBitmap, position.x - dangerBitmap.getWidth() / 2.0f, position.y - dangerBitmap.getHeight() / 2.0f, paint);
    }

    private Matrix rotateMatrix(Bitmap bitmap, PointF position, float angle) {
        Matrix matrix = new Matrix();
        // The rotation is about the bitmap's own centre; the translation comes after it, so the
        // rotated centre then lands on position.
        matrix.postRotate(angle, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f); // поворот
        // смещение
        matrix.postTranslate(position.x - bitmap.getWidth() / 2.0f, position.y - bitmap.getHeight() / 2.0f);
        return matrix;
    }

    private Bitmap createBitmapForImage(Context context, int resourceId) {
        // decodeResource scales the drawable for the screen density, and inMutable requests a
        // modifiable bitmap.
        BitmapFactory.Options myOptions = new BitmapFactory.Options();
        myOptions.inMutable = true;
        return BitmapFactory.decodeResource(context.getResources(), resourceId, myOptions);
    }
}
