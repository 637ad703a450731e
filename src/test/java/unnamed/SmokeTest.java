package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        Emulator.startGame();
        Emulator.until(cn.com.cyrotor.twof.system.XjoyCanvas.class);
    }
}
