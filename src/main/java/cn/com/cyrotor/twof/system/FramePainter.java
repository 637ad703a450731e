/*
 * Paints the game's boxed interface pieces: tiled frame borders over a filled background, a
 * square-grid fade mask, centred text boxes, numbers built from digit sprites, and lists of text
 * lines. The constructor looks up every sprite once from AnimationData, and the paint methods then
 * only tile those HitMaps over the shared images array. Each border set holds eight pieces: slot 0
 * is placed at the top-left point, 1 at top-right, 2 at bottom-left and 3 at bottom-right, and
 * slots 4 to 7 are tiled along the top, bottom, left and right edges. The fade mask is a small
 * state machine over maskType and maskOffset: call startMask first, then updateMask once per tick,
 * and paintMaskOverlay draws the current offset. The static helpers need no instance and work
 * before one exists.
 */
package cn.com.cyrotor.twof.system;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.AnimationData;
import unnamed.AnimationListener;
import unnamed.GameCanvas;
import unnamed.HitMap;
import unnamed.StringUtil;

public final class FramePainter {
    /**
     * Indexed by mask type 0 to 2; slots 1 and 2 are looked up under the same name.
     */
    private Animation[] maskSprites;
    private Image[] images;
    /**
     * Extra corner pieces that paintDialogBox and paintPlainBox draw 5 px inside each outer
     * corner.
     */
    private HitMap[] dialogCorners;
    private HitMap topDecor, bottomDecor;
    /**
     * Border sets by style. Only sets 0 to 3 are filled, so any style index passed to the box
     * painters must stay within 0 to 3.
     */
    private HitMap[][] frames;
    /**
     * maskOffset moves in steps of 4 between 0 and 16; at 16 paintMaskOverlay draws nothing.
     */
    private int maskType, maskOffset;
    /**
     * Written by setTextCenter and read only by drawText.
     */
    private int textCenterX, textCenterY;

    /**
     * Every lookup except the first is dereferenced straight away with getFrame, so each named
     * animation must be present in data.
     */
    public FramePainter(Image[] images, AnimationData data) {
        this.images = images;

        // 查找滑动块（结果未使用）
        data.findAnimation("滑动块");

        // 批量查找边框图片
        this.frames = new HitMap[5][8];

        // The paint methods rely on this slot order within a set; swapping two of these lines
        // moves pieces to the wrong side of every box.
        this.frames[0][0] = data.findAnimation("边框左上").getFrame().getBitmap();
        this.frames[0][1] = data.findAnimation("边框右上").getFrame().getBitmap();
        this.frames[0][2] = data.findAnimation("边框左下").getFrame().getBitmap();
        this.frames[0][3] = data.findAnimation("边框右下").getFrame().getBitmap();
        this.frames[0][4] = data.findAnimation("边框上").getFrame().getBitmap();
        this.frames[0][5] = data.findAnimation("边框下").getFrame().getBitmap();
        this.frames[0][6] = data.findAnimation("边框左").getFrame().getBitmap();
        this.frames[0][7] = data.findAnimation("边框右").getFrame().getBitmap();

        this.frames[1][0] = data.findAnimation("状态框左上").getFrame().getBitmap();
        this.frames[1][1] = data.findAnimation("状态框右上").getFrame().getBitmap();
        this.frames[1][2] = data.findAnimation("状态框左下").getFrame().getBitmap();
        this.frames[1][3] = data.findAnimation("状态框右下").getFrame().getBitmap();
        this.frames[1][4] = data.findAnimation("状态框上").getFrame().getBitmap();
        this.frames[1][5] = data.findAnimation("状态框下").getFrame().getBitmap();
        this.frames[1][6] = data.findAnimation("状态框左").getFrame().getBitmap();
        this.frames[1][7] = data.findAnimation("状态框右").getFrame().getBitmap();

        this.frames[2][0] = data.findAnimation("内框左上").getFrame().getBitmap();
        this.frames[2][1] = data.findAnimation("内框右上").getFrame().getBitmap();
        this.frames[2][2] = data.findAnimation("内框左下").getFrame().getBitmap();
        this.frames[2][3] = data.findAnimation("内框右下").getFrame().getBitmap();
        this.frames[2][4] = data.findAnimation("内框上").getFrame().getBitmap();
        this.frames[2][5] = data.findAnimation("内框下").getFrame().getBitmap();
        this.frames[2][6] = data.findAnimation("内框左").getFrame().getBitmap();
        this.frames[2][7] = data.findAnimation("内框右").getFrame().getBitmap();

        this.frames[3][0] = data.findAnimation("外框左上").getFrame().getBitmap();
        this.frames[3][1] = data.findAnimation("外框右上").getFrame().getBitmap();
        this.frames[3][2] = data.findAnimation("外框左下").getFrame().getBitmap();
        this.frames[3][3] = data.findAnimation("外框右下").getFrame().getBitmap();
        this.frames[3][4] = data.findAnimation("外框上").getFrame().getBitmap();
        this.frames[3][5] = data.findAnimation("外框下").getFrame().getBitmap();
        this.frames[3][6] = data.findAnimation("外框左").getFrame().getBitmap();
        this.frames[3][7] = data.findAnimation("外框右").getFrame().getBitmap();

        this.maskSprites = new Animation[3];
        // The slot number is the type given to startMask, so this order must stay in step with the
        // callers' type values.
        this.maskSprites[0] = data.findAnimation("淡出");
        this.maskSprites[1] = data.findAnimation("淡入");
        this.maskSprites[2] = data.findAnimation("淡入");

        this.dialogCorners = new HitMap[4];
        this.dialogCorners[0] = data.findAnimation("对话内框左上").getFrame().getBitmap();
        this.dialogCorners[1] = data.findAnimation("对话内框右上").getFrame().getBitmap();
        this.dialogCorners[2] = data.findAnimation("对话内框左下").getFrame().getBitmap();
        this.dialogCorners[3] = data.findAnimation("对话内框右下").getFrame().getBitmap();

        this.topDecor = data.findAnimation("顶部装饰").getFrame().getBitmap();
        this.bottomDecor = data.findAnimation("底部装饰").getFrame().getBitmap();
    }

    /**
     * type indexes maskSprites, so it must be 0 to 2. The mask plays once from frame 0. The
     * offset starts at 0 for type 1 and at 16 for type 0; type 2 keeps whatever offset was left.
     */
    public final void startMask(int type, AnimationListener listener) {
        this.maskType = type;
        System.out.println("--------------maskType:" + this.maskType);
        // Only the chosen mask receives the listener; clearMasks removes the listeners from all
        // three.
        this.maskSprites[type].setListener(listener);
        this.maskSprites[type].setRepeatCount(1);
        this.maskSprites[type].setFrame(0);
        this.maskSprites[type].restart();
        if (this.maskType == 1) {
            this.maskOffset = 0;
        } else if (this.maskType == 0) {
            this.maskOffset = 16;
        }
    }

    /**
     * Detaches every mask's listener without stopping the animations, so a mask that is still
     * playing ends without calling back.
     */
    public final void clearMasks() {
        for (int i = 0; i < this.maskSprites.length; ++i) {
            this.maskSprites[i].setListener(null);
        }
    }

    public final int getMaskType() {
        return this.maskType;
    }

    /**
     * Reads the running state of the mask chosen by the most recent startMask; before any
     * startMask, maskType is 0.
     */
    public final boolean isMaskFinished() {
        return this.maskSprites[this.maskType].isRunning();
    }

    public final void setTextCenter(int centerX, int centerY) {
        this.textCenterX = centerX;
        this.textCenterY = centerY;
    }

    /**
     * Advances the current mask one frame and moves the offset by 4 px. Type 1 goes 0, 4, 8, 12,
     * 16 over four calls and then stays there, type 0 goes from 16 down to 0, and type 2 only
     * advances the sprite.
     */
    public final void updateMask() {
        this.maskSprites[this.maskType].nextFrame();
        if (this.maskType == 1) {
            if (this.maskOffset < 16)
                this.maskOffset += 4;
        } else if (this.maskType == 0) {
            if (this.maskOffset > 0)
                this.maskOffset -= 4;
        }
    }

    /**
     * Lays a grid of 16 px cells from the origin, width / 16 + 1 columns by height / 16 + 1 rows,
     * so a partial last cell is still covered; 176 wide gives 12 columns. Each cell is blacked out
     * except for a band maskOffset wide along its top and left. Offset 0 fills the whole area, 8
     * leaves an 8 px L-shaped gap in each cell, and 16 draws nothing, which is why that case is
     * skipped.
     */
    public final void paintMaskOverlay(Graphics g, int x, int y, int width, int height) {

        if (this.maskOffset != 16) {
            for (int row = 0; row < (height / 16 + 1); ++row) {
                for (int col = 0; col < (width / 16 + 1); ++col) {
                    g.setColor(0, 0, 0);
                    g.fillRect((col << 4) + this.maskOffset, (row << 4) + this.maskOffset, 16 - this.maskOffset, 16 - this.maskOffset);
                }
            }
            return;
        }
    }

    /**
     * Tiles one border set around the box, then stamps its four corners last so they cover the
     * ends of the edge runs. The bottom and right pieces are placed at y + h and x + w, and their
     * bounds arguments are one row taller or one column wider to match.
     */
    private void paintBorder(Graphics g, int x, int y, int w, int h, int style) {
        HitMap topEdge, rightEdge, bottomEdge, leftEdge;
        int col;
        int row;

        int right = x + w;
        int bottom = y + h;

        // 上边框重复绘制
        topEdge = this.frames[style][4];
        // The tile count is the ceiling of w / piece width. For w 50 and a 16 px piece that is 3 +
        // 1 = 4 tiles; the last one reaches past x + w and is limited by the bounds passed to
        // paint.
        for (col = 0; col < w / topEdge.width + (w % topEdge.width == 0 ? 0 : 1); ++col)
            topEdge.paint(g, this.images, x + col * topEdge.width, y, x, y, w, h, null, null);

        // 下边框重复绘制
        bottomEdge = this.frames[style][5];
        for (col = 0; col < w / bottomEdge.width + (w % bottomEdge.width == 0 ? 0 : 1); ++col)
            bottomEdge.paint(g, this.images, x + col * bottomEdge.width, bottom, x, y, w, h + 1, null, null);

        // 左边框重复绘制
        leftEdge = this.frames[style][6];
        for (row = 0; row < h / leftEdge.height + (h % leftEdge.height == 0 ? 0 : 1); ++row)
            leftEdge.paint(g, this.images, x, y + row * leftEdge.height, x, y, w, h, null, null);

        // 右边框重复绘制
        rightEdge = this.frames[style][7];
        for (row = 0; row < h / rightEdge.height + (h % rightEdge.height == 0 ? 0 : 1); ++row)
            rightEdge.paint(g, this.images, right, y + row * rightEdge.height, x, y, w + 1, h, null, null);

        // 四个角落
        this.frames[style][0].paint(g, this.images, x, y, x, y, w, h, null, null);
        this.frames[style][1].paint(g, this.images, right, y, x, y, w, h, null, null);
        this.frames[style][2].paint(g, this.images, x, bottom, x, y, w, h, null, null);
        this.frames[style][3].paint(g, this.images, right, bottom, x, y, w, h, null, null);
    }

    /**
     * Sets the Graphics clip to the box and leaves it set for the caller. extra selects the border
     * set, 0 to 3.
     */
    public final void paintFramedBox(Graphics g, int x, int y, int w, int h, int bgColor, int extra) {
        // 绘制背景
        g.setColor(bgColor);
        g.setClip(x, y, w, h);
        g.fillRect(x, y, w, h);

        // 使用封装的边框绘制
        paintBorder(g, x, y, w, h, extra);
    }

    /**
     * Uses set 3. The top edge is drawn as two runs with a gap. The first run is bounded to
     * selectedTab * tabStep px. The second starts at (selectedTab + 1) * tabStep - 1; with 2 and
     * 20 that is x + 59, leaving about 19 px open. Only the bottom corners are painted.
     */
    public final void paintWideFrame(Graphics g, int selectedTab, int tabStep, int x, int y, int w, int h, int bgColor, int extra) {

        HitMap edge;
        g.setColor(bgColor);
        g.setClip(x, y, w, h);
        g.fillRect(x, y + 1, w, h);
        int right = x + w;
        int bottom = y + h;
        edge = this.frames[3][4];
        // First run count: with selectedTab 2, tabStep 20 and 16 px pieces, 40 / 16 = 2, plus 1
        // when w is not a multiple of 16. That gives 3 tiles, bounded to 40 px.
        int n = selectedTab * tabStep / edge.width + (w % edge.width == 0 ? 0 : 1);
        for (int i = 0; i < n; ++i)
            edge.paint(g, this.images, x + i * edge.width, y, x, y, selectedTab * tabStep, h, null, null);
        // Second run count: with w 176 and the same values, (176 - 60) / 16 = 7 tiles. No extra
        // tile is added, because 176 is a multiple of 16.
        n = (w - (selectedTab + 1) * tabStep) / edge.width + (w % edge.width == 0 ? 0 : 1);
        for (int i = 0; i < n; ++i)
            edge.paint(g, this.images, x + i * edge.width + (selectedTab + 1) * tabStep - 1, y, x, y, w, h, null, null);
        edge = this.frames[3][5];
        for (n = 0; n < w / edge.width + (w % edge.width == 0 ? 0 : 1); ++n)
            edge.paint(g, this.images, x + n * edge.width, bottom, x, y, w, h + 1, null, null);
        edge = this.frames[3][6];
        for (int i = 0; i < h / edge.height + (h % edge.height == 0 ? 0 : 1); ++i)
            edge.paint(g, this.images, x, y + i * edge.height, x, y, w, h, null, null);
        edge = this.frames[3][7];
        for (int i = 0; i < h / edge.height + (h % edge.height == 0 ? 0 : 1); ++i)
            edge.paint(g, this.images, right, y + i * edge.height, x, y, w + 1, h, null, null);
        this.frames[3][2].paint(g, this.images, x, bottom, x, y, w, h, null, null);
        this.frames[3][3].paint(g, this.images, right, bottom, x, y, w, h, null, null);
    }

    /**
     * Always uses border set 0 whatever extra holds, then adds the dialog corner pieces 5 px in
     * from each corner, followed by the top decoration.
     */
    public final void paintDialogBox(Graphics g, int x, int y, int w, int h, int bgColor, int extra) {
        // 绘制背景
        g.setColor(bgColor);
        g.setClip(x, y, w, h);
        g.fillRect(x, y, w, h);

        // 边框重复绘制
        paintBorder(g, x, y, w, h, 0);

        // 绘制对话框四个角落
        HitMap[] corners = this.dialogCorners;
        int k = x + w;
        int m = y + h;
        corners[0].paint(g, this.images, x + 5, y + 5, x, y, w, h, null, null);
        corners[1].paint(g, this.images, k - 5, y + 5, x, y, w, h, null, null);
        corners[2].paint(g, this.images, x + 5, m - 5, x, y, w, h, null, null);
        corners[3].paint(g, this.images, k - 5, m - 5, x, y, w, h, null, null);

        // 顶部装饰
        HitMap decor = this.topDecor;
        // The decoration hangs above the box. Its top is decor.height - 3 above y, so its lowest 3
        // px overlap the top edge, and its right side sits 1 px inside the box's right edge. The
        // bounds start decor.height above y: with a 20 px decoration and y 100, it is drawn at 83
        // with bounds from 80.
        decor.paint(g, this.images, k - decor.width - 1, y - decor.height + 3, x, y - decor.height, w, h + decor.height, null, null);
    }

    /**
     * Paints border set 1 like paintBorder, but with one-pixel insets. The background leaves a 1
     * px margin on every side, the top edge bounds begin 1 px in and are 2 px narrower, the side
     * edge bounds skip 1 px at top and bottom, and the bottom tiles are shifted 1 px right.
     */
    public final void paintHighlightBox(Graphics g, int x, int y, int w, int h, int bgColor, int extra) {
        // 边框绘制参数
        int right = x + w;
        int bottom = y + h;

        // 绘制背景
        g.setColor(bgColor);
        g.setClip(x, y, w, h);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);

        int frameIndex = 1;
        int col = 0, row = 0;

        // 上边框重复绘制
        HitMap topEdge = this.frames[frameIndex][4];
        for (col = 0; col < w / topEdge.width + (w % topEdge.width == 0 ? 0 : 1); ++col)
            topEdge.paint(g, this.images, x + col * topEdge.width, y, x + 1, y, w - 2, h, null, null);

        // 下边框重复绘制
        HitMap bottomEdge = this.frames[frameIndex][5];
        for (col = 0; col < w / bottomEdge.width + (w % bottomEdge.width == 0 ? 0 : 1); ++col)
            bottomEdge.paint(g, this.images, x + col * bottomEdge.width + 1, bottom, x, y, w, h + 1, null, null);

        // 左边框重复绘制
        HitMap leftEdge = this.frames[frameIndex][6];
        for (row = 0; row < h / leftEdge.height + (h % leftEdge.height == 0 ? 0 : 1); ++row)
            leftEdge.paint(g, this.images, x, y + row * leftEdge.height, x, y + 1, w, h - 2, null, null);

        // 右边框重复绘制
        HitMap rightEdge = this.frames[frameIndex][7];
        for (row = 0; row < h / rightEdge.height + (h % rightEdge.height == 0 ? 0 : 1); ++row)
            rightEdge.paint(g, this.images, right, y + row * rightEdge.height, x, y + 1, w + 1, h - 2, null, null);

        // 四个角落
        this.frames[frameIndex][0].paint(g, this.images, x, y, x, y, w, h, null, null);
        this.frames[frameIndex][1].paint(g, this.images, right, y, x, y, w, h, null, null);
        this.frames[frameIndex][2].paint(g, this.images, x, bottom, x, y, w, h, null, null);
        this.frames[frameIndex][3].paint(g, this.images, right, bottom, x, y, w, h, null, null);
    }

    /**
     * Same steps as paintDialogBox, except that the border set comes from extra instead of always
     * being 0.
     */
    public final void paintPlainBox(Graphics g, int x, int y, int w, int h, int bgColor, int extra) {
        // 绘制背景
        g.setColor(bgColor);
        g.setClip(x, y, w, h);
        g.fillRect(x, y, w, h);

        // 边框重复绘制
        paintBorder(g, x, y, w, h, extra);

        // 绘制对话框四个角落
        HitMap[] corners = this.dialogCorners;
        int k = x + w;
        int m = y + h;
        corners[0].paint(g, this.images, x + 5, y + 5, x, y, w, h, null, null);
        corners[1].paint(g, this.images, k - 5, y + 5, x, y, w, h, null, null);
        corners[2].paint(g, this.images, x + 5, m - 5, x, y, w, h, null, null);
        corners[3].paint(g, this.images, k - 5, m - 5, x, y, w, h, null, null);

        // 顶部装饰
        HitMap decor = this.topDecor;
        decor.paint(g, this.images, k - decor.width - 1, y - decor.height + 3, x, y - decor.height, w, h + decor.height, null, null);
    }

    public final void paintBottomDecor(Graphics g, int x, int y, int w, int h) {
        HitMap decor = this.bottomDecor;
        // The decoration's top is placed its own height above the box's bottom, so it sits inside
        // the lower part of the box. The bounds begin height + 2 px above y and cover h + height
        // rows.
        decor.paint(g, this.images, x, y + h - decor.height, x, y - decor.height - 2, w, h + decor.height, null, null);
    }

    /**
     * Border set 1 with an open bottom: no bottom edge and no bottom corners are painted, and the
     * fill runs from y + 1 for the full h. Top tiles start 2 px right of x, and side tiles start 2
     * px below y.
     */
    public final void paintTabBox(Graphics g, int x, int y, int w, int h, int bgColor, int extra) {
        g.setColor(bgColor);
        g.setClip(x, y, w, h);
        g.fillRect(x + 1, y + 1, w - 2, h);
        int right = x + w;
        HitMap edge = this.frames[1][4];
        int n = w / edge.width + (w % edge.width == 0 ? 0 : 1);
        for (int i = 0; i < n; ++i) {
            edge.paint(g, this.images, x + i * edge.width + 2, y, x, y, w, h, null, null);
        }
        edge = this.frames[1][6];
        // Uses one tile fewer than paintBorder would: h 40 with 16 px pieces gives 2 + 1 - 1 = 2
        // tiles, at y + 2 and y + 18.
        for (n = 0; n < h / edge.height + (h % edge.height == 0 ? 0 : 1) - 1; ++n) {
            edge.paint(g, this.images, x, y + n * edge.height + 2, x, y, w, h, null, null);
        }
        edge = this.frames[1][7];
        for (n = 0; n < h / edge.height + (h % edge.height == 0 ? 0 : 1) - 1; ++n) {
            edge.paint(g, this.images, right, y + n * edge.height + 2, x, y, w + 1, h, null, null);
        }
        this.frames[1][0].paint(g, this.images, x, y, x, y, w, h, null, null);
        this.frames[1][1].paint(g, this.images, right, y, x, y, w, h, null, null);
    }

    public final void drawText(Graphics g, String text) {
        // The setTextCenter values are used as the box centre, moved 20 px down, so set them first.
        drawCenteredText(g, text, this.textCenterX, this.textCenterY + 20, GameCanvas.smallFont, 3);
    }

    /**
     * Box size is the text size plus twice each margin. For example, a 60 px string with margin 4
     * gives 68 wide, so the left edge is the centre minus 34. Text is drawn in yellow with the
     * TOP|LEFT anchor inside the margins; the anchor argument is not used.
     */
    public final void drawCenteredText(Graphics g, String text, int centerX, int centerY, Font font, int anchor) {
        int boxW = font.stringWidth(text) + (Share.systemBoxMaxHorizontalMargin << 1);
        int boxH = font.getHeight() + (Share.systemBoxMaxVerticalMargin << 1);
        int boxX = centerX - (boxW >> 1);
        int boxY = centerY - (boxH >> 1);
        // The set 0 box is painted first so the text lands on top of it.
        paintFramedBox(g, boxX, boxY, boxW, boxH, Share.systemBoxBackgroundColor, 0);
        g.setClip(boxX, boxY, boxW, boxH);
        g.setColor(16776960);
        g.setFont(font);
        Share.drawText(g, text, boxX + Share.systemBoxMaxHorizontalMargin, boxY + Share.systemBoxMaxVerticalMargin, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws value with one sprite per digit (index 0 to 9), advancing digitWidth per digit, and
     * returns the x after the last digit. Anchor Graphics.RIGHT right-aligns by the full width;
     * Graphics.HCENTER centres by half. The value must be non-negative, or a digit becomes a
     * negative index.
     */
    public static int drawNumber(Graphics g, Image[] images, int value, int x, int y, int digitWidth, int unused, Animation[] digits, int anchor) {
        int topPlace = 1;
        HitMap digitImage = null;
        int digit = 0;
        int place = 0;
        boolean started = false;
        int digitCount = StringUtil.digitCount(value);
        int drawX = x;
        // With three digits and digitWidth 8, RIGHT moves the start 24 px left and HCENTER moves
        // it 12 px left; with neither bit set, x is the left edge.
        if ((anchor & Graphics.RIGHT) != 0)
            drawX -= digitCount * digitWidth;
        else if ((anchor & Graphics.HCENTER) != 0)
            drawX -= (digitCount * digitWidth >> 1);
        // 最高位的位权
        for (place = 0; place < digitCount; ++place)
            topPlace *= 10;

        // 从高位到低位逐位绘制，跳过前导零
        for (place = topPlace; place > 0; place /= 10) {
            // The first pass always yields 0 and is skipped. For 305, topPlace = 1000 gives digits 0
            // (skipped), 3, 0 (kept once one is drawn), 5. The place == 1 test keeps at least the
            // ones digit.
            if (((digit = value % (10 * place) / place) > 0) || (started) || (place == 1)) {
                started = true;
                digitImage = digits[digit].getFrame().getBitmap();
                digitImage.paint(g, images, drawX, y, drawX + digitImage.originX, y + digitImage.originY, digitImage.width, digitImage.height, null, null);

                drawX += digitWidth;
            }
        }
        // With a LEFT anchor, x 10, value 305 and digitWidth 8, this returns 34, the x just right
        // of the number, ready for a following sprite.
        return drawX;
    }

    /**
     * Forwards to Share.drawText with the same text, position and anchor.
     */
    public static void drawLabel(Graphics g, int unused, String text, int x, int y, int anchor) {
        Share.drawText(g, text, x, y, anchor);
    }

    /**
     * Draws up to count lines starting at from (negative counts as 0) and stops at the array end.
     * Start 3, count 5, 6 lines draws 3 to 5. x is fixed at 15 and lines are lineHeight apart.
     */
    public static void drawLines(Graphics g, String[] lines, int from, int count, int x, int y, int lineHeight, Font font) {
        g.setFont(font);
        int i = 0;
        int end = Math.min(Math.max(from, 0) + count, lines.length);
        for (int index = Math.max(from, 0); index < end; ++index) {
            Share.drawText(g, lines[index], 15, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);

            ++i;
        }
    }

    /**
     * Uses the same range rules as drawLines, but lines start at x and are coloured, and only
     * array entry 0 is special. If entry 0 contains a full-width colon, the first split piece plus
     * the colon is drawn red and the second piece white right after it. That split drawing happens
     * only when from is 0 or below.
     */
    public static void drawColoredLines(Graphics g, String[] lines, int from, int count, int x, int y, int lineHeight, Font font) {
        g.setFont(font);
        int i = 0;
        int end = Math.min(Math.max(from, 0) + count, lines.length);
        for (int index = Math.max(from, 0); index < end; ++index) {
            if (index == 0) {
                if (lines[0].indexOf("：") != -1) {
                    String[] parts = StringUtil.split(lines[0], "：");
                    g.setColor(255, 0, 0);
                    Share.drawText(g, parts[0] + "：", x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);

                    g.setColor(255, 255, 255);
                    // The offset is measured with font, which was set on g at the start, so the
                    // white part begins exactly where the red prefix ends.
                    Share.drawText(g, parts[1], x + font.stringWidth(parts[0] + "："), y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(255, 255, 255);
                    Share.drawText(g, lines[0], x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.setColor(255, 255, 255);
                Share.drawText(g, lines[index], x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            ++i;
        }
    }
}
