/*
 * Shows the stories of one category as a scrolling list, with the category picked from the
 * spinner. A selection calls loadPosts, which reads that category's posts once from Firebase and
 * hands their keys and values to LongOperation. That task fetches every cover off the UI thread.
 * Back on the UI thread, it swaps in a new MyListAdapter and records the shown category, ids and
 * posts. The cover-tap listener reads those three fields by row position to fill the extras for
 * onepost, so they must always describe the list on screen. The write, myStories and reward
 * methods each start their own screen.
 */
package com.d2w.amarlekhani;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Home screen: the stories of the chosen category, and the way to writing, MyStories and reward.
 */
public class Main2Activity extends AppCompatActivity {

    // writing's categories without its prompt row; the position is onepost's dbcode.
    String[] categories={"adventure","romantic","poem","comedy","ghost"};
    /**
     * Labels shown in the spinner; entry i must stand for categories[i], because the selected
     * position is used straight as an index into categories.
     */
    String[] localizedCategories={"দু:সাহসিক","রোমান্টিক","কবিতা","কমেডি","ভৌতিক"};
    Spinner categorySpinner;
    RecyclerView recyclerView;
    // The list on screen: its category code, and post i's id and fields.
    int categoryCode;
    String[] postid;
    Post[] posts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        categorySpinner=findViewById(R.id.spin);
        recyclerView=findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ArrayAdapter<String> dataAdapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,localizedCategories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        categorySpinner.setAdapter(dataAdapter);
        // Setting the adapter leaves the spinner on position 0, which reports a selection on
        // layout, so the first category's posts load with no tap.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position i is also the category code later passed on to onepost as dbcode.
                loadPosts(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Tapping a row's cover picture opens the whole story.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull final View row) {
                // The listener is set each time a row is attached, so a recycled row always
                // carries one, and it looks up its position only when tapped.
                row.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at tap time, so it follows the row's current
                        // binding; it indexes postid and posts, which are in the same order as the
                        // adapter's rows.
                        int i=recyclerView.getChildAdapterPosition(row);
                        Intent intent=new Intent(Main2Activity.this,onepost.class);
                        intent.putExtra("pid",postid[i]);
                        intent.putExtra("dbcode",categoryCode);
                        // Only the cover's address is passed, not the downloaded bitmap, and the
                        // like count goes as text.
                        intent.putExtra("bmp",posts[i].imageurl);
                        intent.putExtra("tit",posts[i].title);
                        intent.putExtra("cont",posts[i].content);
                        intent.putExtra("like",String.valueOf(posts[i].likecount));
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View row) {

            }
        });
    }

    /**
     * code must index categories, so 0 to 4. The read is single-shot: later changes to the posts
     * do not refresh the list, and a cancelled read leaves the current list as it is.
     */
    void loadPosts(final int code) {
        FirebaseDatabase.getInstance().getReference("amarL").child(categories[code]).child("posts")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        ArrayList<String> ids=new ArrayList<>();
                        ArrayList<Post> list=new ArrayList<>();
                        // ids and list stay aligned index by index in snapshot order; for example,
                        // keys p1 and p2 give ids [p1, p2] with their Posts in the same two slots.
                        for(DataSnapshot post : snapshot.getChildren()){
                            ids.add(post.getKey());
                            list.add(post.getValue(Post.class));
                        }
                        // A category with no posts still runs the task, which then shows an empty
                        // adapter.
                        new LongOperation(code,ids.toArray(new String[0]),list.toArray(new Post[0])).execute();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Takes the clicked View so it can serve as a layout click handler; v is unused, as in the two
     * methods below.
     */
    public void write(View v) {
        startActivity(new Intent(this,writing.class));
    }

    public void myStories(View v) {
        startActivity(new Intent(this,MyStories.class));
    }

    public void reward(View v) {
        startActivity(new Intent(this,reward.class));
    }

    /**
     * Downloads the covers off the UI thread, then shows the category's posts.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        /**
         * One read's result: the category code and the aligned arrays of ids and posts; bmp gets
         * one cover per post in the background.
         */
        int code;
        String[] ids;
        Post[] list;
        Bitmap[] bmp;

        LongOperation(int code, String[] ids, Post[] list) {
            this.code=code;
            this.ids=ids;
            this.list=list;
        }

        @Override
        protected String doInBackground(String... params) {
            // bmp has the same length as list, so index i pairs a cover with its post; covers load
            // one after another, so the list appears only after the last one.
            bmp=new Bitmap[list.length];
            for(int i=0;i<list.length;i++) {
                bmp[i]=MyStories.getBitmapFromURL(list[i].imageurl);
            }
            // The result is unused; onPostExecute reads the covers from bmp.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            MyListData[] myListData=new MyListData[list.length];
            for(int i=0;i<list.length;i++) {
                myListData[i]=new MyListData(list[i].title,bmp[i],list[i].content,String.valueOf(list[i].likecount),ids[i]);
            }
            // These fields change only here, on the UI thread and in the same step as the adapter
            // swap, so the cover-tap lookup never reads arrays from another list.
            categoryCode=code;
            postid=ids;
            posts=list;
            // The category key goes to the adapter as well as the rows.
            recyclerView.setAdapter(new MyListAdapter(myListData,categories[code]));
        }
    }
}
