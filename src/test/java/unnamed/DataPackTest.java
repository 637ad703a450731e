package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** .bin packs: int count, then per entry a UTF name, an int length and the bytes. */
@RunWith(Emulator.class)
public class DataPackTest {

    /**
     * readCount, the whole-pack reader, loadAll and loadEntry (which skips names and bytes of the
     * entries before) give the same entries, each a whole PNG; fengmian.bin's first entry is its
     * largest. Out of range gives null.
     */
    @Test
    public void readersAgreeOnEveryEntry() throws Exception {
        for (String path : new String[] { "/bin/fengmian.bin", "/bin/renwu.bin" }) {
            DataPack pack = new DataPack(path);
            byte[][] all = DataPack.loadAll(path);
            assertEquals(pack.size(), DataPack.readCount(path));
            assertEquals(pack.size(), all.length);
            for (int i = 0; i < all.length; i++) {
                assertArrayEquals(path + " " + i, pack.getEntry(i), all[i]);
                assertArrayEquals(path + " " + i, all[i], DataPack.loadEntry(path, i));
                Image.createImage(all[i], 0, all[i].length);
            }
            assertNull(DataPack.loadEntry(path, all.length));
            assertNull(DataPack.loadEntry(path, -1));
            assertNull(pack.getEntry(all.length));
        }
    }
}
