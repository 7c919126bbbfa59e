// Stand-in for Firebase App Check (com.google.firebase.appcheck), which can't be had here.
// A factory of App Check providers; the stand-in needs no members.
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}
