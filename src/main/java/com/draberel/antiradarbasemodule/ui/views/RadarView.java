/*
 * Draws a half-circle radar anchored at the bottom centre of the view: a heading sector, angle
 * rays, alternating solid and dashed range circles, the current dangers and an optional border.
 * init creates all paints, points and dimensions once. onDraw then recomputes the geometry from
 * the current size and calls the drawing steps in a fixed order, so later layers paint over
 * earlier ones. On every frame it reads the location, the heading tolerance, the visible dangers
 * and the distance scale from the AntiRadarSystem singleton. Each danger's sector and icon are
 * drawn by a RadarViewDangerDrawing created in init.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.tools.Functions;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.List;

public class RadarView extends View {

    /**
     * Selects, in drawDanger, between bitmap icons from RadarViewDangerDrawing and two plain
     * stroked circles.
     */
    private static final boolean drawDangerWithImage = true; // отображать опасность изображением или окружностью

    /**
     * onDraw sets this to the bottom centre, so angles from 0 to 180 degrees sweep the visible
     * upper half of the view.
     */
    private PointF centerPoint= null; // центр локатора
    private float width = 0.0f; // ширина локатора
    private float height = 0.0f; // высота локатора
    /**
     * Distance from the centre to a top corner, the farthest point of the view, so a ray of this
     * length reaches the view edge at any angle.
     */
    private float vectorLength = 0.0f; // длина вектора - диагональ от точки центра до угла
    /**
     * Larger of width and height; range circles are drawn up to this radius.
     */
    private float maxRadius = 0.0f; // максимальный радиус
    /**
     * Degrees between rays: 180 / 11.25 = 16 intervals, so drawLines draws 17 rays, including the
     * ones at 0 and 180.
     */
    private float angleStep = 0.0f; // шаг угла
    private float circleRadiusStep = 0.0f; // шаг радиуса окружности
    private float dangerCircleRadius1 = 0.0f; // размер внешней окружности опасности
    private float dangerCircleRadius2 = 0.0f; // размер внутренней окружности опасности
    private float dangerSightLength = 0.0f; // длина сектора зрения камеры
    private float borderCornerRadius = 0.0f; // радиус угла границы
    private float lineWidth = 0.0f; // толщина линий

    private int dangerColor = 0;
    private int nearestDangerColor = 0;
    private int nextDangerColor = 0;
    private int notActiveDangerColor = 0;

    /**
     * drawFrontSector and drawDangerSight share this path, and each resets it before building its
     * triangle.
     */
    private Path path = null; // путь для рисования

    private Paint paintLine = null; // линии
    private Paint paintDashLine = null; // пунктирные линии
    private Paint paintFrontSector = null; // сектор курса
    private Paint dangerPaint = null; // опасность
    private Paint paintDangerSight = null; // сектор зрения камеры

    private PointF dangerPoint = null; // координаты опасности

    private PointF pointBeginFrontSector = null; // точка начала переднего сектора - левый край
    private PointF pointEndFrontSector = null; // точка конца переднего сектора - правый край
    private PointF pointLines = null; // точка конца линий
    private PointF pointBeginDangerSight = null; // точка начала сектора опасности
    private PointF pointEndDangerSight = null; // точка конца сектора опасности

    private RectF rectBorder = null; // границы локатора

    private RadarViewDangerDrawing dangerDrawing = null;

    /**
     * drawDangers draws nothing unless this equals the application's demo state; like the other
     * setters, changing it does not trigger a redraw.
     */
    private boolean demoMode = false;
    private boolean showBorder = false;

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    /**
     * The argument goes straight to Paint.setColor, so it must be a colour value rather than a
     * resource id; it applies from the next draw.
     */
    public void setFrontSectorColor(int colorId) {
        paintFrontSector.setColor(colorId);
    }

    /**
     * This also colours the border, because drawBorder uses the same paint.
     */
    public void setGridColor(int colorId) {
        paintLine.setColor(colorId);
    }

    public void setShowBorder(boolean showBorder){
        this.showBorder = showBorder;
    }

    public RadarView(Context context) {
        super(context);
        init(context);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Reads colours and dimensions once; getDimension returns pixels for the current density. The
     * single DashPathEffect alternates dash1 pixels drawn with dash2 pixels skipped.
     */
    private void init(Context context) {
        dangerDrawing = new RadarViewDangerDrawing(context);
        dangerColor = context.getResources().getColor(R.color.radar_danger);
        nearestDangerColor = context.getResources().getColor(R.color.radar_nearest_danger);
        nextDangerColor = context.getResources().getColor(R.color.radar_next_danger);
        notActiveDangerColor = context.getResources().getColor(R.color.radar_not_active_danger);

        final int linesColor = context.getResources().getColor(R.color.radar_lines);
        final int frontSectorColor = context.getResources().getColor(R.color.radar_front_sector_background);
        final int dangerSightColor = context.getResources().getColor(R.color.radar_danger_sight);

        angleStep = 11.25f;
        circleRadiusStep = context.getResources().getDimension(R.dimen.radar_circle_radius_step);
        dangerCircleRadius1 = context.getResources().getDimension(R.dimen.radar_danger_circle_radius_1);
        dangerCircleRadius2 = context.getResources().getDimension(R.dimen.radar_danger_circle_radius_2);
        dangerSightLength = context.getResources().getDimension(R.dimen.radar_danger_sight_length);
        borderCornerRadius = context.getResources().getDimension(R.dimen.radar_border_corner_radius);
        lineWidth = context.getResources().getDimension(R.dimen.radar_lines_width);
        float dash1 = context.getResources().getDimension(R.dimen.radar_line_dash_1);
        float dash2 = context.getResources().getDimension(R.dimen.radar_line_dash_2);

        final DashPathEffect dashPathEffect = new DashPathEffect(new float[] {dash1, dash2}, 0);

        paintLine = new Paint();
        paintLine.setColor(linesColor);
        paintLine.setStrokeWidth(lineWidth);
        paintLine.setStyle(Paint.Style.STROKE);

        paintDashLine = new Paint();
        paintDashLine.setColor(linesColor);
        paintDashLine.setStrokeWidth(lineWidth);
        paintDashLine.setStyle(Paint.Style.STROKE);
        paintDashLine.setPathEffect(dashPathEffect);

        paintFrontSector = new Paint();
        paintFrontSector.setColor(frontSectorColor);
        paintFrontSector.setStyle(Paint.Style.FILL);

        paintDangerSight = new Paint();
        paintDangerSight.setColor(dangerSightColor);
        paintDangerSight.setStyle(Paint.Style.FILL);

        centerPoint = new PointF();

        path = new Path();

        dangerPoint = new PointF();
        dangerPaint = new Paint();

        pointBeginFrontSector = new PointF();
        pointEndFrontSector = new PointF();
        pointLines = new PointF();
        pointBeginDangerSight = new PointF();
        pointEndDangerSight = new PointF();

        rectBorder = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // рисуем радар
        width = getWidth();
        height = getHeight();

        // Example: a 400 x 300 view puts the centre at (200, 300), gives vectorLength = sqrt(200²
        // + 300²) ≈ 360.6 and maxRadius = 400.
        centerPoint.x = width / 2.0f;
        centerPoint.y = height;

        vectorLength = (float) Math.sqrt(centerPoint.x * centerPoint.x + centerPoint.y * centerPoint.y);

        maxRadius = Math.max(width, height);

        // This order sets the layering: the sector fill is at the bottom, then the grid, then the
        // dangers, with the border on top.
        drawFrontSector(canvas);

        drawLines(canvas);

        drawCircles(canvas);

        drawDangers(canvas);

        if (showBorder)
            drawBorder(canvas);
    }

    private void drawFrontSector(Canvas canvas) {
        // рисуем сектор курсового угла

        final AntiRadarSystem appController = AntiRadarSystem.getInstance();

        Location location = appController.getLocationManager().getLocation();
        // Without a known location the heading sector is not drawn.
        if (location == null)
            return;

        // The allowed divergence, in degrees, comes from a speed-dependent function, and the
        // sector spans 90 ± that value around straight up. Example: 20 gives rays at 70 and 110
        // degrees, a 40-degree wedge.
        double maxDivergence = appController.getDangerTracker().getConfiguration().getMaximumCourseAndHeadingDivergenceFunction().resultForSpeed(location.getSpeed());
        double angle1 = 90 - maxDivergence;
        double angle2 = 90 + maxDivergence;
        angle1 = Math.toRadians(angle1);
        angle2 = Math.toRadians(angle2);

        updatePointFromPoint(centerPoint, angle1, vectorLength, pointBeginFrontSector);
        updatePointFromPoint(centerPoint, angle2, vectorLength, pointEndFrontSector);

        path.reset();
        path.moveTo(centerPoint.x, centerPoint.y);
        path.lineTo(pointBeginFrontSector.x, pointBeginFrontSector.y);
        path.lineTo(pointEndFrontSector.x, pointEndFrontSector.y);
        path.lineTo(centerPoint.x, centerPoint.y);
        path.close();
        canvas.drawPath(path, paintFrontSector);
    }

    private void drawLines(Canvas canvas) {
        // рисуем линии

        // линии углов
        for (float a = 0; a <= 180f; a += angleStep) {
            double angle = Math.toRadians(a);
            updatePointFromPoint(centerPoint, angle, vectorLength, pointLines);

            canvas.drawLine(centerPoint.x, centerPoint.y, pointLines.x, pointLines.y, paintLine);
        }
    }

    private void drawCircles(Canvas canvas) {
        // рисуем радиальные линии (окружности)
        Paint paint = paintLine;
        // Circles start one step out rather than at zero and continue while r ≤ maxRadius. The
        // first is solid, the second dashed, and so on; a step of 50 with maxRadius 400 gives
        // circles at 50, 100, … 400.
        for (float r = circleRadiusStep; r <= maxRadius; r += circleRadiusStep) {
            canvas.drawCircle(centerPoint.x, centerPoint.y, r, paint);
            // чередуем сплошную и пунктирную линии
            paint = paint == paintLine ? paintDashLine : paintLine;
        }
    }

    private void drawDangers(Canvas canvas){
        // рисуем опасности
        if (AntiRadarSystem.getInstance().getDangerTrackerQueue().getVisibleDangers().size() == 0 || demoMode != AntiRadarSystem.getInstance().getAppState().isDemo()) {
            return;
        }

        List<Danger> visibleDangers = AntiRadarSystem.getInstance().getDangerTrackerQueue().getVisibleDangers();
        Danger nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        Danger nextDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNextDanger();

        // An exception from any danger is logged and ends the loop, so the remaining dangers are
        // not drawn in that frame.
        try {
            for (final Danger danger : visibleDangers) {
                int color;
                // Stop-listed or currently inactive dangers take the inactive colour even if they
                // are nearest or next; otherwise nearest wins over next, and every other danger
                // gets the default danger colour.
                if (danger.isInStoplist() || !danger.isActiveNow())
                    color = notActiveDangerColor;
                else
                    color = nearestDanger != null && danger.equals(nearestDanger) ? nearestDangerColor : nextDanger != null && danger.equals(nextDanger) ? nextDangerColor : dangerColor;
                drawDanger(canvas, danger, color);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    private void drawDanger(Canvas canvas, Danger danger, int color) {

        // координаты опасности х = длина*cos(а), у = длина*sin(а), где а - угол

        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        // The location is read again for each danger, and without one that danger is skipped.
        if (location == null)
            return;

        double course = location.getCourse(); // курс обращен к вертикальной оси и считается от 0 до 360 градусов по часовой стрелке
        // Heading and course use the same clockwise convention, so only their difference decides
        // where the danger sits relative to the direction of travel.
        double heading = location.getCoordinate().headingTo(danger.getCoord()); // угол направления на опасность
        double distance = location.getCoordinate().distanceTo(danger.getCoord()); // расстояние до опасности

        // в декартовой системе угол считается от 0 до 360  против часовой стрелки, обращен к горизонтальной оси
        double angle = convertAngle(heading, course);

        // Example: with course 0 and heading 90, convertAngle gives 0 radians, so a danger 200
        // away gets x = 200 and y = 0, to the right of the centre before scaling.
        float x = (float) (Math.cos(angle) * distance);
        float y = (float) (Math.sin(angle) * distance);

        // The result is written into the shared dangerPoint field, which the drawing calls below
        // read.
        convertCoordsToThisViewAndApplyToDangerPoint(x, y);

        if (drawDangerWithImage) {
            // The helper draws the direction sector and the tinted icon centred on dangerPoint.
            dangerDrawing.drawDanger(danger, canvas, dangerPoint, course, color);
        } else {
            dangerPaint.setColor(color);
            dangerPaint.setStyle(Paint.Style.STROKE);
            dangerPaint.setStrokeWidth(lineWidth);
            canvas.drawCircle(dangerPoint.x, dangerPoint.y, dangerCircleRadius1, dangerPaint);
            canvas.drawCircle(dangerPoint.x, dangerPoint.y, dangerCircleRadius2, dangerPaint);
        }
    }

    private void drawDangerSight(Canvas canvas, PointF point, double direction, double viewsightAngle, double course) {
        // рисуем сектор опасности

        double angle = convertAngle(direction, course);
        updatePointFromPoint(point, angle - viewsightAngle / 2.0, dangerSightLength, pointBeginDangerSight);
        updatePointFromPoint(point, angle + viewsightAngle / 2.0, dangerSightLength, pointEndDangerSight);

        path.reset();
        path.moveTo(point.x, point.y);
        path.lineTo(pointBeginDangerSight.x, pointBeginDangerSight.y);
        path.lineTo(pointEndDangerSight.x, pointEndDangerSight.y);
        path.lineTo(point.x, point.y);
        path.close();
        canvas.drawPath(path, paintDangerSight);
    }

    /**
     * Screen y grows downward, so the sine term is subtracted: angle 0 points right, π/2 straight
     * up and π left. Example: from (200, 300) with angle π/2 and length 100 the result is (200,
     * 200).
     */
    private void updatePointFromPoint(PointF centerPoint, double angle, double length, PointF result) {
        // centerPoint - центральная точка, с которой вычисляется result
        // angle - угол в радианах, length - расстояние центральной точки до result
        result.x = (float) (centerPoint.x + Math.cos(angle) * length);
        result.y = (float) (centerPoint.y - Math.sin(angle) * length);
    }

    /**
     * Turns a clockwise direction into a counter-clockwise screen angle in radians. The direction
     * relative to the course is normalised and subtracted from 90, so straight ahead becomes 90
     * degrees, pointing up; a direction equal to the course gives π/2.
     */
    private double convertAngle(double angle, double course) {
        // преобразуем угол в декартовый угол на экране
        angle = 90 - Functions.normalize180(angle - course);
        return Math.toRadians(angle);
    }

    private void convertCoordsToThisViewAndApplyToDangerPoint(float x, float y) {
        // переводим координаты опасности в координаты данного View
        float scale = height / (float) AntiRadarSystem.getInstance().getDangerTracker().getDistanceScaler().getCurrentDistance();
        dangerPoint.x = centerPoint.x + x * scale;
        dangerPoint.y = centerPoint.y - y * scale;
    }

    /**
     * Outlines the whole view with rounded corners using the grid paint; onDraw calls this only
     * when showBorder is set.
     */
    private void drawBorder(Canvas canvas) {
        // рисуем границу
        rectBorder.left = 0.0f;
        rectBorder.top = 0.0f;
        rectBorder.right = width;
        rectBorder.bottom = height;
        canvas.drawRoundRect(rectBorder, borderCornerRadius, borderCornerRadius, paintLine);
    }
}
