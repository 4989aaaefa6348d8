/*
 * Displays a single post and lets the signed-in user like or unlike it. The post id, category
 * code, image URL, title, content and starting like count all come from the launching intent's
 * extras, and the category code picks the database branch that holds the likecount and liked
 * nodes. A persistent listener copies likecount into the view. Each like tap reads the liked node
 * once, toggles the user's entry and then changes likecount in a transaction, while mprocesslike
 * ignores further taps until that finishes. The text views are filled only from the interstitial
 * callbacks, and the image download starts only after the ad closes or fails to load.
 */
package com.d2w.amarlekhani;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class onepost extends AppCompatActivity {


    private AdView mAdView;
    ImageView img, likeButton;
    TextView titleView,contentView,likeCountView;
    Bitmap photo;
    private InterstitialAd mInterstitialAd;
    String pid,category,imageUrl;
    FirebaseAuth auth;
    /**
     * Gate for the like button: it is cleared when a tap starts and set back only in the
     * transaction's onComplete or when the liked read is cancelled, so taps made in between are
     * ignored.
     */
    boolean mprocesslike=true;
    DatabaseReference likesRef,likedref;
    int categoryCode;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onepost);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        auth=FirebaseAuth.getInstance();
        img = findViewById(R.id.pimage);
        titleView = findViewById(R.id.ttext);
        contentView = findViewById(R.id.ctext);
        likeCountView=findViewById(R.id.liketext);
        likeButton=findViewById(R.id.likeBtn);
        pid=getIntent().getExtras().getString("pid","");
        // Defaults to 10 when the extra is absent; only codes 0 to 4 are mapped to a category name
        // below.
        categoryCode=getIntent().getExtras().getInt("dbcode",10);

        switch (categoryCode){
            case 0: category="adventure";break;
            case 1: category="romantic";break;
            case 2: category="poem";break;
            case 3: category="comedy";break;
            case 4: category="ghost";break;
        }

        imageUrl=getIntent().getExtras().getString("bmp");


        // Both references sit under amarL/<category>/posts/<pid>, so pid and category must be set
        // before this point.
        likesRef= FirebaseDatabase.getInstance().getReference().child("amarL").child(category).child("posts").child(pid).child("likecount");
        likedref=FirebaseDatabase.getInstance().getReference().child("amarL").child(category).child("posts").child(pid).child("liked");

        countListener=likesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The count is written only on API 19 and above and only when the node exists;
                // otherwise the text set from the intent's "like" extra stays.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && dataSnapshot.getValue()!=null)
                    likeCountView.setText(dataSnapshot.getValue().toString());

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: on two quick taps, the first clears the flag and starts the read, and
                // the second finds the flag false and does nothing.
                if (mprocesslike) {
                    mprocesslike = false;

                    likeListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // The snapshot is the whole liked node, so the user's entry is looked
                            // up at liked/<pid>/<uid>, the same path the writes below use; this
                            // needs a signed-in user.
                            if (dataSnapshot.child(pid).hasChild(auth.getCurrentUser().getUid())) {
                                // user has already liked so we are considering it as unlike

                                Log.i("D Diary", "User has already Liked. So it can be considered as Unliked.");
                                likedref.child(pid).child(auth.getCurrentUser().getUid()).removeValue();

                                // updating like counter

                                updateCounter(false, likesRef);

                            } else {
                                // user liked
                                Log.i("D Diary", "User Liked");

                                // The entry's value is the display name, but only whether the
                                // entry exists decides like or unlike.
                                likedref.child(pid).child(auth.getCurrentUser().getUid()).setValue(auth.getCurrentUser().getDisplayName());

                                // updating like counter

                                updateCounter(true, likesRef);

                                Log.i(dataSnapshot.getKey(), dataSnapshot.getChildrenCount() + "Count");



                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            mprocesslike = true;
                        }
                    };

                    likedref.addListenerForSingleValueEvent(likeListener);

                }
            }
        });


        mInterstitialAd=new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                // Title, content and count are set only in these callbacks, so the views keep
                // their layout defaults until the ad loads, fails or closes.
                mInterstitialAd.show();
                titleView.setText(getIntent().getExtras().getString("tit"));
                contentView.setText(getIntent().getExtras().getString("cont"));
                likeCountView.setText(getIntent().getExtras().getString("like"));

            }

            @Override
            public void onAdClosed() {
                // The image fetch starts when the interstitial is dismissed, not when it loads.
                new LongOperation().execute();
                titleView.setText(getIntent().getExtras().getString("tit"));
                contentView.setText(getIntent().getExtras().getString("cont"));
                likeCountView.setText(getIntent().getExtras().getString("like"));
            }

            @Override
            public void onAdFailedToLoad(int i) {
                new LongOperation().execute();
                titleView.setText(getIntent().getExtras().getString("tit"));
                contentView.setText(getIntent().getExtras().getString("cont"));
                likeCountView.setText(getIntent().getExtras().getString("like"));

            }

            @Override
            public void onAdOpened() {
            }
        });

        mInterstitialAd.loadAd(new AdRequest.Builder().build());




    }
    ValueEventListener likeListener,countListener;
    /**
     * The transaction reads the current counter, adds or subtracts one and writes it back.
     * Firebase reruns doTransaction if the server value changed in the meantime, so likes from
     * other users at the same time are not lost. Example: 5 becomes 6 on a like and 4 on an
     * unlike.
     */
    private void updateCounter(final boolean increment, DatabaseReference likesRef) {

        likesRef.runTransaction(new Transaction.Handler() {

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {

                // With no value present, the data is committed unchanged and the counter is not
                // created here.
                if (mutableData.getValue() != null) {
                    int like = mutableData.getValue(Integer.class);
                    if (increment)
                        like++;
                    else
                        like--;

                    mutableData.setValue(like);
                }

                return Transaction.success(mutableData);

            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                Log.d("ContentValues", "likeTransaction:onComplete:" + databaseError);
                // Reopens the like gate whether the transaction succeeded or failed.
                mprocesslike = true;

            }
        });
    }



    /**
     * A blocking network call, so it has to run off the main thread, as LongOperation does. It
     * returns null on an IOException, and the bitmap is null if the bytes cannot be decoded as an
     * image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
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
     * Downloads in the background and passes the result to the UI thread through the shared photo
     * field; doInBackground ignores its params and returns null.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            photo = getBitmapFromURL(imageUrl);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground; a null photo leaves the image view
            // empty.
            img.setImageBitmap(photo);
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected void onProgressUpdate(Void... values) { }
    }

    @Override
    protected void onDestroy() {
        // likeListener is set only after the first tap, hence the null check; countListener is
        // attached in onCreate and is removed here so it stops updating views after the activity
        // is destroyed.
        if(likeListener != null){
            likedref.removeEventListener(likeListener);
        }
        likesRef.removeEventListener(countListener);


        super.onDestroy();
    }
}
