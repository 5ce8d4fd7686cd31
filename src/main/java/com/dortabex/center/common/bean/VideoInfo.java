package com.dortabex.center.common.bean;

import java.io.Serializable;

/**
 * A game's video. No field of it is read in the app.
 */
public class VideoInfo implements Serializable {
}
