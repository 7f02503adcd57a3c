/*
 * Holds one decoded extended-analog reply as twelve independent fields, each written through its
 * setter and read back through its getter; nothing ties the fields together or checks their
 * ranges. toString serializes the fields themselves with Gson, so all twelve appear, with unset
 * ones as 0.
 */
package com.elsano.atxremoteviewer.data;

import com.google.gson.Gson;

/**
 * Values of the extended analog channels; a channel the reply's mask leaves out stays 0.
 */
public class AnalogValResponse {
    private short s_peso_olio_nuovo;
    private short s_peso_olio_esausto;
    private short s_peso_additivo;
    /**
     * The us_ channels are still signed Java shorts: a raw 0xFF38 reads back as -200, while
     * getUs_press_PS2() & 0xFFFF gives 65336.
     */
    private short us_press_PS1;
    private short us_press_PS2;
    /**
     * Both temperatures are int rather than short; in the parser test the ambient one comes from a
     * single byte, 0x19, and reads back as 25.
     */
    private int c_temp_olio;
    private short us_rpm_ventola;
    private int c_temp_amb;
    /**
     * In the parser test, mask bit 11 fills s_velocita_po_esausto from the bytes 00 07, giving 7.
     */
    private short s_velocita_press_PS1;
    private short s_velocita_press_PS2;
    private short s_velocita_po_nuovo;
    private short s_velocita_po_esausto;

    public short getS_peso_olio_nuovo() {
        return s_peso_olio_nuovo;
    }

    public void setS_peso_olio_nuovo(short s_peso_olio_nuovo) {
        this.s_peso_olio_nuovo = s_peso_olio_nuovo;
    }

    public short getS_peso_olio_esausto() {
        return s_peso_olio_esausto;
    }

    public void setS_peso_olio_esausto(short s_peso_olio_esausto) {
        this.s_peso_olio_esausto = s_peso_olio_esausto;
    }

    public short getS_peso_additivo() {
        return s_peso_additivo;
    }

    public void setS_peso_additivo(short s_peso_additivo) {
        this.s_peso_additivo = s_peso_additivo;
    }

    public short getUs_press_PS1() {
        return us_press_PS1;
    }

    public void setUs_press_PS1(short us_press_PS1) {
        this.us_press_PS1 = us_press_PS1;
    }

    public short getUs_press_PS2() {
        return us_press_PS2;
    }

    public void setUs_press_PS2(short us_press_PS2) {
        this.us_press_PS2 = us_press_PS2;
    }

    public int getC_temp_olio() {
        return c_temp_olio;
    }

    public void setC_temp_olio(int c_temp_olio) {
        this.c_temp_olio = c_temp_olio;
    }

    public short getUs_rpm_ventola() {
        return us_rpm_ventola;
    }

    public void setUs_rpm_ventola(short us_rpm_ventola) {
        this.us_rpm_ventola = us_rpm_ventola;
    }

    public int getC_temp_amb() {
        return c_temp_amb;
    }

    public void setC_temp_amb(int c_temp_amb) {
        this.c_temp_amb = c_temp_amb;
    }

    public short getS_velocita_press_PS1() {
        return s_velocita_press_PS1;
    }

    public void setS_velocita_press_PS1(short s_velocita_press_PS1) {
        this.s_velocita_press_PS1 = s_velocita_press_PS1;
    }

    public short getS_velocita_press_PS2() {
        return s_velocita_press_PS2;
    }

    public void setS_velocita_press_PS2(short s_velocita_press_PS2) {
        this.s_velocita_press_PS2 = s_velocita_press_PS2;
    }

    public short getS_velocita_po_nuovo() {
        return s_velocita_po_nuovo;
    }

    public void setS_velocita_po_nuovo(short s_velocita_po_nuovo) {
        this.s_velocita_po_nuovo = s_velocita_po_nuovo;
    }

    public short getS_velocita_po_esausto() {
        return s_velocita_po_esausto;
    }

    public void setS_velocita_po_esausto(short s_velocita_po_esausto) {
        this.s_velocita_po_esausto = s_velocita_po_esausto;
    }

    @Override
    public String toString() {
        // A new Gson is built on every call, and the output is one JSON object keyed by field
        // name, for example {"s_peso_olio_nuovo":0,...}.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
