/*
 * Checks that Color2 reads red, green and blue from a packed int (alpha dropped) or from three
 * ints, each kept to its low eight bits, by both constructors and by both setters.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Color2Test {
    private static void assertComponents(Color2 color, int red, int green, int blue) {
        assertEquals(red, color.red);
        assertEquals(green, color.green);
        assertEquals(blue, color.blue);
    }

    @Test
    public void aPackedValueSplitsIntoRedGreenAndBlueLeavingAlphaOut() {
        Color2 color = new Color2(null, 0x80FF8000);
        assertComponents(color, 255, 128, 0);
        color.setColor(0xFF0080FF);
        assertComponents(color, 0, 128, 255);
    }

    @Test
    public void eachComponentIsMaskedTo0To255() {
        Color2 color = new Color2(null, 300, -1, 256);
        // The expected values follow from masking with 0xFF: 300 & 0xFF is 44, -1 gives 255 and
        // 256 gives 0.
        assertComponents(color, 44, 255, 0);
        color.setRgb(511, 256, -256);
        assertComponents(color, 255, 0, 0);
    }
}
