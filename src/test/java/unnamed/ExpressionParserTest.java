package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The integer expressions of configs and scripts: layout positions, stat formulas, event flags. */
@RunWith(Emulator.class)
public class ExpressionParserTest {

    @Test
    public void precedenceAndAssociativity() {
        ExpressionParser p = new ExpressionParser();
        assertEquals(14, p.evaluate("2+3*4"));
        assertEquals(20, p.evaluate("(2 + 3) * 4"));
        assertEquals(3, p.evaluate("8-3-2"));
        assertEquals(2, p.evaluate("12/3/2"));
        assertEquals(18, p.evaluate("2*3^2"));
        assertEquals(512, p.evaluate("2^3^2"));
        assertEquals(1, p.evaluate("7^0"));
        assertEquals(-3, p.evaluate("-7/2"));
        assertEquals(1, p.evaluate("10%3"));
        assertEquals(-5, p.evaluate("-(2+3)"));
        assertEquals(-1, p.evaluate("2-(-1+4)"));
    }

    /**
     * As the canvases and PartyMember use it: "name=value" stores and returns the value; names hold dots
     * and digits; a name may open a plain expression; an unset name reads 0 (event flags); the
     * saved names and values, negatives included, restore through "name=value".
     */
    @Test
    public void variablesAsTheScriptsUseThem() {
        ExpressionParser p = new ExpressionParser();
        assertEquals(240, p.evaluate("screen.width=240"));
        p.evaluate("screen.height = 320");
        assertEquals(120, p.evaluate("screen.width/2"));
        assertEquals(190, p.evaluate("screen.width-50"));
        assertEquals(180, p.evaluate("screen.height/2+20"));
        assertEquals(320, p.evaluate("screen.height"));
        assertEquals(0, p.evaluate("event2901"));
        p.evaluate("lv=3");
        assertEquals(160, p.evaluate("100+lv*20"));
        p.evaluate("player.x=-5");
        String[] names = p.getVariableNames();
        Arrays.sort(names);
        assertEquals("[lv, player.x, screen.height, screen.width]", Arrays.toString(names));
        ExpressionParser restored = new ExpressionParser();
        for (String name : names) {
            restored.evaluate(name + "=" + p.evaluate(name));
        }
        assertEquals(-5, restored.evaluate("player.x"));
        assertEquals(240, restored.evaluate("screen.width"));
    }

    /** Malformed text and a zero divisor throw IllegalArgumentException rather than give a number. */
    @Test
    public void errors() {
        ExpressionParser p = new ExpressionParser();
        for (String bad : new String[] { "", "  ", "2 3", "(1+2", "1+", "1/0", "5%0", "2=3", "12ab", "1&2" }) {
            try {
                long v = p.evaluate(bad);
                fail("\"" + bad + "\" gave " + v);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
