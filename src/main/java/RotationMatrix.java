/**
 * Builds a 3x3 rotation matrix from three Euler angles and applies it to vertices in place. Call
 * setEulerAngles before transform, because the entries start at zero and would send every vertex
 * to the origin.
 */
class RotationMatrix {
    private final bmenu context;
    float           m00, m10, m20, m01, m11, m21, m02, m12, m22;

    RotationMatrix(bmenu context) {
        this.context = context;
    }

    void transform(ColoredVertex out) {
        // Each result needs the original x, y and z, so all three go into the tmp fields before
        // any of them is overwritten.
        out.tmpX = m00 * out.x + m01 * out.y + m02 * out.z;
        out.tmpY = m10 * out.x + m11 * out.y + m12 * out.z;
        out.tmpZ = m20 * out.x + m21 * out.y + m22 * out.z;
        out.x = out.tmpX;
        out.y = out.tmpY;
        out.z = out.tmpZ;
    }

    void setEulerAngles(float fx, float fy, float fz) {
        float       cx, sx;
        float       cz, sz;
        float       cy, sy;

        // The angles are in radians, as Math.cos and Math.sin expect.
        cx = (float) Math.cos(fx);
        sx = (float) Math.sin(fx);
        cy = (float) Math.cos(fy);
        sy = (float) Math.sin(fy);
        cz = (float) Math.cos(fz);
        sz = (float) Math.sin(fz);

        m00 = cz * cy;
        m01 = sz * cy;
        m02 = -sy;
        m10 = cz * sy * sx - sz * cx;
        m11 = sz * sy * sx + cx * cz;
        m12 = sx * cy;
        m20 = cz * sy * cx + sz * sx;
        m21 = sz * sy * cx - cz * sx;
        m22 = cx * cy;
    }

}
