package com.dortabex.center.ui.inject;

import android.graphics.Bitmap;

/**
 * 图片匹配，按照像素颜色一致性来比较的
 */
class BitmapMatcher {

    /**
     * Fraction of matching pixels, compared by flat index over the shorter array. A test pixel of
     * 0 or 0x80FFFFFF counts as a match. E.g. 90 matches in 100 pixels gives 0.9; two empty
     * bitmaps give 0/0, which is NaN.
     */
    public static double similarity(Bitmap database,Bitmap test){
        double matchNum = 0;
        double unMatchNum = 0;

        //像素数组
        int[] dbPix = new int[database.getWidth() * database.getHeight()];
        int[] testPix = new int[test.getWidth() * test.getHeight()];

        //获取每张位图的像素值数组
        database.getPixels(dbPix, 0, database.getWidth(), 0, 0, database.getWidth(), database.getHeight());
        test.getPixels(testPix, 0, test.getWidth(), 0, 0, test.getWidth(), test.getHeight());

        //通过位图每个像素值的对比来判断两张图的相似程度

        if(dbPix.length >= testPix.length) {
            for (int i = 0; i < testPix.length; i++) {
                int pixDB = dbPix[i];
                int pixTest = testPix[i];
                if(pixDB == pixTest || pixTest == 0x80FFFFFF || pixTest == 0){
                    matchNum++;
                } else {
                    unMatchNum++;
                }
            }
        } else {
            for (int i = 0; i < dbPix.length; i++) {
                int pixDB = dbPix[i];
                int pixTest = testPix[i];
                if(pixDB == pixTest|| pixTest == 0x80FFFFFF || pixTest == 0){
                    matchNum++;
                } else {
                    unMatchNum++;
                }
            }
        }

        return matchNum / (matchNum + unMatchNum);
    }
}
