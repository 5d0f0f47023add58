/*
 * Holds one record of two image URLs, a video URL, a key, a category, a download count, an int
 * hasadv value and a long size, exposed through plain getters and setters with no checks, so any
 * field stays null or zero until its setter is called.
 */
package com.dradaza.ultra;

public class DoubleModel {
    private String firstimageurl;private String secondimageurl; private String key; private String category;private String videourl;private int downloads;private int hasadv;private long size;

    public String getFirstimageurl() {
        return firstimageurl;
    }

    public void setFirstimageurl(String firstimageurl) {
        this.firstimageurl = firstimageurl;
    }

    public String getSecondimageurl() {
        return secondimageurl;
    }

    public void setSecondimageurl(String secondimageurl) {
        this.secondimageurl = secondimageurl;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * No-argument constructor lets an empty instance be created and filled afterwards through the
     * setters.
     */
    public DoubleModel() {
    }


    public String getVideourl() {
        return videourl;
    }

    public void setVideourl(String videourl) {
        this.videourl = videourl;
    }

    public int getDownloads() {
        return downloads;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    public int getHasadv() {
        return hasadv;
    }

    public void setHasadv(int hasadv) {
        this.hasadv = hasadv;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
