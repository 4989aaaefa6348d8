/*
 * Lets a signed-in user write a story, choose a category and a cover image, and publish it to
 * Firebase. Picking an image compresses it into imageBytes. The post button checks the inputs and
 * starts LongOperation. LongOperation uploads the cover to Storage, fetches its download URL and
 * then writes the post and two index entries to the Realtime Database. The background thread waits
 * on the shared uploadState flag, which the Firebase callbacks set, and onPostExecute reports the
 * result and resets the form.
 */
package com.d2w.amarlekhani;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class writing extends AppCompatActivity {
    private StorageReference mStorageRef;
    String selectedCategory = "";
    Spinner categorySpinner;
    private String[] categories;
    private String[] localizedCategories;
    Button postButton;
    ImageView coverImage;
    EditText titleEdit;
    EditText contentEdit;
    byte[] imageBytes;
    FirebaseAuth auth;
    String timeStamp;
    /**
     * Shared between the Firebase callbacks and the background thread: 0 means the upload is
     * pending, 1 means it succeeded and 2 means it failed. It is volatile so the waiting loop in
     * doInBackground sees the callbacks' writes.
     */
    volatile int uploadState;
    AlertDialog alert;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writing);
        auth =FirebaseAuth.getInstance();
        // Computed once when the activity is created, as eight digits (day, month, year). It names
        // both the Storage folder for covers and the key in the "timewise" index.
        timeStamp=new SimpleDateFormat("ddMMyyyy").format(new Date());
        mStorageRef= FirebaseStorage.getInstance().getReference("coverurl").child(timeStamp);
        categorySpinner=findViewById(R.id.spin);
        postButton=findViewById(R.id.pbtn);
        titleEdit=findViewById(R.id.edittit);
        contentEdit=findViewById(R.id.editcont);
        coverImage=findViewById(R.id.cvimg);
        // These arrays run in parallel: the spinner shows localizedCategories, and the same
        // position in categories gives the key stored in the database.
        categories=new String[]{"--Choose Category--","adventure","romantic","poem","comedy","ghost"};
        localizedCategories=new String[]{"--বিভাগ নির্বাচন--","দু:সাহসিক","রোমান্টিক","কবিতা","কমেডি","ভৌতিক"};
        ArrayAdapter<String> dataAdapter= new ArrayAdapter<String>(writing.this, android.R.layout.simple_spinner_item,localizedCategories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        categorySpinner.setAdapter(dataAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the prompt entry. Clearing the value here makes the length check
                // in onClick reject the post.
                if(i==0)
                {
                    selectedCategory="";
                }
                else
                {
                    selectedCategory=categories[i];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        }
        );
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A real category is required (the empty prompt value fails), the title needs at
                // least 6 characters, the content at least 13, and a cover must be chosen.
                if(selectedCategory.length()<=2||titleEdit.getText().toString().length()<=5||contentEdit.getText().toString().length()<=12||imageBytes==null)
                {
                    Toast.makeText(writing.this,"Story not completed...",Toast.LENGTH_LONG).show();
                }
                else {
                    // Each run of the task starts with onPreExecute on the UI thread, which
                    // disables this button until onPostExecute enables it again.
                    new LongOperation().execute();

                }
            }
        });

    }
    /**
     * Offers a chooser built on ACTION_GET_CONTENT, with a MediaStore gallery pick added as an
     * extra initial choice. Either result comes back to onActivityResult with request code 1.
     */
    public void dp(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        Intent intentGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intentGallery.setType("image/*");

        Intent chooserIntent = Intent.createChooser(intent, "Select your Cover Photo");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentGallery});

        startActivityForResult(chooserIntent, 1); //onActivityResult(int,int,Intent) will accept requestCode as 1
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with a returned URI replaces imageBytes. If decoding throws,
        // imageBytes keeps its earlier value, which may still be null.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();

            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                coverImage.setImageBitmap(bitmap);
                coverImage.setVisibility(View.VISIBLE);
                ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
                // Re-encodes the image as JPEG at quality 20 of 100, so the stored cover is much
                // smaller than the original.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, imageOutputStream);
                imageBytes = imageOutputStream.toByteArray();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        else if(requestCode==2 && resultCode==RESULT_OK && data != null && data.getData() != null){
            Uri uri = data.getData();
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            // A cancelled picker also lands here, because the result code is then not RESULT_OK.
            Toast.makeText(this, "Something Went Wrong", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Holds 62 symbols, so randomString(5) picks from 62^5 = 916,132,832 possible post ids, each
     * character drawn uniformly by SecureRandom.
     */
    static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static SecureRandom random = new SecureRandom();
    String randomString( int len ){
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( ALPHABET.charAt( random.nextInt(ALPHABET.length()) ) );
        return sb.toString();
    }
    /**
     * Runs the upload chain off the UI thread. Firebase delivers its listeners on the main thread,
     * so only the waiting loop in doInBackground runs on the background thread.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... strings) {
            // The object name is the current time in milliseconds, placed under
            // coverurl/<timeStamp>.
            StorageReference storageReference = mStorageRef.child(String.valueOf(System.currentTimeMillis()));


            // Storage upload failure and download-URL failure both set the flag to 2, which ends
            // the wait without writing anything to the database.
            storageReference.putBytes(imageBytes).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d("TAG",e.toString());
                    uploadState=2;
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // The database entries are written only after this second request returns the
                    // public URL of the uploaded cover.
                    final Task<Uri> downloadUrlTask = taskSnapshot.getStorage().getDownloadUrl();
                    downloadUrlTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Handle any errors
                            Log.d("TAG",e.toString());
                            uploadState=2;
                        }
                    });
                    downloadUrlTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri downloadUrl) {
                            String imageUrl=downloadUrlTask.getResult().toString();
                            String postId= randomString(5);
                            // The post is stored at amarL/<category>/posts/<id>. Its four fields
                            // are written as separate setValue calls.
                            DatabaseReference postRef= FirebaseDatabase.getInstance().getReference("amarL").child(selectedCategory).child("posts").child(postId);
                            postRef.child("title").setValue(titleEdit.getText().toString());
                            postRef.child("content").setValue(contentEdit.getText().toString());
                            postRef.child("likecount").setValue(0);
                            postRef.child("imageurl").setValue(imageUrl);
                            // Both index writes call getUid on the current user, so a user must be
                            // signed in. The date index maps the post id to the author's uid, and
                            // the user's own list maps the post id to its category.
                            FirebaseDatabase.getInstance().getReference("amarL").child("timewise").child(timeStamp).child(postId).setValue(auth.getCurrentUser().getUid());
                            FirebaseDatabase.getInstance().getReference("amarL").child("users").child(auth.getCurrentUser().getUid()).child("posts").child(postId).setValue(selectedCategory);
                            // The flag is set as soon as the writes are issued; the code does not
                            // wait for them to finish.
                            uploadState=1;
                        }
                    });
                }
            });
            // Wait until the post has been written or the upload has failed
            while(uploadState==0)
            {

            }
            // Reached only once the loop above sees uploadState change from 0. The value is left
            // in place for onPostExecute to read.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // On success the text fields are cleared. On failure they are kept so the user can
            // post again without retyping. The cover image and category stay in both cases.
            if(uploadState==1) {
                Toast.makeText(writing.this, "Upload Successful !!!", Toast.LENGTH_LONG).show();
                titleEdit.setText("");
                contentEdit.setText("");
                uploadState = 0;
            }
            // Resetting to 0 on both paths is required, because the next task's loop waits only
            // while the flag is 0. A leftover 1 or 2 would make that loop exit at once.
            uploadState = 0;
            postButton.setEnabled(true);
            // Dismisses the dialog that onPreExecute created and stored in the alert field.
            alert.dismiss();
        }
    @Override
    protected void onPreExecute() {
        postButton.setEnabled(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(writing.this);
        LayoutInflater inflater = getLayoutInflater();
        // The dialog cannot be cancelled, so it covers the screen for the whole upload until
        // onPostExecute dismisses it.
        builder.setCancelable(false);
        View alert_layout = inflater.inflate(R.layout.showidea, null);
        builder.setView(alert_layout);
        alert = builder.create();
        alert.show();
    }
    /**
     * No progress is published, so this callback does nothing.
     */
    @Override
    protected void onProgressUpdate(Void... values) {

    }
    }

}
