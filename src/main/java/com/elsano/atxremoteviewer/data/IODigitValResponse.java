/*
 * Holds three 32-bit words, each set and read whole, with no per-bit access here; a caller picks
 * out a line by masking. toString writes the three as JSON numbers.
 */
package com.elsano.atxremoteviewer.data;

import com.google.gson.Gson;

/**
 * Input levels, output settings and real output levels of the controller, one bit a line.
 */
public class IODigitValResponse {
    /**
     * As a signed int, a word with its top bit set reads back negative: 0x80000000 is -2147483648.
     */
    private int ulInputLevel;
    private int ulOutput;
    private int ulOutputRealLevel;

    public int getUlInputLevel() {
        return ulInputLevel;
    }

    public void setUlInputLevel(int ulInputLevel) {
        this.ulInputLevel = ulInputLevel;
    }

    public int getUlOutput() {
        return ulOutput;
    }

    public void setUlOutput(int ulOutput) {
        this.ulOutput = ulOutput;
    }

    public int getUlOutputRealLevel() {
        return ulOutputRealLevel;
    }

    public void setUlOutputRealLevel(int ulOutputRealLevel) {
        this.ulOutputRealLevel = ulOutputRealLevel;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
