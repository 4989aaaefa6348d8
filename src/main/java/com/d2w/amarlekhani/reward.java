/*
 * Shows a user's reward balance and records a claim for it. The balance is read once from
 * amarL/users/<uid>/reward into prize, and a balance above 1 swaps the blank image for the reward
 * layout. Tapping the reward image reveals the amount, a payment mode spinner and the claim
 * button. After a confirmation dialog, a claim records the chosen mode and amount under
 * amarL/claim/<uid> and sets the balance to zero, both in the database and locally.
 */
package com.d2w.amarlekhani;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class reward extends AppCompatActivity {
    ImageView rimg,blankimg;
    TextView rmain;
    Button claim;
    RelativeLayout rewardLayout;
    FirebaseAuth auth;
    Spinner paymentSpinner;
    String[] paymentModes;
    /**
     * Empty while the placeholder entry is selected; the claim button checks this before opening
     * the dialog.
     */
    String paymentMode="";
    DatabaseReference rewardRef;
    /**
     * Stays 0 when the reward node is absent, which keeps the blank image shown.
     */
    long prize=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);

        blankimg=findViewById(R.id.blankimg);
        rmain=findViewById(R.id.rmain);
        rimg=findViewById(R.id.rimg);
        claim=findViewById(R.id.claim);
        rewardLayout=findViewById(R.id.rel);
        paymentSpinner=findViewById(R.id.spn);
        auth=FirebaseAuth.getInstance();

        rewardRef= FirebaseDatabase.getInstance().getReference("amarL").child("users").child(auth.getCurrentUser().getUid()).child("reward");

        paymentModes= new String[]{"--Choose Payment Mode--","GPay","Paytm","PhonePe"};
        ArrayAdapter<String> arrayAdapterp = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,paymentModes);
        arrayAdapterp.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        paymentSpinner.setAdapter(arrayAdapterp);

        paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Indices follow the order of paymentModes, so the two must stay in step; index 0
                // is the placeholder and maps to the empty string.
                switch(i){
                    case 0: paymentMode=""; break;
                    case 1: paymentMode=paymentModes[1]; break;
                    case 2: paymentMode=paymentModes[2]; break;
                    case 3: paymentMode=paymentModes[3]; break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        rewardRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()!=null) prize=dataSnapshot.getValue(Long.class);
                // The test is strictly greater than 1, so balances of 0 or 1 keep the blank image.
                // Example: a stored 50 shows "Rs 50/-".
                if(prize>1){
                    rewardLayout.setVisibility(View.VISIBLE);
                    blankimg.setVisibility(View.GONE);
                    rmain.setText("Rs "+prize+"/-");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        rimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The amount, spinner and claim button stay hidden until the reward image is
                // tapped.
                claim.setVisibility(View.VISIBLE);
                rmain.setVisibility(View.VISIBLE);
                paymentSpinner.setVisibility(View.VISIBLE);
                rimg.setImageDrawable(getResources().getDrawable(R.drawable.ch2));
            }
        });

        claim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty mode means the placeholder is still selected, so a toast asks for a
                // choice instead of opening the dialog.
                if(!paymentMode.isEmpty())
                new AlertDialog.Builder(reward.this)
                        .setTitle("Confirm Information")
                        .setMessage("Make sure you have "+paymentMode+" account for the registered number. Proceed??")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                DatabaseReference claimRef= FirebaseDatabase.getInstance().getReference("amarL").child("claim");
                                // The value is the mode name joined with the amount, so "Paytm"
                                // and 50 give "Paytm50"; setValue replaces any earlier claim
                                // stored for this uid.
                                claimRef.child(auth.getCurrentUser().getUid()).setValue(paymentMode+prize);
                                // Zeroing the stored balance and prize and hiding the layout keeps
                                // the same balance from being shown or claimed again on this
                                // screen.
                                rewardRef.setValue(0);
                                prize=0;
                                rewardLayout.setVisibility(View.GONE);
                                blankimg.setVisibility(View.VISIBLE);

                                Toast.makeText(reward.this, "Payment Will be Transferred within 3 business days !!!", Toast.LENGTH_LONG).show();


                            }})
                        .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();
                else Toast.makeText(reward.this,"Kindly Choose A Payment Mode..", Toast.LENGTH_LONG).show();
            }
        });



    }
}
