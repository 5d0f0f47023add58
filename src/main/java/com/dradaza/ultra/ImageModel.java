package com.dradaza.ultra;

/**
 * Plain bean for one wallpaper, with a no-arg constructor and getter/setter pairs, so a database
 * snapshot can map onto it by field name and a favourite can be written back from it.
 */
public class ImageModel {
    /**
     * Each field is read and written only through its own accessor, so the accessor names set the
     * stored keys: imageurl, imageuri, key, category, downloads, hasadv, size.
     */
    private String imageurl;
    private String imageuri;
    private String key;
    private String category;
    /**
     * Missing from a snapshot, it stays 0. The grids send it to the slider as the int extra
     * "downloads".
     */
    private int downloads;
    /**
     * A plain int read only by its accessor here. The grids pass it on unchanged as the extra
     * "hasadv".
     */
    private int hasadv;
    /**
     * Kept as a long so values past 2^31 - 1 fit. It reaches the slider as the long extra
     * "imagesize".
     */
    private long size;

    /**
     * The empty constructor is required for reflective mapping; removing it breaks
     * deserialization.
     */
    public ImageModel() {
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getImageuri() {
        return imageuri;
    }

    public void setImageuri(String imageuri) {
        this.imageuri = imageuri;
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
