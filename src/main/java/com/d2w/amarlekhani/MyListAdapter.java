/*
 * Binds an array of posts, all from one category, to RecyclerView rows and ties each row to the
 * Firebase Realtime Database. onCreateViewHolder inflates list_item, and onBindViewHolder fills
 * the row, attaches a live likecount listener and installs the click handlers. A tap on the row
 * shows the full text and reveals a report button whose dialog writes the user's uid under
 * report/<postId>. A like click reads the liked node once, adds or removes the user's entry, then
 * calls updateCounter, which changes likecount in a transaction and releases the shared
 * mprocesslike flag.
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
 * Binds each MyListData to a list_item row. Every row reads and writes under
 * amarL/<category>/posts/<postId>, with one category for the whole list.
 */
public class MyListAdapter extends RecyclerView.Adapter< MyListAdapter.ViewHolder >
{

    /**
     * Shared by all rows. It goes false when a like click starts and back to true in
     * updateCounter's onComplete or when the read is cancelled, so only one like toggle in the
     * whole list runs at a time.
     */
    boolean mprocesslike = true;
    /**
     * Caches the row's views, found by id in list_item once per holder, and keeps the likecount
     * listener registration so that a later bind of the same holder can detach it.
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
         * Always set together with likesRef. The bind tests only this field for null before
         * calling likesRef, so the two must stay paired.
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
     * Ten drawables, indexed by (int)(Math.random()*10). Math.random() is below 1.0, so the index
     * is 0 to 9; for example 0.73 gives index 7.
     */
    int [] background = new int[]{R.drawable.bg,R.drawable.bg1,R.drawable.bg2,R.drawable.bg3,R.drawable.bg4,
                                 R.drawable.bg5,R.drawable.bg6,R.drawable.bg7,R.drawable.bg8,R.drawable.bg9};
    /**
     * Indexed directly by adapter position, and its length is what getItemCount reports.
     */
    private MyListData[] listdata;
    private String category;
    /**
     * Keeps the array reference as given. Later changes to its elements show on the next bind.
     */
    public MyListAdapter(MyListData[] listdata, String category)
    {
        this.listdata = listdata;
        this.category = category;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItem= layoutInflater.inflate(R.layout.list_item, parent, false);
        return new ViewHolder(listItem);
    }

    /**
     * Runs on every bind, including when a recycled holder is reused for another position, so each
     * step overwrites state left by the previous post. The click listeners capture this position
     * and the three refs below.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        // likecount holds the number. The like check and write go one level deeper, under
        // liked/<postId>/<uid>, with the user's display name as the value.
        final DatabaseReference likesRef = FirebaseDatabase.getInstance().getReference().child("amarL")
                .child(category).child("posts").child(listdata[position].getPostId()).child("likecount");
        final DatabaseReference likedref = FirebaseDatabase.getInstance().getReference().child("amarL")
                .child(category).child("posts").child(listdata[position].getPostId()).child("liked");
        // Reports are stored at the root, keyed by post id and not by category. A later report of
        // the same post overwrites the stored uid.
        final DatabaseReference report = FirebaseDatabase.getInstance().getReference().child("report");
        holder.textView.setText(listdata[position].getTitle());
        // Shows only the first 15 words. A null content makes split throw; that exception is
        // swallowed here, and the preview is left empty.
        try {
            holder.content.setText(getFirstNStrings(listdata[position].getCont(), 15));
        }catch (Exception e){
            holder.content.setText("");
        }
        // Shows the stored like text at once. The listener below overwrites it when the live value
        // arrives.
        holder.liketext.setText(listdata[position].getLike());

        //Real Time Like Count
            if(holder.likeListener != null)
                holder.likesRef.removeEventListener(holder.likeListener);
            // Storing the ref next to the listener lets the next bind remove exactly this
            // registration, so a recycled row stops following the post it showed before.
            holder.likesRef = likesRef;
            holder.likeListener = likesRef.addValueEventListener(new ValueEventListener() {
                // Fires once with the current likecount and again on every change. It replaces the
                // listener of the post this row showed before.
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // A missing likecount gives a null value and leaves the text from getLike.
                    // Otherwise toString shows the stored number, e.g. 12.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && snapshot.getValue() != null)
                        holder.liketext.setText(snapshot.getValue().toString());
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

        holder.imageView.setImageBitmap(listdata[position].getImage());
        // Picked again on every bind, so a row's background can change when it is scrolled away
        // and back.
        holder.relativeLayout.setBackgroundResource(background[(int) (Math.random()*10)]);


        //for onclick post view
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Replaces the 15-word preview with the full content. The row stays expanded until
                // it is bound again.
                holder.content.setText(listdata[position].getCont());

                //for report
                holder.imagebtn.setVisibility(View.VISIBLE);
                // The report listener is set only after the row has been tapped, and every tap
                // sets it again.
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
                                        // Below KitKat the dialog closes without writing anything.
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            // The toast appears as soon as the write is issued,
                                            // before the database confirms it.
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
                    mprocesslike = false;
                    // Reads the liked node once and chooses from that snapshot. If liked/<postId>
                    // already holds the user's uid, the click removes it and decrements; otherwise
                    // it adds the entry and increments.
                    likedref.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if(snapshot.child(listdata[position].getPostId()).hasChild(auth.getCurrentUser().getUid()))
                            {
                                Log.i("D Diary","User has already Liked. So it can be considered as Unliked.");
                                // User liked the post and he trying unlike the post
                                likedref.child(listdata[position].getPostId()).child(auth.getCurrentUser()
                                        .getUid()).removeValue();
                                // The entry removal and the count change are separate writes and
                                // commit separately.
                                updateCounter(false,likesRef);
                            }
                            else
                            {
                                Log.i("D Diary","User Liked");
                                likedref.child(listdata[position].getPostId())
                                        .child(auth.getCurrentUser()
                                        .getUid()
                                ).setValue(auth.getCurrentUser().getDisplayName());
                                // Increments after the liked entry write has been issued.
                                updateCounter(true,likesRef);
                                Log.i(snapshot.getKey(), snapshot.getChildrenCount()+"Count");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            // Releases the flag when the read fails, because updateCounter is not
                            // reached on this path.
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
     * Splits on single spaces and joins at most n tokens with one space each, then trims. "a b c
     * d" with n 2 gives "a b". Consecutive spaces yield empty tokens that count toward n: "a  b"
     * with n 2 gives "a". A null str throws NullPointerException.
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
     * Adds or subtracts one at curRef inside a transaction, so concurrent likes by different users
     * each apply to the latest value. A null value is left unchanged and the transaction still
     * succeeds, so a post with no likecount never gets one here.
     */
    private void updateCounter(final boolean positive, DatabaseReference curRef) {
        curRef.runTransaction(new Transaction.Handler() {

            @Override
            public Transaction.Result doTransaction(MutableData postData) {
                // doTransaction may run more than once, first on a locally cached value and again
                // if the server's value differs, so it computes only from postData.
                if (postData.getValue() != null) {
                    // With a stored 5, a like writes 6 and an unlike writes 4.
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
                // Runs whether the transaction committed, was aborted or failed, so the next like
                // click is accepted in every case.
                mprocesslike = true;
            }
        });
    }
}
