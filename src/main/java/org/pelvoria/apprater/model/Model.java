/*
 * Carries the four strings of one app entry; each setter stores its argument as given and each
 * getter returns it unchanged, with no checks.
 */
package org.pelvoria.apprater.model;

/**
 * Plain holder for one entry of the "data" array parsed by HttpRequestApps.getListModel.
 */
public class Model  {
    private String id;
    /**
     * Filled from the entry's "url" key, while linkImage comes from "images" and title from
     * "name".
     */
    private String link;
    private String linkImage;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLinkImage() {
        return linkImage;
    }

    public void setLinkImage(String linkImage) {
        this.linkImage = linkImage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
