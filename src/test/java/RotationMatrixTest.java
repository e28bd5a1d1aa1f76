/*
 * Turns the vertex (1, 2, 3) by given Euler angles and checks the result against worked positions,
 * and checks that an arbitrary turn keeps the vertex's length.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RotationMatrixTest {
    /**
     * Float sines and cosines of a quarter turn are not exactly 0 or 1, so results are compared
     * within this tolerance.
     */
    private static final float EPSILON = 1e-5f;

    /** The vertex (1, 2, 3) after the turn by these angles. */
    private static ColoredVertex turned(float fx, float fy, float fz) {
        RotationMatrix rotation = new RotationMatrix(null);
        rotation.setEulerAngles(fx, fy, fz);
        ColoredVertex vertex = new ColoredVertex(null, 1, 2, 3);
        rotation.transform(vertex);
        return vertex;
    }

    private static void assertTurned(float fx, float fy, float fz, float x, float y, float z) {
        ColoredVertex vertex = turned(fx, fy, fz);
        assertEquals(x, vertex.x, EPSILON);
        assertEquals(y, vertex.y, EPSILON);
        assertEquals(z, vertex.z, EPSILON);
    }

    @Test
    public void zeroAnglesLeaveTheVertexWhereItIs() {
        assertTurned(0, 0, 0, 1, 2, 3);
    }

    @Test
    public void aQuarterTurnAboutOneAxisMovesTheVertexWhereTheMatrixSays() {
        float quarter = (float) (Math.PI / 2);
        // About x, y takes the old z and z the negated old y; about y, x takes -z and z takes x;
        // about z, x takes y and y takes -x.
        assertTurned(quarter, 0, 0, 1, 3, -2);
        assertTurned(0, quarter, 0, -3, 2, 1);
        assertTurned(0, 0, quarter, 2, -1, 3);
    }

    @Test
    public void everyRowReadsTheOriginalVertexSoItKeepsItsLength() {
        ColoredVertex vertex = turned(0.3f, -1.1f, 2.0f);
        float length = (float) Math.sqrt(vertex.x * vertex.x + vertex.y * vertex.y + vertex.z * vertex.z);
        // Any rotation keeps the length sqrt(1 + 4 + 9) = sqrt(14), about 3.742. If transform
        // overwrote a coordinate before later rows read it, the length would drift and this check
        // would fail.
        assertEquals((float) Math.sqrt(14), length, EPSILON);
    }
}
