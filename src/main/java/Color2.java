// ---------------------------------------------------------------------
//	Color class holding a packed RGB value and its components.
// ---------------------------------------------------------------------

class Color2 {
    private final bmenu context;
    int packed, red, green, blue;

    Color2(bmenu context, int argb) {
        this.context = context;
        packed = argb;
        // Alpha stays in packed but no component holds it, e.g. 0x80FF8000 gives red 255, green
        // 128, blue 0.
        red  = (argb & 0xff0000) >> 16;
        green = (argb & 0xff00) >> 8;
        blue = (argb & 0xff);
    }

    Color2(bmenu context, int r, int g, int b) {
        this.context = context;
        // Each component is masked to 0..255, so 300 becomes 44.
        red   = r & 0xff;
        green = g & 0xff;
        blue  = b & 0xff;
        packed= (r << 16) | (g << 8) | b;
    }

    void setColor(int argb) {
        packed= argb;
        red  = (argb & 0xff0000) >> 16;
        green = (argb & 0xff00) >> 8;
        blue = (argb & 0xff);
    }

    void setRgb(int r, int g, int b) {
        red   = r & 0xff;
        green = g & 0xff;
        blue  = b & 0xff;
        packed= (r << 16) | (g << 8) | b;
    }
}
