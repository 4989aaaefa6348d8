package com.d2w.amarlekhani;

import android.graphics.Bitmap;

/**
 * One row of the story lists: title, cover, full text, like count and post id.
 */
public class MyListData {
    private String description;
    private Bitmap imgId;
    private String cont;
    private String like;
    private String postId;

    public MyListData(String description, Bitmap imgId, String cont, String like, String postId) {
        this.description = description;
        this.imgId = imgId;
        this.cont = cont;
        this.like = like;
        this.postId = postId;
    }

    public String getDescription() {
        return description;
    }

    public Bitmap getImgId() {
        return imgId;
    }

    public String getCont() {
        return cont;
    }

    public String getLike() {
        return like;
    }

    public String getPostId() {
        return postId;
    }
}
