package com.meltabex.station01.db;

/** A custom emoji (image) this user added (greenDAO entity), keyed by the server's id. */
public class EmojiCachedBean {
    private String id;
    private String name;
    private String image_url;
    private int width;
    private int height;
    /** User id and the image's MD5, "uid:md5": the same image is not added twice. */
    private String device_id;
    /** Not stored: picked in the manage list. */
    private boolean isSelected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
