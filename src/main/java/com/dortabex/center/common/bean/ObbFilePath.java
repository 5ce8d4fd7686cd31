package com.dortabex.center.common.bean;

import java.io.Serializable;

/**
 * An OBB data package of a game. No field of it is read in the app.
 */
public class ObbFilePath implements Serializable {
}
