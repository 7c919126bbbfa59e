// Stand-in for Firebase App Check's Play Integrity provider, which can't be had here.
// getInstance() returns one shared factory; it makes no providers.
package com.google.firebase.appcheck.playintegrity;

import com.google.firebase.appcheck.AppCheckProviderFactory;

public class PlayIntegrityAppCheckProviderFactory implements AppCheckProviderFactory {
    private static final PlayIntegrityAppCheckProviderFactory INSTANCE =
            new PlayIntegrityAppCheckProviderFactory();

    private PlayIntegrityAppCheckProviderFactory() {
    }

    public static PlayIntegrityAppCheckProviderFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "PlayIntegrityAppCheckProviderFactory (stand-in)";
    }
}
