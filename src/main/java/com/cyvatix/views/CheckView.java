/*
 * Draws a four-character verification code over a background colour, with two random noise lines
 * and 200 random noise dots. `refreshCheckChar` picks new characters, clears the cached text
 * heights, line ends and dot positions, then asks for a redraw. `onDraw` creates any missing
 * positions once and stores them, so later redraws reuse them and the picture stays the same until
 * the next refresh. All text, lines and dots share one paint.
 */
package com.cyvatix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cyvatix.R;
import com.cyvatix.modules.others.CheckAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 验证码View
 */
public class CheckView extends View implements CheckAction {
    /**
     * Each code character is drawn from this pool, one index at a time.
     */
    public static String RANDOM_STRING = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    private static final int TEXT_FONT_SIZE = 35; //字体大小
    public static final int POINT_NUM = 200;//噪音点个数
    public static final int LINE_NUM = 2;//噪音线个数
    public static final int PTEDE_TIME = 1200;//换图时间间隔
    Context mContext;

    /**
     * `onDraw` reads indices 0 to 3, so any array given here needs at least four entries.
     */
    char[] mCheckChar = new char[4];
    Paint mTempPaint = new Paint();

    /**
     * Null means the next `onDraw` picks new baselines.
     */
    int[] heights = new int[4]; //这个数组用于存放四个字符的每个具体y的高度
    /**
     * Each entry holds the end points of one line, as x1, y1, x2, y2; an empty list triggers new
     * lines on the next draw.
     */
    List<int[]> lines = new ArrayList<>();
    /**
     * Each entry holds the x, y of one dot.
     */
    List<int[]> points = new ArrayList<>();

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mTempPaint.setAntiAlias(true);
        mTempPaint.setTextSize(TEXT_FONT_SIZE);
        mTempPaint.setFakeBoldText(true); // 仿粗体

        mTempPaint.setStrokeWidth(3); // 干扰线的宽度
        refreshCheckChar();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Filling the whole canvas first wipes the previous frame.
        canvas.drawColor(getResources().getColor(R.color.common_slight_color));

        int height = getHeight();
        int width = getWidth();
        // The characters start at a tenth of the width and step by a fifth; for width 300 they sit
        // at x = 30, 90, 150 and 210.
        int startX = width / 10;

        // 画验证码字符
        if (heights == null) {
            heights = new int[4];
            for (int i = 0; i < 4; i++) {
                // The baseline is kept at least one font size from the top so the glyph is not cut
                // off.
                int y = getHeightPositon(height, TEXT_FONT_SIZE);
                heights[i] = y;
                canvas.drawText(mCheckChar[i] + "", startX, y, mTempPaint);
                startX += width / 5;
            }
        } else {
            for (int i = 0; i < 4; i++) {
                canvas.drawText(mCheckChar[i] + "", startX, heights[i], mTempPaint);
                startX += width / 5;
            }
        }
        // 画噪音线
        if (lines.isEmpty() || lines.size() != LINE_NUM) {
            lines.clear();
            for (int i = 0; i < LINE_NUM; i++) {
                int[] tempPosition = getLine(height, width);
                lines.add(tempPosition);
                canvas.drawLine(tempPosition[0], tempPosition[1], tempPosition[2], tempPosition[3], mTempPaint);
            }
        } else {
            for (int i = 0; i < LINE_NUM; i++) {
                int[] tempPosition = lines.get(i);
                canvas.drawLine(tempPosition[0], tempPosition[1], tempPosition[2], tempPosition[3], mTempPaint);
            }
        }
        // 画噪音点
        if (points.isEmpty() || points.size() != POINT_NUM) {
            points.clear();
            for (int i = 0; i < POINT_NUM; i++) {
                int[] tempPoint = getPoint(height, width);
                points.add(tempPoint);
                canvas.drawCircle(tempPoint[0], tempPoint[1], 1, mTempPaint);
            }
        } else {
            for (int i = 0; i < POINT_NUM; i++) {
                int[] tempPoint = points.get(i);
                canvas.drawCircle(tempPoint[0], tempPoint[1], 1, mTempPaint);
            }
        }
    }

    @Override
    public void setCheckChar(char[] mCheckChar) {
        // Only the characters are replaced; cached positions stay, and nothing is redrawn until
        // `invalidateCheckChar` is called.
        this.mCheckChar = mCheckChar;
    }

    @Override
    public char[] getCheckChar() {
        return this.mCheckChar;
    }

    @Override
    public void invalidateCheckChar() {
        invalidate();
    }

    public void refreshCheckChar() {
        // The caches are cleared before the invalidate so that the coming `onDraw` creates new
        // positions.
        heights = null;
        lines.clear();
        points.clear();
        mCheckChar = getCheckRandomChar();
        invalidateCheckChar();
    }

    /**
     * 获取随机的验证码内容
     */
    public static char[] getCheckRandomChar() {
        char[] tempCheckNum = new char[4];
        for (int i = 0; i < 4; i++) {
            Random rd = new Random();
            int m = rd.nextInt(RANDOM_STRING.length());
            char rdString = RANDOM_STRING.charAt(m);
            tempCheckNum[i] = rdString;
        }
        return tempCheckNum;
    }

    /**
     * 获取随机的线的位置 返回x1,y1,x2,y2 四个数字的数组
     */
    public static int[] getLine(int height, int width) {
        int[] tempCheckNum = new int[4];
        for (int i = 0; i < 4; i += 2) {
            // `Math.random` lies in [0, 1), so each x falls in [0, width) and each y in [0,
            // height).
            tempCheckNum[i] = (int) (Math.random() * width);
            tempCheckNum[i + 1] = (int) (Math.random() * height);
        }
        return tempCheckNum;
    }

    /**
     * 随机出来一个点的位置
     */
    public static int[] getPoint(int height, int width) {
        int[] tempCheckNum = new int[2];
        tempCheckNum[0] = (int) (Math.random() * width);
        tempCheckNum[1] = (int) (Math.random() * height);
        return tempCheckNum;
    }

    /**
     * 随机出来一个height的位置
     */
    public static int getHeightPositon(int height, int minHeight) {
        // The result lies in [minHeight, height); if height is at most minHeight it is always
        // minHeight, e.g. height 30 with minHeight 35 gives 35.
        int tempPositoin = (int) (Math.random() * height);
        if (tempPositoin < minHeight) {
            tempPositoin = minHeight;
        }
        return tempPositoin;
    }

}
