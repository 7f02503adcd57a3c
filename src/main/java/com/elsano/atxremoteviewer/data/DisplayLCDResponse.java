/*
 * Collects one display transfer. Setters store the geometry and position values as given, and
 * appendData adds each page to one growing byte list, so the image bytes keep the order in which
 * pages were appended. Nothing here checks pos or nextPos against the list or clears the list
 * between transfers. toString writes every field as JSON, each buffered byte included.
 */
package com.elsano.atxremoteviewer.data;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller's display: its geometry and the image bytes gathered over the pages of one transfer.
 */
public class DisplayLCDResponse {
    private int screenHeight;
    private int screenWidth;
    /**
     * As chars these hold unsigned 16-bit values, and Gson writes each one as a one-character
     * string rather than a number.
     */
    private char dataHRatio;
    private char dataVRatio;
    private int dataLeft;
    private int dataTop;
    private int dataHeight;
    private int dataWidth;
    private byte mode;
    private int pos;
    private int nextPos;
    /**
     * Created once and never replaced; getData returns this same list, so changes made through it
     * change the object.
     */
    private List<Byte> data = new ArrayList<>();

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public char getDataHRatio() {
        return dataHRatio;
    }

    public void setDataHRatio(char dataHRatio) {
        this.dataHRatio = dataHRatio;
    }

    public char getDataVRatio() {
        return dataVRatio;
    }

    public void setDataVRatio(char dataVRatio) {
        this.dataVRatio = dataVRatio;
    }

    public int getDataLeft() {
        return dataLeft;
    }

    public void setDataLeft(int dataLeft) {
        this.dataLeft = dataLeft;
    }

    public int getDataTop() {
        return dataTop;
    }

    public void setDataTop(int dataTop) {
        this.dataTop = dataTop;
    }

    public int getDataHeight() {
        return dataHeight;
    }

    public void setDataHeight(int dataHeight) {
        this.dataHeight = dataHeight;
    }

    public int getDataWidth() {
        return dataWidth;
    }

    public void setDataWidth(int dataWidth) {
        this.dataWidth = dataWidth;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getNextPos() {
        return nextPos;
    }

    public void setNextPos(int nextPos) {
        this.nextPos = nextPos;
    }

    public List<Byte> getData() {
        return data;
    }

    /**
     * Adds one page of the image bytes after those already received.
     */
    public void appendData(List<Byte> page) {
        // addAll keeps the page's order: 5 bytes held plus a 3-byte page leaves 8, with the new
        // ones at indices 5 to 7. A null page throws NullPointerException.
        data.addAll(page);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
