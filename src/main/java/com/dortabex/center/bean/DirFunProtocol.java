package com.dortabex.center.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One key's bytes in the custom (fun data) template protocol; totalSize is the byte count of the
 * whole template last converted.
 */
public class DirFunProtocol {
    public static int totalSize;
    public List<Byte> funData = new ArrayList<>();
}
