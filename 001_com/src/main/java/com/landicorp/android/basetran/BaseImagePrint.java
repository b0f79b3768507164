/*
 * Declares an empty class with no fields or methods.
 */
package com.landicorp.android.basetran;

public class BaseImagePrint {}
