package org.pelvoria.apprater.model;

/**
 * Plain holder for one entry of the "data" array parsed by HttpRequestApps.getListModel. Callers
 * use the accessor names exactly as spelled.
 */
public class Model  {
    private String Id;
    private String link;
    private String linkImage;
    private String title;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getmLink() {
        return link;
    }

    public void setmLink(String link) {
        this.link = link;
    }

    public String getmLinkImage() {
        return linkImage;
    }

    public void setmLinkImage(String linkImage) {
        this.linkImage = linkImage;
    }

    public String getmTilte() {
        return title;
    }

    public void setmTilte(String title) {
        this.title = title;
    }
}
