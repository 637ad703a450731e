/*
 * Shows text in one of two ways, chosen by mode. Mode 0 is a framed dialog box that grows to full
 * size over three draw calls and scrolls up one line each time update is called. Mode 2 is a
 * full-screen black panel that reveals each line by widening its clip. Call setText before
 * setOpen(true), because the box opens only when the wrapped text gives a positive line count.
 * Animation moves forward inside draw, so its speed follows the draw rate. update advances the
 * page and closes the box once the last lines are visible.
 */
package unnamed;

import cn.com.cyrotor.twof.system.FramePainter;
import cn.com.cyrotor.twof.system.Share;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollText {
    private int boxStyle;
    /**
     * curWidth and curHeight are the box's current size while it grows. The remain fields hold
     * what is still to grow, and the step fields count the grow steps left.
     */
    private int curWidth;
    private int curHeight;
    private int remainWidth;
    private int widthSteps;
    private int remainHeight;
    private int heightSteps;
    private int width;
    private int height;
    private boolean open;
    /**
     * While set, the portrait keeps drawing and isBusy stays true, even after the box closes.
     */
    private boolean pinned;

    /**
     * 0 = scrolling dialog box, 2 = full screen line-by-line reveal.
     */
    public int mode;

    private String[] lines;

    private String text;

    private Font font;

    private int paddingX;
    private int paddingY;
    private int textWidth;
    private int textHeight;
    private int lineSpacing;
    /**
     * Set to -1 when the text is null; until text is set it stays 0, which keeps setOpen from
     * opening the box.
     */
    private int visibleLines;
    private int firstLine;
    private int lineHeight;
    /**
     * Pixel shift of the text during a one-line scroll; it drops to zero over later draws.
     */
    private int scrollOffset;
    private boolean alignRight;
    private Animation portrait;
    private FramePainter painter;
    private int revealLine;
    /**
     * Clip width for each line in mode 2. revealLine is the line currently being widened.
     */
    private int[] revealWidths;
    private int anchor;
    private int baseY;
    private CountdownTimer timer;

    public ScrollText(int style, int width, int height, Font font, int lineSpacing) {
        this.boxStyle = style;
        this.font = font;
        this.lineSpacing = lineSpacing;
        this.painter = Share.getFrameSprite();
        this.width = width;
        this.height = height;
        this.paddingX = 10;
        this.paddingY = 10;
        this.textWidth = width - (this.paddingX << 1);
        this.textHeight = height - (this.paddingY << 1);
        this.lineHeight = font.getHeight() + lineSpacing;
        this.timer = new CountdownTimer(1500L);
    }

    public final void setFrame(Animation f) {
        portrait = f;
    }

    /**
     * Sets the text to show; a null text closes the box.
     * 
     * @param content
     */
    public final void setText(String content) {
        text = content;
        if (content == null) {
            lines = null;
            visibleLines = -1;
            this.setOpen(false);
            return;
        }

        // An already open box restarts its grow animation, because setOpen resets only on a
        // closed-to-open change.
        if (open) {
            curWidth = 0;
            curHeight = 0;
            remainWidth = width;
            remainHeight = height;
            widthSteps = 3;
            heightSteps = 3;
            firstLine = 0;
            scrollOffset = 0;
        }
        // Literal backslash-n pairs in the text become real line breaks before wrapping.
        lines = StringUtil.wrapText(StringUtil.replace(content, "\\n", "\n"), textWidth, font);
        // Example: height 100 and padding 10 give textHeight 80. With a font height of 14 and
        // spacing 2, lineHeight is 16, so (80 + 2) / 16 = 5 lines.
        visibleLines = Math.max((textHeight + lineSpacing) / lineHeight, 1);
        revealWidths = new int[lines.length];
        revealLine = 0;
    }

    public final void setAlignRight(boolean value) {
        alignRight = value;
    }

    public final void setOpen(boolean value) {
        if (value && !open) {
            curWidth = 0;
            curHeight = 0;
            remainWidth = width;
            remainHeight = height;
            widthSteps = 3;
            heightSteps = 3;
            firstLine = 0;
            scrollOffset = 0;
            timer.start();
        }
        // The box stays closed when visibleLines is 0 or -1, whatever value is passed.
        open = value && visibleLines > 0;
    }

    public final void setPortraitVisible(boolean flag) {
        pinned = flag;
    }

    public final boolean isBusy() {
        return this.open || this.pinned;
    }

    public final void resize(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
        textWidth = newWidth - (paddingX << 1);
        textHeight = newHeight - (paddingY << 1);
        // An open box is re-wrapped at the new width. It is closed and reopened so the grow
        // animation and timer start again.
        if (this.open) {
            this.setText(this.text);
            this.setOpen(false);
            this.setOpen(true);
        }
    }

    /**
     * Advances to the next line, or closes the box when all text was shown.
     */
    public final void update() {
        if (mode == 0) {
            // Closes once the last page is on screen, or when there is no text.
            if (lines == null || firstLine + visibleLines >= lines.length) {
                this.setOpen(false);
                this.pinned = false;
                scrollOffset = 0;
                return;
            }

            // Scrolling waits until the box has finished growing. Each call moves down one line
            // and sets scrollOffset to one line height; draw then eases it back to zero.
            if (curWidth == width && curHeight == height) {
                scrollOffset = lineHeight;
                firstLine += 1;
            }
        } else if (mode == 2) {
            // While lines are still being revealed, this call shows all of them at once and pauses
            // the timer instead of closing.
            if (revealLine + 1 < lines.length) {
                // reveal all lines at once
                for (int index = 0; index < lines.length; index++) {
                    revealWidths[index] = GameCanvas.getInstance().getWidth();
                }

                timer.pause();
                return;
            }

            this.setOpen(false);
            this.pinned = false;
            scrollOffset = 0;
        }
    }

    public final void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public final void setBaseY(int y) {
        baseY = y;
    }

    public final void draw(Graphics g, int x, int y, int layer, Image[] images) {
        // The box is centred on x and rests its bottom edge on y.
        int left = x - (width >> 1);
        int top = y - height;
        if (pinned && portrait != null && images != null) {
            HitMap hitMap = portrait.getFrame().getBitmap();
            int portraitX = left;
            if (alignRight) {
                // Right alignment places the portrait flush with the box's right edge.
                portraitX = left + width - hitMap.width;
            }

            hitMap.paint(g, images, portraitX, top, portraitX + hitMap.originX, top + hitMap.originY, hitMap.width,
                    hitMap.height, null, null);
        }

        if (open) {
            if (mode == 0) {
                // the box grows to its full size in three steps
                if (widthSteps > 0) {
                    if (widthSteps > 1) {
                        // The first two steps each add 60% of what remains, and the last adds the
                        // rest. Example: for width 200, the steps add 120, then 48, then 32.
                        int step = remainWidth * 6 / 10;
                        remainWidth -= step;
                        curWidth += step;
                    } else {
                        curWidth += remainWidth;
                    }
                    --widthSteps;
                }

                if (heightSteps > 0) {
                    if (heightSteps > 1) {
                        int step = remainHeight * 6 / 10;
                        remainHeight -= step;
                        curHeight += step;
                    } else {
                        curHeight += remainHeight;
                    }

                    --heightSteps;
                }

                int boxX = left;
                if (alignRight) {
                    // A right-aligned box grows leftward from its right edge.
                    boxX = left + (width - curWidth);
                }

                painter.paintFramedBox(g, boxX - 5, top, curWidth + 9, curHeight, boxStyle, 0);
                if (lines != null && lines.length > 0) {
                    g.setColor(16777215);
                    // The clip shrinks by the part of the box not yet grown, so the text appears
                    // along with the box.
                    g.setClip(boxX + paddingX, top + paddingY, textWidth - (width - curWidth),
                            textHeight - (height - curHeight));
                    if (scrollOffset > 0) {
                        // During a scroll, one extra line starting at firstLine - 1 is drawn,
                        // shifted up by lineHeight minus scrollOffset, so the previous line slides
                        // out of view.
                        int offsetY = top + paddingY + scrollOffset - lineHeight;

                        FramePainter.drawColoredLines(g, lines, firstLine - 1, visibleLines + 1, left + paddingX,
                                offsetY, lineHeight, font);
                        scrollOffset = Math.max(scrollOffset - Share.dialogScrollSpeed, 0);
                    } else {

                        FramePainter.drawColoredLines(g, lines, firstLine, visibleLines, left + paddingX,
                                top + paddingY + scrollOffset, lineHeight, font);
                    }
                }

                if (curWidth == width && curHeight == height
                        && firstLine + visibleLines < lines.length) {
                    return;
                }
            } else if (mode == 2) {
                GameCanvas game = GameCanvas.getInstance();
                g.setColor(0);
                g.fillRect(0, 0, game.width, game.height);
                g.setColor(16777215);
                g.setFont(font);
                // Each draw widens the current line's clip by 10 pixels until it reaches the
                // screen width, then moves to the next line. After the last line, the timer is
                // paused and the box closes once no time remains.
                if (revealWidths[revealLine] < game.width) {
                    revealWidths[revealLine] = revealWidths[revealLine] + 10;
                } else if (revealLine + 1 < lines.length) {
                    revealLine++;
                } else {
                    timer.pause();
                    if (timer.getRemaining() <= 0L) {
                        this.setOpen(false);
                        this.pinned = false;
                        scrollOffset = 0;
                    }
                }

                int offsetX;
                // A TOP|LEFT anchor puts the text at x = 10; any other anchor keeps it at the
                // screen centre.
                if (anchor == (Graphics.TOP | Graphics.LEFT)) {
                    offsetX = game.centerX - 10;
                } else {
                    offsetX = 0;
                }

                for (int line = 0; line < revealLine + 1; ++line) {
                    g.setClip(0, baseY - 30, revealWidths[line], (line + 1) * lineHeight);

                    for (int i = 0; i < lines.length; ++i) {
                        g.drawString(lines[i], game.centerX - offsetX, baseY
                                + i * lineHeight - 30, anchor);
                    }
                }

                // The hint string appears only after the first line is fully revealed.
                if (revealWidths[0] >= game.width) {
                    g.setClip(0, 0, game.width, game.height);
                    g.drawString("\u4e2d\u95f4\u952e\u8df3\u8fc7", game.centerX, game.height - 25,
                            Graphics.TOP | Graphics.HCENTER);
                }

                return;
            }
        }
    }
}
