/*
 * Java binding for a RenderScript script that is loaded from a raw resource named drawshadow. Each
 * exported variable has a fixed slot index. Its setter pushes the value into the script with
 * setVar and also keeps a Java-side copy, which the matching getter returns. bind_shadowPixels
 * attaches an allocation to slot 0. invoke_draw runs exported function 0 using whatever variables
 * and allocation have been pushed before the call.
 */
package com.callator.android.terminator.drawshadow;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_drawshadow extends ScriptC {
    private static final String __rs_resource_name = "drawshadow";
    // Constructor
    public  ScriptC_drawshadow(RenderScript rs) {
        // The resource id is looked up by name at runtime through getIdentifier, which returns 0
        // if the package has no raw resource with this name.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw",
                rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_drawshadow(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __I32_4 = Element.I32_4(rs);
    }

    private Element __I32_4;
    private FieldPacker __rs_fp_F32;
    private FieldPacker __rs_fp_I32;
    /**
     * These slot numbers must match the order in which the compiled script exports its globals; a
     * mismatch would write values into the wrong script variable.
     */
    private final static int mExportVarIdx_shadowPixels = 0;
    private Allocation mExportVar_shadowPixels;
    public void bind_shadowPixels(Allocation v) {
        mExportVar_shadowPixels = v;
        if (v == null) bindAllocation(null, mExportVarIdx_shadowPixels);
        else bindAllocation(v, mExportVarIdx_shadowPixels);
    }

    public Allocation get_shadowPixels() {
        return mExportVar_shadowPixels;
    }

    private final static int mExportVarIdx_width = 1;
    private int mExportVar_width;
    /**
     * The cached copy is only updated after setVar returns, so if setVar throws, get_width keeps
     * reporting the previous value. The other setters follow the same order.
     */
    public synchronized void set_width(int v) {
        setVar(mExportVarIdx_width, v);
        mExportVar_width = v;
    }

    /**
     * Returns the value last passed to set_width, not a value read back from the script; it stays
     * 0 until the setter is called.
     */
    public int get_width() {
        return mExportVar_width;
    }

    private final static int mExportVarIdx_height = 2;
    private int mExportVar_height;
    public synchronized void set_height(int v) {
        setVar(mExportVarIdx_height, v);
        mExportVar_height = v;
    }

    public int get_height() {
        return mExportVar_height;
    }

    private final static int mExportVarIdx_nightColor = 3;
    private int mExportVar_nightColor;
    public synchronized void set_nightColor(int v) {
        setVar(mExportVarIdx_nightColor, v);
        mExportVar_nightColor = v;
    }

    public int get_nightColor() {
        return mExportVar_nightColor;
    }

    private final static int mExportVarIdx_nightAlpha = 4;
    private int mExportVar_nightAlpha;
    public synchronized void set_nightAlpha(int v) {
        setVar(mExportVarIdx_nightAlpha, v);
        mExportVar_nightAlpha = v;
    }

    public int get_nightAlpha() {
        return mExportVar_nightAlpha;
    }

    private final static int mExportVarIdx_declCos = 5;
    private float mExportVar_declCos;
    public synchronized void set_declCos(float v) {
        setVar(mExportVarIdx_declCos, v);
        mExportVar_declCos = v;
    }

    public float get_declCos() {
        return mExportVar_declCos;
    }

    private final static int mExportVarIdx_declSin = 6;
    private float mExportVar_declSin;
    public synchronized void set_declSin(float v) {
        setVar(mExportVarIdx_declSin, v);
        mExportVar_declSin = v;
    }

    public float get_declSin() {
        return mExportVar_declSin;
    }

    private final static int mExportVarIdx_eot = 7;
    private float mExportVar_eot;
    public synchronized void set_eot(float v) {
        setVar(mExportVarIdx_eot, v);
        mExportVar_eot = v;
    }

    public float get_eot() {
        return mExportVar_eot;
    }

    private final static int mExportVarIdx_nightElevation = 8;
    private float mExportVar_nightElevation;
    public synchronized void set_nightElevation(float v) {
        setVar(mExportVarIdx_nightElevation, v);
        mExportVar_nightElevation = v;
    }

    public float get_nightElevation() {
        return mExportVar_nightElevation;
    }

    private final static int mExportFuncIdx_draw = 0;
    /**
     * Runs script function slot 0 synchronously from the Java side's view; results land in
     * whatever allocation the script writes to.
     */
    public void invoke_draw() {
        invoke(mExportFuncIdx_draw);
    }

}
