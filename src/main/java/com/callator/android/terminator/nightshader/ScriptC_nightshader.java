/*
 * Wraps a compiled RenderScript script so Java code can set its global variables and run its
 * function by slot number. The two allocations, the width and height ints, and two uint4 colours
 * go to their own slots. Each bind or set call also keeps the value in a Java field, which the
 * matching getter returns. Values are bound or set before invoke_filter runs the script's function
 * in slot 0.
 */
package com.callator.android.terminator.nightshader;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Long4;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_nightshader extends ScriptC {
    private static final String RESOURCE_NAME = "nightshader";
    /**
     * These slot numbers must match the order of the globals and the invokable function in the
     * compiled script; a mismatch writes to the wrong variable.
     */
    private static final int FILTER_FUNC_INDEX = 0;
    private static final int SHADOW_PIXELS_VAR_INDEX = 0;
    private static final int SCREEN_PIXELS_VAR_INDEX = 1;
    private static final int WIDTH_VAR_INDEX = 2;
    private static final int HEIGHT_VAR_INDEX = 3;
    private static final int NIGHT_COLOR_VAR_INDEX = 4;
    private static final int TRANSPARENT_VAR_INDEX = 5;

    private Allocation shadowPixels;
    private Allocation screenPixels;
    private int width;
    private int height;
    private Long4 nightColor;
    private Long4 transparent = new Long4();
    
    private FieldPacker intPacker;
    
    private FieldPacker uint4Packer;
    
    private Element int4Element;


    public ScriptC_nightshader(RenderScript rs) {
        // Finds the script's bytecode by name among the application's raw resources; getIdentifier
        // returns 0 if no such resource exists.
        this(rs, 
             rs.getApplicationContext().getResources(), 
             rs.getApplicationContext().getResources().getIdentifier(
                 RESOURCE_NAME, "raw", 
                 rs.getApplicationContext().getPackageName()));

    }

    public ScriptC_nightshader(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);

        // These zeros stay only in the Java field; the script's variable changes only when
        // set_transparent is called.
        transparent.x = 0;
        transparent.y = 0;
        transparent.z = 0;
        transparent.w = 0;
        int4Element = Element.I32_4(rs);

    }

    public void bind_shadowPixels(Allocation v) {
        shadowPixels = v;
        // Passing null unbinds the slot from any earlier allocation.
        if (v == null) bindAllocation(null, SHADOW_PIXELS_VAR_INDEX);
        else bindAllocation(v, SHADOW_PIXELS_VAR_INDEX);
    }
    
    public Allocation get_shadowPixels() {
        return shadowPixels;
    }
    public void bind_screenPixels(Allocation v) {
        screenPixels = v;
        if (v == null) bindAllocation(null, SCREEN_PIXELS_VAR_INDEX);
        else bindAllocation(v, SCREEN_PIXELS_VAR_INDEX);
    }
    
    public Allocation get_screenPixels() {
        return screenPixels;
    }

    synchronized public void set_width(int v) {
        setVar(WIDTH_VAR_INDEX, v);
        width = v;
    }
    
    public int get_width() {
        return width;
    }

    synchronized public void set_height(int v) {
        setVar(HEIGHT_VAR_INDEX, v);
        height = v;
    }
    
    public int get_height() {
        return height;
    }
    
    synchronized public void set_nightColor(Long4 v) {
        nightColor = v;
        // Holds four 32-bit unsigned values; addU32 packs x, y, z, w in that order, so each must
        // lie from 0 to 4294967295.
        FieldPacker fp = new FieldPacker(16/*sizeof(uint4)*/);
        fp.addU32(v);
        setVar(NIGHT_COLOR_VAR_INDEX, fp);
    }

    public Long4 get_nightColor() {
        return nightColor;
    }
    
    synchronized public void set_transparent(Long4 v) {
        transparent = v;
        FieldPacker fp = new FieldPacker(16/*sizeof(uint4)*/);
        fp.addU32(v);
        setVar(TRANSPARENT_VAR_INDEX, fp);
    }

    public Long4 get_transparent() {
        return transparent;
    }    
    
    public void invoke_filter() {
        invoke(FILTER_FUNC_INDEX);
    }
}
