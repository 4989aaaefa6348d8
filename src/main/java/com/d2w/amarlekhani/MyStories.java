/*
 * Shows the signed-in user's own stories. onCreate loads a banner ad and reads amarL/users/<uid>
 * once; its posts child maps post ids to categories, and collectPosts splits that map into
 * parallel arrays. LongOperation starts one read per post and waits on a background thread until
 * the loaded counter reaches the post count. LongOperation2 then downloads each image over HTTP
 * and, on the main thread, builds MyListData rows and hands them, with the category array, to
 * MyListAdapter2.
 */
package com.d2w.amarlekhani;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class MyStories extends AppCompatActivity {

    private AdView adView;
    FirebaseAuth auth;
    /**
     * Parallel arrays: index i of each describes the same post, in the iteration order of the
     * posts map.
     */
    String[] postid,catg,title,content,biturl;
    Bitmap[] bmp;
    Long[] likecount;
    /** Posts whose read has ended; written on the main thread, watched by LongOperation. */
    volatile int loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_stories);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        auth = FirebaseAuth.getInstance();
        // Reads the user node once, using the currently signed-in user's uid.
        FirebaseDatabase.getInstance().getReference("amarL").child("users")
                .child(auth.getCurrentUser().getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        if(snapshot.hasChild("posts")) //Checking User has at least one story
                        {
                            // collectPosts casts each value to String, so every entry under posts
                            // must be a category name.
                            collectPosts((Map<String, Object>) snapshot.child("posts").getValue());
                        }
                        else {
                            Toast.makeText(MyStories.this,"You have not posted any story yet",Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


    }
    private void collectPosts(Map<String,Object> posts) {
        ArrayList<String> catg1 = new ArrayList<>();
        ArrayList<String> postid1 = new ArrayList<>();

        //each entry maps a post id to its category
        for (Map.Entry<String, Object> entry : posts.entrySet()){
            postid1.add(entry.getKey());
            catg1.add((String)entry.getValue());

        }
        // All arrays are sized here, before any read starts, so callbacks can write by index in
        // any order.
        postid = postid1.toArray(new String[0]);

        catg = catg1.toArray(new String[0]);
        title = new String[postid.length];
        content = new String[postid.length];
        likecount = new Long[postid.length];
        biturl = new String[postid.length];
        bmp = new Bitmap[postid.length];
        // Started from the main thread inside the database callback.
        new LongOperation().execute("");

    }
    /**
     * Blocks on a network request, so it is only called from doInBackground. Returns null on an
     * IOException, and decodeStream also returns null for data it cannot decode.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            Log.e("src",String.valueOf(src));
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
            connection.disconnect();
            Log.e("Bitmap","returned");
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception",e.getMessage());
            return null;
        }
    }

    /**
     * Starts every read at once. Callbacks arrive in any order and each writes its own slot
     * finalI, so results keep the order of postid, not the order of arrival.
     */
    public void getVariousPosts() {
        for (int i = 0; i < postid.length; i++)
        {
            final int finalI = i;
            FirebaseDatabase.getInstance().getReference("amarL").child(catg[i])
                    .child("posts").child(postid[i]).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    title[finalI] = snapshot.child("title").getValue(String.class);
                    content[finalI] = snapshot.child("content").getValue(String.class);
                    biturl[finalI] = snapshot.child("imageurl").getValue(String.class);
                    // A post that no longer exists yields null for every field, but its read still
                    // counts as loaded.
                    likecount[finalI] = snapshot.child("likecount").getValue(Long.class);
                    loaded++;

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // Counting failures as well makes loaded reach postid.length once every read
                    // has ended.
                    loaded++;
                }
            });


        }


    }private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // The loop below spins until every post's read has ended, in whatever order.
            loaded=0;
            // The read callbacks run on the main thread, not here, so they can increment loaded
            // while this thread spins.
            getVariousPosts();
            // wait until every post has been loaded
            while (loaded < postid.length) {
                // do nothing
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Chained here so image downloads start only after every title, content and URL slot
            // has been filled.
            new LongOperation2().execute("");
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {}
    }


    private class LongOperation2 extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Reallocated with the post count, replacing the array made in collectPosts.
            bmp = new Bitmap[title.length];
            for (int i = 0; i < title.length; i++) {
                // Downloads run one after another on this background thread. A failed download
                // leaves null in the slot.
                bmp[i] = getBitmapFromURL(biturl[i]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            MyListData[] myListData = new MyListData[title.length];

            for (int i = 0; i < title.length; i++) {
                // A post that is no longer stored has no likecount and shows "null".
                myListData[i] = new MyListData(title[i], bmp[i], content[i], String.valueOf(likecount[i]), postid[i]);
            }
            RecyclerView recyclerView = findViewById(R.id.recyclerView2);
            // catg is parallel to the rows: row i binds with catg[i].
            MyListAdapter2 adapter = new MyListAdapter2(myListData, catg);
            // The list is built once from complete arrays, and its size does not change
            // afterwards.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(MyStories.this));
            recyclerView.setAdapter(adapter);

        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {}
    }

}
