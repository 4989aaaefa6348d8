/*
 * Binds posts from mixed categories to RecyclerView rows, taking each row's category from a
 * parallel array. Creating holders, filling title, preview, image and like text, and attaching a
 * live likecount listener work as in the single-category adapter, but the database paths are built
 * from categories[position]. A row tap reveals the full text and a report dialog that writes the
 * user's uid under report/<postId>. A like click reads liked once, toggles the user's entry, and
 * calls updateCounter, whose transaction changes likecount and then clears the shared mprocesslike
 * lock.
 */
package com.d2w.amarlekhani;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

/**
 * Same row binding as MyListAdapter, but each row belongs to a post whose category is
 * categories[position].
 */
public class MyListAdapter2 extends RecyclerView.Adapter< MyListAdapter2.ViewHolder >
{

    /**
     * Shared by all rows. Only one like toggle in the list runs at a time; updateCounter's
     * onComplete, or a cancelled read, releases it.
     */
    boolean mprocesslike = true;
    /**
     * Holds the row's views, looked up once by id in list_item, plus the likecount listener
     * registration that the next bind of this holder detaches.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView textView,content,liketext;
        public ImageView imageView,likeBtn;
        public RelativeLayout relativeLayout;
        public ImageButton imagebtn;
        /** The live likecount listener of the post this row shows, removed when the row is rebound. */
        public DatabaseReference likesRef;
        /**
         * Paired with likesRef. The bind checks only this field for null before calling
         * removeEventListener on likesRef, so both must be set together.
         */
        public ValueEventListener likeListener;
        public ViewHolder(View itemView)
        {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.imageView);
            this.likeBtn = itemView.findViewById(R.id.likeBtn);
            this.textView = itemView.findViewById(R.id.textView);
            this.content = itemView.findViewById(R.id.content);
            this.liketext = itemView.findViewById(R.id.liketext);
            this.imagebtn = itemView.findViewById(R.id.rp);
            this.relativeLayout = itemView.findViewById(R.id.relativeLayout);
        }
    }

    /**
     * Ten row backgrounds. (int)(Math.random()*10) yields 0 to 9; for example 0.25 picks index 2.
     */
    int [] background = new int[]{R.drawable.bg,R.drawable.bg1,R.drawable.bg2,R.drawable.bg3,R.drawable.bg4,
            R.drawable.bg5,R.drawable.bg6,R.drawable.bg7,R.drawable.bg8,R.drawable.bg9};
    /**
     * Row i of the list is listdata[i]; its length sets the item count.
     */
    private MyListData[] listdata;
    /**
     * Parallel to listdata. categories[i] names the category node of listdata[i], so the array
     * must be at least as long as listdata.
     */
    private String[] categories;
    /**
     * Stores both references as given, with no length check.
     */
    public MyListAdapter2(MyListData[] listdata, String[] categories)
    {
        this.listdata = listdata;
        this.categories = categories;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItem= layoutInflater.inflate(R.layout.list_item, parent, false);
        return new ViewHolder(listItem);
    }

    /**
     * Called for each position shown, and again when a recycled holder takes a new position, so
     * every view and listener set below replaces what the previous post left.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {

        // Binds once, with categories[position], this row's own category.
            final FirebaseAuth auth = FirebaseAuth.getInstance();
            // Both refs point into this post's node under its own category. likecount is a number,
            // and liked holds, under the post id, one child per user uid.
            final DatabaseReference likesRef = FirebaseDatabase.getInstance().getReference().child("amarL")
                    .child(categories[position]).child("posts").child(listdata[position].getPostId()).child("likecount");
            final DatabaseReference likedref = FirebaseDatabase.getInstance().getReference().child("amarL")
                    .child(categories[position]).child("posts").child(listdata[position].getPostId()).child("liked");
            // A single root-level report node shared by all categories, keyed by post id.
            final DatabaseReference report = FirebaseDatabase.getInstance().getReference().child("report");
            holder.textView.setText(listdata[position].getTitle());
            // Preview of the first 15 words. A null content throws inside split and is swallowed,
            // leaving no preview.
            try {
                holder.content.setText(getFirstNStrings(listdata[position].getCont(), 15));
            }catch (Exception e){
                holder.content.setText("");
            }
            // The stored like text is shown first; the live listener replaces it once the database
            // answers.
            holder.liketext.setText(listdata[position].getLike());

            //Real Time Like Count
            if(holder.likeListener != null)
                holder.likesRef.removeEventListener(holder.likeListener);
            // Remembering the ref lets a later bind remove this exact listener. Without it, a
            // recycled holder would keep receiving updates from a post it no longer shows.
            holder.likesRef = likesRef;
            holder.likeListener = likesRef.addValueEventListener(new ValueEventListener() {
                // Fires with the current likecount and on every change of it.
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // A null value, when the post has no likecount, leaves the text from getLike
                    // in place.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && snapshot.getValue() != null)
                        holder.liketext.setText(snapshot.getValue().toString());
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

            // A null bitmap, as passed when an image download failed, clears the image view.
            holder.imageView.setImageBitmap(listdata[position].getImage());
            // The background is re-randomised on every bind.
            holder.relativeLayout.setBackgroundResource(background[(int) (Math.random()*10)]);


            //for onclick post view
            holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Shows the whole content in place of the 15-word preview until the row is
                    // bound again.
                    holder.content.setText(listdata[position].getCont());

                    //for report
                    holder.imagebtn.setVisibility(View.VISIBLE);
                    // The report button gets its handler only after the row is tapped, and each
                    // tap replaces it.
                    holder.imagebtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setMessage("Do you want to report against this Story/Writer ?");
                            builder.setCancelable(true);

                            builder.setPositiveButton(
                                    "Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Below KitKat, choosing Yes just closes the dialog.
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                // The uid is written as the value at
                                                // report/<postId>. The toast follows immediately,
                                                // without waiting for the write to finish.
                                                report.child(listdata[position].getPostId()).setValue(auth.getCurrentUser()
                                                        .getUid());
                                                Toast.makeText(v.getContext(),"Reported Successfully!",Toast.LENGTH_LONG).show();
                                            }
                                            dialog.cancel();
                                        }
                                    });

                            builder.setNegativeButton(
                                    "No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            builder.create().show();
                        }
                    });

                }
            });



            //onclick like
            holder.likeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Updating Like Count
                    if(mprocesslike) {
                        // Cleared before the async read and restored by updateCounter's
                        // onComplete, or when the read is cancelled.
                        mprocesslike = false;
                        // A single read of liked decides the toggle. With the user's uid already
                        // under this post id, the entry is removed and the count goes down;
                        // without it, the display name is stored and the count goes up.
                        likedref.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                if(snapshot.child(listdata[position].getPostId()).hasChild(auth.getCurrentUser().getUid()))
                                {
                                    Log.i("D Diary","User has already Liked. So it can be considered as Unliked.");
                                    // User liked the post and he trying unlike the post
                                    likedref.child(listdata[position].getPostId()).child(auth.getCurrentUser()
                                            .getUid()).removeValue();
                                    // The count change is its own transaction, issued after the
                                    // removal, not atomic with it.
                                    updateCounter(false,likesRef);
                                }
                                else
                                {
                                    Log.i("D Diary","User Liked");
                                    likedref.child(listdata[position].getPostId())
                                            .child(auth.getCurrentUser()
                                                    .getUid()
                                            ).setValue(auth.getCurrentUser().getDisplayName());
                                    // Incremented after the liked entry write has been issued.
                                    updateCounter(true,likesRef);
                                    Log.i(snapshot.getKey(), snapshot.getChildrenCount()+"Count");
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                                // The read failed, so no transaction will clear the lock; it is
                                // released here instead.
                                mprocesslike = true;
                            }
                        });
                    }
                }
            });

    }


    @Override
    public int getItemCount()
    {
        return listdata.length;
    }
    /**
     * Splits on single spaces and keeps up to n tokens, joined by one space and trimmed. "one two
     * three" with n 2 gives "one two". Repeated spaces produce empty tokens that use up n.
     */
    public String getFirstNStrings(String str, int n) {
        String[] tokens = str.split(" ");
        String str1 ="";
        for(int i =0; i<n && i<tokens.length; i++){
            str1=str1+tokens[i]+" ";
        }

        return str1.trim();
    }

    /**
     * Applies plus or minus one to the integer at curRef in a transaction, so concurrent changes
     * by other users are not lost. When the value is null nothing is written, yet the transaction
     * reports success.
     */
    private void updateCounter(final boolean positive, DatabaseReference curRef) {
        curRef.runTransaction(new Transaction.Handler() {

            @Override
            public Transaction.Result doTransaction(MutableData postData) {
                // The handler can be rerun with a newer value when the server's copy differs from
                // the cached one, so it reads only postData.
                if (postData.getValue() != null) {
                    // A stored 3 becomes 4 for a like or 2 for an unlike.
                    int count = postData.getValue(Integer.class);
                    if (positive) {
                        count = count + 1;
                    } else {
                        count = count - 1;
                    }
                    postData.setValue(count);
                }
                return Transaction.success(postData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed,
                                   DataSnapshot currentData) {
                Log.d("ContentValues", "likeTransaction:onComplete:" + databaseError);
                // Reached on commit, abort or error alike, so the lock is always released once the
                // transaction ends.
                mprocesslike = true;
            }
        });
    }
}
