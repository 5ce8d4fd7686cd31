package com.dortabex.center.bean;

import java.util.List;

/**
 * The activation tutorials for this phone: 1 float window, 2 USB debugging, 3 key mapping; each
 * a list of steps with a text and a picture.
 */
public class PhoneCourseBean {
    private List<Tutorial> tutorial;

    public List<Tutorial> getTutorial() {
        return tutorial;
    }

    public static class Tutorial {
        private List<Step> step;

        public List<Step> getStep() {
            return step;
        }
    }

    public static class Step {
        private String content;
        private String image;

        public String getContent() {
            return content;
        }

        public String getImage() {
            return image;
        }
    }
}
