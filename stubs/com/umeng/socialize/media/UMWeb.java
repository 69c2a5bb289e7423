// Stand-in for the Umeng share SDK's UMWeb, not the vendor's code: a web link with title and description (nothing shows the thumbnail).
package com.umeng.socialize.media;

public class UMWeb {
    private final String url;
    private String title;
    private String description;

    public UMWeb(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
    }

    @Override
    public String toString() {
        return title + " " + url;
    }
}
