/*
 * Stand-in for the Firebase Realtime Database client: what DatabaseReference.runTransaction runs.
 */
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * Only success exists here; Firebase also offers Transaction.abort().
     */
    public static Result success(MutableData resultData) {
        return new Result(true, resultData);
    }
}
