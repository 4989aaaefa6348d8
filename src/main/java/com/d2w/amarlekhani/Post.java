/*
 * Carries one post's fields as read from or written to the database; the public field names match
 * the child keys title, content, imageurl and likecount.
 */
package com.d2w.amarlekhani;

/**
 * Plain post fields. The no-argument constructor lets Firebase build it from a snapshot.
 */
public class Post {
    public String title;
    public String content;
    public String imageurl;
    public long likecount;
    Post(){

    }
    Post(String title,String content,String imageurl,long likecount)
    {
        this.title = title;
        this.content = content;
        this.imageurl = imageurl;
        this.likecount = likecount;
    }
}
