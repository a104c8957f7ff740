/*
 * Holds an image's color, title and location in public fields.
 */
package com.sellerex.alarm.model;

public class Image {
    public int color;
    public String title;
    public int location;
}
