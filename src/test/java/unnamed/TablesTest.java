package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The .str readers: StringTable (count + UTF strings) and ConfigTable's key=value lines. */
@RunWith(Emulator.class)
public class TablesTest {
    static final String TIPS = "/str/tips_in_loading.str";

    /** load, get and loadAt read the same strings (CJK ones, so UTF byte lengths differ from char counts); out of range gives null. */
    @Test
    public void stringTableReadersAgreeAndGiveNullOutOfRange() throws Exception {
        String[] all = StringTable.load(TIPS);
        StringTable table = new StringTable(TIPS);
        assertTrue(all.length > 1);
        for (int i = 0; i < all.length; i++) {
            assertTrue(all[i], all[i].startsWith("提示："));
            assertEquals(all[i], table.get(i));
            assertEquals(all[i], StringTable.loadAt(TIPS, i));
        }
        assertNull(table.get(all.length));
        assertNull(table.get(-1));
        assertNull(StringTable.loadAt(TIPS, all.length));
        assertNull(StringTable.loadAt(TIPS, -1));
    }

    /** Key before the first '=', both sides trimmed; '#' keys and lines without '=' dropped; a later key wins. */
    @Test
    public void configLines() {
        ConfigTable c = new ConfigTable(new String[] {
                " 系统框X坐标 = screen.width/2 ", "a=b=c", "#注释=1", "no separator", "=empty key", "dup=1", "dup=2", "blank=" });
        assertEquals("screen.width/2", c.get("系统框X坐标"));
        assertEquals("b=c", c.get("a"));
        assertNull(c.get("#注释"));
        assertNull(c.get("no separator"));
        assertNull(c.get(""));
        assertEquals("2", c.get("dup"));
        assertEquals("", c.get("blank"));
    }

    /** The path constructor reads a shipped config through StringTable, as Share and PartyMember do. */
    @Test
    public void shippedConfigFile() {
        ConfigTable c = new ConfigTable("/str/config_qmf.str");
        assertEquals("秦沐枫", c.get("名字"));
        assertEquals("lv*100", c.get("升级所需经验"));
    }
}
