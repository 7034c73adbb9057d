package com.mellator.common;

/**
 * Has no fields or methods.
 */
public class Region {
}
