/*
 * Holds one photo or video found in a post: its download and preview links, type, caption and
 * owner, plus a file path and creation time that only the setters fill. Search builds items with
 * the five-argument constructor and puts them into its JSONArray of results.
 */
package ru.miritor.instahelper.model;

/**
 * Модель одной фотки или видео
 */

public class Item {

    private String filePath;
    private String downloadLink;
    private String type;
    private String caption;
    private String previewLink;
    private String owner;
    /**
     * Read and written through getCreatedAt and setCreatedAt; the underscore name is used only
     * inside this class.
     */
    private String created_at;

    public Item() {}

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getType() {
        return type;
    }

    public String getCaption() {
        return caption;
    }

    public String getPreviewLink() {
        return previewLink;
    }

    public String getOwner() {
        return owner;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public void setPreviewLink(String previewLink) {
        this.previewLink = previewLink;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }


    /**
     * Leaves filePath and created_at null until their setters run. Search passes empty strings for
     * both links when the post type is unknown.
     */
    public Item(String downloadLink, String type, String caption, String previewLink, String owner) {
        this.downloadLink = downloadLink;
        this.type = type;
        this.caption = caption;
        this.previewLink = previewLink;
        this.owner = owner;
    }
}
