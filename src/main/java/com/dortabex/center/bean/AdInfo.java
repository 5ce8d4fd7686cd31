package com.dortabex.center.bean;

/**
 * The splash ad: picture URL, seconds to show (decimal text) and the page it opens.
 */
public class AdInfo {
    private String pic;
    private String showtime;
    private String url;

    public String getPic() {
        return pic;
    }

    public String getShowtime() {
        return showtime;
    }

    public String getUrl() {
        return url;
    }
}
