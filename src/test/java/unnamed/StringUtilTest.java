package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;

/** StringUtil as its callers use it: script and config splitting, text wrapping, dice. */
@RunWith(Emulator.class)
public class StringUtilTest {

    /**
     * Literal separators, not patterns ("|", "$"), several characters long (Share.parseRegions'
     * "},{") or full-width (FramePainter's "："); empty pieces keep the positions of item fields,
     * and a trailing one is kept (FramePainter reads piece 1 of "名字：").
     */
    @Test
    public void split() {
        String item = "金疮药|药品|1|无|20|user.addHP(50);item.remove()||0|恢复50点命值。|0|0";
        String[] f = StringUtil.split(item, "|");
        assertEquals(11, f.length);
        assertEquals("", f[6]);
        assertEquals("恢复50点命值。", f[8]);
        assertArrayEquals(new String[] { "系统", "是否购买？", "0" }, StringUtil.split("系统$是否购买？$0", "$"));
        assertArrayEquals(new String[] { "0,0,16,16,up", "8,8,4,4,keep" }, StringUtil.split("0,0,16,16,up},{8,8,4,4,keep", "},{"));
        assertArrayEquals(new String[] { "秦沐枫", "你好" }, StringUtil.split("秦沐枫：你好", "："));
        assertArrayEquals(new String[] { "秦沐枫", "" }, StringUtil.split("秦沐枫：", "："));
        assertArrayEquals(new String[] { "3" }, StringUtil.split("3", ","));
    }

    /**
     * Lines fit the width, are filled greedily (the next character would not fit), lose no text,
     * break at every '\n' (ScrollText turns a written "\n" into one first), and a character wider
     * than the width still gets a line of its own.
     */
    @Test
    public void wrapText() {
        Font font = GameCanvas.smallFont;
        String text = StringUtil.replace("提示：连按两次方向键可以跑步。左软键打开菜单，可以更换装备。\\n记得经常保存进度。\\n\\nEnd", "\\n", "\n");
        for (int width : new int[] { 210, 60, font.charWidth('提') - 1 }) {
            String[] lines = StringUtil.wrapText(text, width, font);
            StringBuilder joined = new StringBuilder();
            int rest = 0;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                joined.append(line);
                rest += line.length();
                boolean hardBreak = rest < text.length() && text.charAt(rest) == '\n';
                if (hardBreak) {
                    joined.append('\n');
                    rest++;
                }
                assertTrue(width + ": " + line, font.stringWidth(line) <= width || line.length() == 1);
                if (!hardBreak && i < lines.length - 1) {
                    assertTrue(width + ": " + line, line.length() > 0
                            && font.stringWidth(line + text.charAt(rest)) > width);
                }
            }
            assertEquals(text, joined.toString());
        }
        assertArrayEquals(new String[] { "记得", "", "End" }, StringUtil.wrapText("记得\n\nEnd", 200, font));
    }

    /** randomInt's bounds are both reachable and never passed (callers index arrays with 0..length-1); chance(n, n) always, chance(0, n) never. */
    @Test
    public void randomBounds() {
        TreeSet<Integer> seen = new TreeSet<Integer>();
        for (int i = 0; i < 2000; i++) {
            seen.add(StringUtil.randomInt(-2, 2));
            assertTrue(StringUtil.chance(100, 100));
            assertTrue(!StringUtil.chance(0, 100));
        }
        assertEquals("[-2, -1, 0, 1, 2]", seen.toString());
        assertEquals(4, StringUtil.randomInt(4, 4));
    }
}
