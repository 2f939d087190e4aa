// Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry here serves.
// SubscriptionManager reads activation codes from it, so it is a licence server, and this one
// always refuses: no document exists, and writing to one fails as it would for a missing document.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String) = CollectionReference(collectionPath)

    companion object {
        // Each call builds a new instance here, while Firestore's getInstance returns the same
        // default instance every time.
        @JvmStatic
        fun getInstance() = FirebaseFirestore()
    }
}

class CollectionReference(private val path: String) {
    fun document(documentPath: String) = DocumentReference("$path/$documentPath")
}

class DocumentReference(private val path: String) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot())

    fun update(field: String, value: Any?): Task<Void> =
        Tasks.forException(IllegalStateException("NOT_FOUND: no document to update: $path"))
}

class DocumentSnapshot {
    fun exists() = false
    fun getString(field: String): String? = null
    fun getTimestamp(field: String): Timestamp? = null
}
