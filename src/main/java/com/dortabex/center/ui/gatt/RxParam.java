package com.dortabex.center.ui.gatt;

/**
 * Bootloader reply value carried into the next command (the flash array id of a row).
 */
public class RxParam {
    public int value;
}
