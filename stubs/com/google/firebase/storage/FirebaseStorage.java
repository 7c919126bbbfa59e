// Stand-in for Firebase Storage (com.google.firebase.storage), which can't be had here.
// The bucket is a local folder: firebase-storage/ under the files dir of the context given to
// FirebaseApp.initializeApp. getReference() needs that default app.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        File filesDir = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
        return new StorageReference(new File(filesDir, "firebase-storage"), "");
    }
}
