/*
 * Fills shadowPixels with the Earth's shadow, as ShadowView.drawShadowPixelsJava does: the night
 * colour below nightElevation and a twilight fade from there up to the horizon.
 * The globals are exported in the order that ScriptC_drawshadow indexes them.
 */
#pragma version(1)
#pragma rs java_package_name(com.callator.android.terminator.drawshadow)

int32_t *shadowPixels;
int width;
int height;
int nightColor;
int nightAlpha;
float declCos;
float declSin;
float eot;
float nightElevation;

void draw() {
    int color = nightColor | nightAlpha << 24;
    float elev1 = nightElevation * 0.25f;
    float elev2 = nightElevation * 1.25f;
    for (int x = 0; x < width; x++) {
        // Hour angle of column x: the left edge is -PI, shifted by the equation of time
        float hourAngleCos = cos(2.f * M_PI * x / (float)width + eot - M_PI);
        for (int y = 0; y < height; y++) {
            float latitude = M_PI / 2.f - (float)y / height * M_PI;
            float elev = degrees(asin(hourAngleCos * declCos * cos(latitude) + sin(latitude) * declSin));
            int pixel = 0;
            if (elev < nightElevation) {
                pixel = color;
            } else if (elev <= 0) {
                pixel = (int)round((elev1 + elev) / elev2 * (float)nightAlpha) << 24 | nightColor;
            }
            shadowPixels[x + y * width] = pixel;
        }
    }
}
