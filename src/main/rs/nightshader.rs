/*
 * Blends the shadow drawn into the viewport (shadowPixels) over the night map's screen pixels
 * (screenPixels), as the Java blend in ShadowView.onDraw does: night-coloured or transparent
 * shadow pixels keep the map's colour and take the shadow's alpha, other pixels replace it.
 * The globals are exported in the order that ScriptC_nightshader indexes them.
 */
#pragma version(1)
#pragma rs java_package_name(com.callator.android.terminator.nightshader)

int32_t *shadowPixels;
int32_t *screenPixels;
int width;
int height;
uint4 nightColor;
uint4 transparent;

// ShadowView.NIGHT_COLOR
static const int NIGHT_RGB = 0x000f1f52;

void filter() {
    for (int index = 0; index < width * height; index++) {
        int shadowPixel = shadowPixels[index];
        int shadowPixelNoAlpha = shadowPixel & 0x00ffffff;
        if (shadowPixelNoAlpha == NIGHT_RGB || shadowPixelNoAlpha == 0) {
            screenPixels[index] = (screenPixels[index] & 0x00ffffff) | shadowPixel;
        } else {
            screenPixels[index] = shadowPixel;
        }
    }
}
