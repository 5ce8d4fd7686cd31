package com.dortabex.center.bean;

/**
 * A controller's connection tutorial page.
 */
public class ConnectDetail {
    private String tutorialUrl;

    public String getTutorialUrl() {
        return tutorialUrl;
    }
}
