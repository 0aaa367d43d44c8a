// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that no
// registry here serves. Only the members the app calls: no user is signed in unless a caller signs one in.
package com.google.firebase.auth

class FirebaseAuth internal constructor() {

    var currentUser: FirebaseUser? = null

    companion object {
        internal val instance = FirebaseAuth()
    }
}

class FirebaseUser(val uid: String)
