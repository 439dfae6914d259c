package com.valtalio.fashionablecouplephotosuiteditor.activity;

public class ConstantImages {

    /** Height in pixels of the picture fitted into the erase screen. */
    public static int HEIGHT;
}
