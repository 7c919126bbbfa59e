// Stand-in support shared by the ad network SDK stand-ins (AppLovin, AdColony, Vungle), whose real
// SDKs can't be had here: one full-screen show of an ad in StandInAdActivity. The network stand-in
// that starts the show says what it reports when the ad is shown, clicked and closed; each of these
// is reported at most once, and nothing after the close.
package standin.ads;

public abstract class StandInAdSession {
    private final String text;
    private boolean shown;
    private boolean closed;

    protected StandInAdSession(String text) {
        this.text = text;
    }

    /** What the activity shows, e.g. "Ad AppLovin max-inter-high". */
    public final String getText() {
        return text;
    }

    final void shown() {
        if (shown || closed) return;
        shown = true;
        onShown();
    }

    final void clicked() {
        if (!shown || closed) return;
        onClicked();
    }

    final void closed() {
        if (closed) return;
        closed = true;
        onClosed();
    }

    protected abstract void onShown();

    protected void onClicked() {
    }

    protected abstract void onClosed();
}
