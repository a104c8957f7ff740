/*
 * Holds a sura, aya and text together in public fields.
 */
package com.sellerex.alarm.model;

public class Passage {
    public int sura;
    public int aya;
    public String text;
}
