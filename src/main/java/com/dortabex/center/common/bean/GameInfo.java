package com.dortabex.center.common.bean;

import java.io.Serializable;

/**
 * An extension package of a game. No field of it is read in the app.
 */
public class GameInfo implements Serializable {
}
