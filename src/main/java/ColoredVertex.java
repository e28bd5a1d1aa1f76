// ---------------------------------------------------------------------
//	ColoredVertex container for position and color
// ---------------------------------------------------------------------

class ColoredVertex {
    private final bmenu context;
    float x, y, z;
    float tmpX, tmpY, tmpZ;
    int size;
    Color2 color;

    /**
     * This constructor leaves color null, so setColor throws NullPointerException until a color is
     * assigned.
     */
    ColoredVertex(bmenu context) {
        this.context = context;
    }

    /**
     * Defaults to white: 0xFFFFFF gives red, green and blue all 255.
     */
    ColoredVertex(bmenu context, float x, float y, float z) {
        this.context = context;
        this.x = x;
        this.y = y;
        this.z = z;
        this.size = 0;
        this.color = new Color2(context, 0xFFFFFF);
    }

    ColoredVertex(bmenu context, float x, float y, float z, int color) {
        this.context = context;
        this.x = x;
        this.y = y;
        this.z = z;
        this.size = 0;
        this.color = new Color2(context, color);
    }

    /**
     * Changes the existing Color2 in place rather than replacing it.
     */
    void setColor(int argb) {
        color.setColor(argb);
    }
}
