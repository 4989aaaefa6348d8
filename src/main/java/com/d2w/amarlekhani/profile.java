/*
 * Makes sure the signed-in user has a username before moving on to Main2Activity. On start it
 * reads the user's record under amarL/users/<uid> once. If a username is already stored, it is
 * cached in the default shared preferences and the app moves on. Otherwise the user types a name,
 * and the save button writes it to the same record before leaving this screen.
 */
package com.d2w.amarlekhani;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class profile extends AppCompatActivity {

    EditText user;
    Button saveButton;
    TextView privacyView,termsView;


    FirebaseAuth auth;
    DatabaseReference userRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        auth=FirebaseAuth.getInstance();
        user=findViewById(R.id.user);
        saveButton=findViewById(R.id.ubtn);
        privacyView=findViewById(R.id.pp);
        termsView=findViewById(R.id.tc);
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://policies.example/privacy"));
                startActivity(intent);
            }
        });

        termsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://policies.example/terms"));
                startActivity(intent);
            }
        });

        // Needs a signed-in user, because the uid forms the path.
        userRef= FirebaseDatabase.getInstance().getReference("amarL").child("users").child(auth.getCurrentUser().getUid());

        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A record without a username child leaves the user on this screen to enter one.
                if(dataSnapshot.hasChild("username")){
                    String username= dataSnapshot.child("username").getValue(String.class);
                    SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(profile.this).edit();
                    editor.putString("username",username).apply();
                    Intent intent=new Intent(profile.this,Main2Activity.class);
                    // Clearing the task and starting a new one means Back from Main2Activity does
                    // not return to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }




            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text must be non-empty, so "   " is rejected. The untrimmed text is
                // what gets stored, so " ab " keeps its spaces.
                if(user.getText()!=null && user.getText().toString().trim().length()>0){
                    // The write is started but not waited for; navigation follows at once.
                    userRef.child("username").setValue(user.getText().toString());
                    Intent intent=new Intent(profile.this,Main2Activity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }else
                    Toast.makeText(profile.this, "Give a valid username", Toast.LENGTH_LONG).show();
            }
        });





    }
}
