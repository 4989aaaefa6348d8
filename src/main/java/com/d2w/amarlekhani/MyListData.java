/*
 * Holds one row of the story lists, built by Main2Activity's task from a Post, its downloaded
 * cover and its database key, and read back only through getters. The like count is kept as
 * display text.
 */
package com.d2w.amarlekhani;

import android.graphics.Bitmap;

/**
 * One row of the story lists: title, cover, full text, like count and post id.
 */
public class MyListData {
    private String title;
    private Bitmap image;
    private String cont;
    private String like;
    private String postId;

    public MyListData(String title, Bitmap image, String cont, String like, String postId) {
        this.title = title;
        this.image = image;
        this.cont = cont;
        this.like = like;
        this.postId = postId;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getImage() {
        return image;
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
