/*
 * Wraps text to a width with GameUtil.wrapText and hands it out page by page, with the page size
 * set by the font height.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextPager {
    private String[] lines;
    private int linesPerPage;
    private int pageCount;

    public TextPager(String text, int width, int protectedW, int protectedH, Font font) {
        if (font == null) {
            font = GameCanvas.defaultFont;
        }

        this.lines = GameUtil.wrapText(text, width, font);
        // A font 15 pixels high gives 3205 / 20 = 160 lines per page; a result of zero or less
        // leaves no pages and no lines.
        this.linesPerPage = 3205 / (font.getHeight() + 5);
        if (this.linesPerPage <= 0) {
            this.pageCount = 0;
            this.lines = null;
        } else {
            // Rounds lines over page size up, with at least 1 page: 161 lines make 2 pages, and 0
            // lines still make 1 empty page.
            this.pageCount = Math.max(1, (this.lines.length - 1) / this.linesPerPage + 1);
        }

    }

    public final String[] getPage(int curPage) {
        if (this.pageCount > 0) {
            int start;
            String[] pageLines = new String[Math.min(this.lines.length, curPage * this.linesPerPage) - (start = (curPage - 1) * this.linesPerPage)];

            for (int i = 0; i < pageLines.length; ++i) {
                pageLines[i] = this.lines[i + start];
            }

            return pageLines;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public final boolean equals(Object obj) {
        if (obj instanceof TextPager) {
            TextPager textPager = (TextPager) obj;
            if (this.linesPerPage == textPager.linesPerPage && this.pageCount == textPager.pageCount && this.lines.length == textPager.lines.length) {
                for (int i = 0; i < this.lines.length; ++i) {
                    if (!this.lines[i].equals(textPager.lines[i])) {
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
